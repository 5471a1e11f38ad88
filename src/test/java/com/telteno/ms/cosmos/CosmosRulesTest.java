/*
 * Builds a merged-settings object by hand, writes it to JSON with the app's generated Gson
 * adapters, and hands that JSON to a CosmosSettingsHandler wired to the parental-control and
 * app-control handlers. It then reads the shared rules engine to check the daily limit, curfew
 * range and app policy it was given. The engine is the one ProtectionManager holds for the whole
 * process, so it is reset before the settings go in and again in finally, so that no rules carry
 * over into other tests.
 */
package com.telteno.ms.cosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scan.AppControlHandler;
import app.scan.DaySchedule;
import app.scan.GeneratedAdapterFactory;
import app.scan.ParentalControlHandler;
import app.scan.ProtectionManager;
import app.scan.Setting;
import app.scan.SettingsStore;

/**
 * A merged-settings reply from the cloud becomes the family rules: daily limits, curfew ranges
 * and app policies.
 */
@RunWith(RobolectricTestRunner.class)
public class CosmosRulesTest {

    @Test
    public void mergedSettingsReplyBecomesRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        // The game is added with a main/launcher intent filter, so the package manager lists it as
        // a launchable app, as an installed game would be on a device.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, main);
        SettingsStore rules = ProtectionManager.getInstance().getEngine();
        rules.reset();
        // The consent flag is set after reset so that reset doesn't undo it; the app policy
        // checked below is therefore applied with consent on.
        rules.setSettingFlag(Setting.HAS_APP_CONTROL_CONSENT, true);

        CosmosMergedValues merged = new CosmosMergedValues();
        // The model classes are non-static inner classes, so each level has to be made through its
        // parent instance, as in merged.new Common().
        CosmosMergedValues.Common common = merged.new Common();
        merged.common = common;
        // Content is given no fields, so only the time and app sections carry rules in this reply.
        common.content = common.new Content();
        common.applications = common.new Applications();
        CosmosMergedValues.Common.Applications.Control control = common.applications.new Control();
        common.applications.control = control;
        control.enabled = true;
        control.map = new HashMap<>();
        CosmosMergedValues.Common.Applications.Control.ControlApp blocked = control.new ControlApp();
        blocked.packageId = "com.example.game";
        control.map.put("a1", blocked);
        CosmosMergedValues.Common.Time time = common.new Time();
        common.time = time;
        time.enabled = true;
        time.quota = time.new Quota();
        time.quota.enabled = true;
        time.quota.monday = time.quota.new QuotaDay();
        time.quota.monday.enabled = true;
        // 5400 s a day; the engine keeps the limit in milliseconds, so the check below expects
        // 5400 × 1000 = 5400000.
        time.quota.monday.duration = 5400;
        time.curfew = time.new Curfew();
        time.curfew.enabled = true;
        CosmosMergedValues.Common.Time.Curfew.CurfewDay friday = time.curfew.new CurfewDay();
        time.curfew.friday = friday;
        friday.ranges = new Vector<>();
        friday.ranges.add(friday.new Range());
        // 21 × 3600 = 75600 s after midnight, up to 86400, the end of the day; the start is
        // checked below to come back unchanged as startTime.
        friday.ranges.get(0).from = 21 * 3600;
        friday.ranges.get(0).until = 86400;
        CosmosSettingsHandler handler = new CosmosSettingsHandler(
                Arrays.asList(new ParentalControlHandler(), new AppControlHandler()));
        CosmosSettingsHandler.CosmosValues values = handler.new CosmosValues();
        values.mergedValues = merged;

        try {
            // The reply goes through the same generated adapters that the handler reads with, so
            // the test covers the JSON names as well as the mapping to rules.
            handler.accept(new GsonBuilder().registerTypeAdapterFactory(new GeneratedAdapterFactory()).create().toJson(values));

            assertTrue(rules.isTimeLimitsEnabled());
            DaySchedule monday = rules.getDaySchedule(Calendar.MONDAY);
            assertTrue(monday.enabled);
            assertEquals(5400000, monday.dailyLimit);
            assertEquals(21 * 3600, rules.getDaySchedule(Calendar.FRIDAY).ranges.get(0).startTime);
            assertEquals(SettingsStore.AppPolicy.BlockAlways, rules.getAppPolicy("com.example.game", null));
            // Unknown apps are not allowed, so new apps are blocked.
            assertTrue(rules.isEnabled(Setting.BLOCK_NEW_APPS));
        } finally {
            rules.reset();
        }
    }
}
