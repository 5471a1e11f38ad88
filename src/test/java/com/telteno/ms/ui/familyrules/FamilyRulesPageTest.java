/*
 * Stores a signed-in child's rules in ApplicationSettings and the ProtectionManager engine. It
 * hosts FamilyRulesFragment in a bare FragmentActivity and reads back the app control section, the
 * rule summary and the Monday schedule texts. The finally block clears the flags and the stored
 * rules whatever the outcome.
 */
package com.telteno.ms.ui.familyrules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scan.DaySchedule;
import app.scan.ProtectionManager;
import app.scan.Setting;
import app.scan.SettingsStore;
import app.scan.TimeRange;

/** The family rules page of a signed-in child shows the rules that are stored. */
@RunWith(RobolectricTestRunner.class)
public class FamilyRulesPageTest {

    @Test
    public void pageShowsStoredRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering a MAIN/LAUNCHER activity makes the package manager report com.example.maps
        // as a launchable app, the same package that gets the AllowAlways policy below.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, main);
        ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        settings.putBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, true);
        settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL, true);
        SettingsStore rules = ProtectionManager.getInstance().getEngine();
        // Clearing the engine first leaves only the rules set here, so the single AllowAlways app
        // gives the count of 1 expected in the summary.
        rules.reset();
        rules.setSettingFlag(Setting.HAS_APP_CONTROL_CONSENT, true);
        rules.setSettingFlag(Setting.REMOTE_APP_CONTROL_ENABLED, true);
        rules.setAppPolicy("com.example.maps", SettingsStore.AppPolicy.AllowAlways);
        // 5400000 ms is 90 minutes, shown as "1 h 30 min". The range 0800-1200 is checked as 8 *
        // 3600 to 12 * 3600 seconds.
        rules.saveDaySchedule(new DaySchedule(Calendar.MONDAY, DaySchedule.parseRanges("0800-1200"), 5400000, true, 0));

        try {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // commitNow creates the fragment's view at once, so the lookups below find its widgets
            // without idling.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FamilyRulesFragment()).commitNow();
            View page = host.findViewById(android.R.id.content);

            assertEquals(View.VISIBLE, page.findViewById(R.id.app_control_section).getVisibility());
            assertEquals(app.getString(R.string.family_rules_always_allowed_count, 1), text(page, R.id.rule_summary));
            assertEquals("1 h 30 min", text(page, R.id.r1t));
            // The expected text comes from TimeRange.format itself, so the check does not depend
            // on the locale's time format.
            assertEquals(TimeRange.format(app, 8 * 3600, 12 * 3600), text(page, R.id.rsum));
        } finally {
            settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, false);
            settings.putBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, false);
            settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL, false);
            rules.reset();
        }
    }

    /**
     * A missing id gives a NullPointerException and a view that is not a TextView gives a
     * ClassCastException; either fails the test.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
