/*
 * Checks that, without a licence, a BlockAlways app reported at the front by the accessibility
 * service is left open. The test sets a master password, registers a home screen and a launchable
 * game, and sets the game's policy to BlockAlways. It then enables and creates
 * FsAccessibilityService, starts the ActivityControlService it requests, and sends a window-state
 * event for the game. With parental control inactive, no global action and no activity start may
 * follow.
 */
package com.telteno.activitymonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.settings.FSMSPasswordUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import app.scan.FeatureFlag;
import app.scan.ProtectionManager;
import app.scan.SettingsStore;

/**
 * Family rules are kept for subscribers: on a device without a licence (a new install) the app's
 * start leaves parental control off, so the apps that the accessibility service reports at the
 * front are not closed, whatever the rules say.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyRulesEnforcementTest {
    private static final String GAME = "com.example.game";

    /**
     * The Robolectric application of this test, shared by the package and settings setup.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void blockAlwaysAppStaysOpenWithoutALicence() {
        // A master password is set first, so the test does not stop at an unset password.
        FSMSPasswordUtility.setMasterPassword("1234", null);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        // MAIN with HOME and DEFAULT makes the launcher resolve as the home screen that a block
        // would send the user to.
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(launcher, home);
        ComponentName game = new ComponentName(GAME, GAME + ".Main");
        packages.addActivityIfNotPresent(game);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        // MAIN with LAUNCHER makes the game a launchable app whose policy can apply.
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, main);
        ProtectionManager.getInstance().getEngine().setAppPolicy(GAME, SettingsStore.AppPolicy.BlockAlways);
        // The user has turned the accessibility service on; the service starts the activity control.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, FsAccessibilityService.class).flattenToString());
        FsAccessibilityService accessibility = Robolectric.buildService(FsAccessibilityService.class).create().get();
        Intent control;
        // Skips any other recorded service starts until the one that announces the accessibility
        // service has started, and then uses that intent.
        while (!ActivityControlService.ACTION_ACCESSIBILITY_SERVICE_STARTED.equals((control = shadowOf(app).getNextStartedService()).getAction())) {
        }
        // The control service is created from that intent, matching the start the accessibility
        // service requested.
        Robolectric.buildService(ActivityControlService.class, control).create().startCommand(0, 1);

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(GAME);
        event.setClassName(GAME + ".Main");
        accessibility.onAccessibilityEvent(event);

        // Parental control is off with no licence, which is why the rule is not enforced.
        assertFalse(FeatureFlag.PARENTAL_CONTROL.isActive(app));
        // No global action, such as going home or back, was performed on the game's window.
        assertTrue(shadowOf(accessibility).getGlobalActionsPerformed().isEmpty());
        // Neither the home screen nor any blocking page was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
