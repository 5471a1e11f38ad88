package com.telteno.activitymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.PasswordVerificationActivity;
import com.telteno.ms.ui.dialogs.ApplicationBlockedDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import app.scan.DaySchedule;
import app.scan.FeatureFlag;
import app.scan.ProtectionManager;
import app.scan.ServerTimeClock;
import app.scan.SettingsStore;

/**
 * With a licence and parental control switched on, the accessibility service reports the apps
 * that come to the front and the family rules close the ones they do not allow.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyRulesEnforcementTest {
    private static final String GAME = "com.example.game";

    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsStore rules;
    private FsAccessibilityService accessibility;
    private long noon;

    @Before
    public void setUp() {
        Hashtable<String, String> infoXml = new Hashtable<>();
        infoXml.put("avupdate_product_license_information_servicestate", String.valueOf(ServiceState.Valid.ordinal()));
        infoXml.put("avupdate_product_subscriptionexpires", "01.01.2099");
        FsmsUpdateInformation.getInstance(app).storeInfoXml(infoXml);
        FSMSPasswordUtility.setMasterPassword("1234", null);

        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(launcher, home);
        ComponentName game = new ComponentName(GAME, GAME + ".Main");
        packages.addActivityIfNotPresent(game);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, main);

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 12);
        today.set(Calendar.MINUTE, 30);
        today.set(Calendar.SECOND, 0);
        noon = today.getTimeInMillis();
        ServerTimeClock.getInstance().timeOffset = noon;

        rules = ProtectionManager.getInstance().getEngine();
        rules.reset();
        // The user has turned the accessibility service on; parental control is switched on as
        // the activation screen does it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, FsAccessibilityService.class).flattenToString());
        ProtectionManager.getInstance().sendFeatureMessage(FeatureFlag.PARENTAL_CONTROL.ordinal(), true);
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = new Intent(app, ActivityControlService.class);
        start.putExtra(ActivityControlService.EXTRA_ENABLE_APPLICATION_CONTROLLING, true);
        Robolectric.buildService(ActivityControlService.class, start).create().startCommand(0, 1);
        accessibility = Robolectric.buildService(FsAccessibilityService.class).create().get();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    @After
    public void tearDown() {
        ServerTimeClock.getInstance().timeOffset = -1000L;
        ProtectionManager.getInstance().sendFeatureMessage(FeatureFlag.PARENTAL_CONTROL.ordinal(), false);
        shadowOf(Looper.getMainLooper()).idle();
        rules.reset();
        FsmsUpdateInformation.getInstance(app).clearInfoXml();
    }

    /** The app comes to the front; true when the rules sent the user home. */
    private boolean launch() {
        int actions = shadowOf(accessibility).getGlobalActionsPerformed().size();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(GAME);
        event.setClassName(GAME + ".Main");
        accessibility.onAccessibilityEvent(event);
        return shadowOf(accessibility).getGlobalActionsPerformed().size() > actions
                && shadowOf(accessibility).getGlobalActionsPerformed().get(actions) == AccessibilityService.GLOBAL_ACTION_HOME;
    }

    /** Every day of the week gets the daily limit (ms) and the ranges. */
    private void saveSchedules(int dailyLimit, String ranges) throws Exception {
        rules.setTimeLimitsEnabled(true);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            rules.saveDaySchedule(new DaySchedule(day, DaySchedule.parseRanges(ranges), dailyLimit, true, 0));
        }
    }

    /** The screen the listener opened for the closed app, shown and settled. */
    private FragmentActivity blockedScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PasswordVerificationActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity screen = Robolectric.buildActivity(PasswordVerificationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void click(FragmentActivity screen, String tag, int viewId) {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void blockAlwaysAppIsClosedAndExplained() {
        rules.setAppPolicy(GAME, SettingsStore.AppPolicy.BlockAlways);

        assertTrue(launch());
        FragmentActivity screen = blockedScreen();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("application_blocked") instanceof ApplicationBlockedDialog);
    }

    /** Runs the time-limited app past a one-minute daily limit. */
    private void useUpDailyLimit() throws Exception {
        saveSchedules(60000, null);
        rules.setAppPolicy(GAME, SettingsStore.AppPolicy.AllowWithTimeLimits);
        assertFalse(launch());
        ServerTimeClock.getInstance().timeOffset = noon + 70000;
        // The monitor looks at the running app again after ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void timeLimitedAppIsClosedOnceTheDailyLimitIsUsed() throws Exception {
        useUpDailyLimit();

        assertEquals(AccessibilityService.GLOBAL_ACTION_HOME, (int) shadowOf(accessibility).getGlobalActionsPerformed().get(0));
        assertTrue(launch());
        // The time-limit toast came with the first start, one minute before the end.
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void parentsCodeAddsTimeForToday() throws Exception {
        useUpDailyLimit();
        FragmentActivity screen = blockedScreen();
        click(screen, "time_used_up", R.id.child_name);
        DialogFragment code = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("security_code");
        ((EditText) code.getDialog().findViewById(R.id.input_security_code)).setText("1234");
        click(screen, "security_code", R.id.buttonOK);
        // Ten more minutes.
        click(screen, "add_more_time", R.id.buttonOK);

        assertEquals(10 * 60000, rules.getSettingsVersion());
        assertFalse(launch());
    }

    @Test
    public void curfewBlocksInsideItsRangeOnly() throws Exception {
        saveSchedules(86400000, "1200-1300");
        rules.setAppPolicy(GAME, SettingsStore.AppPolicy.AllowWithTimeLimits);

        assertTrue(launch());
        ServerTimeClock.getInstance().timeOffset = noon + 90 * 60000;
        assertFalse(launch());
    }
}
