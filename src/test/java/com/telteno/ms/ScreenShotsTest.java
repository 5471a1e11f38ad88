/*
 * Renders screens to PNG files with native graphics in a 360 by 640 dp xhdpi configuration. Every
 * listed activity is launched with two shared extras, then the setting notice is launched with its
 * own type extra. Next, MainActivity is reached through the splash screen and shows each page that
 * the navigator holds an item for and that counts as available. shoot() asserts that the launched
 * activity is the host's current one before writing its image, and all screens are closed at the
 * end.
 */
package com.telteno.ms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.telteno.ms.ui.AboutActivity;
import com.telteno.ms.ui.AccountDetailsActivity;
import com.telteno.ms.ui.AppPrivacyDetailsActivity;
import com.telteno.ms.ui.AppPrivacyRatingActivity;
import com.telteno.ms.ui.BackgroundRestrictionWarningActivity;
import com.telteno.ms.ui.LoginlessSmsWaitingActivity;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.ProtectionStatisticsActivity;
import com.telteno.ms.ui.QuickTipsActivity;
import com.telteno.ms.ui.SafeLoginRequiredActivity;
import com.telteno.ms.ui.SecurityCodeChangeActivity;
import com.telteno.ms.ui.SettingChangedNotificationActivity;
import com.telteno.ms.ui.SettingsActivity;
import com.telteno.ms.ui.SettingsActivityChild;
import com.telteno.ms.ui.SidegradePromoActivity;
import com.telteno.ms.ui.SplashScreenActivity;
import com.telteno.ms.ui.UnknownWifiActivity;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.ms.ui.pagenavigation.PageNavigator;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Draws each screen, and each page of the main screen, into target/screens/ (no resource may be missing). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenShotsTest {

    @Test
    public void everyScreenDraws() throws Exception {
        AppHost host = new AppHost();
        StartApp.storeState(host, "eula-accepted");
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Class<?>[] screens = {SettingsActivity.class, SettingsActivityChild.class, AboutActivity.class,
                AccountDetailsActivity.class, QuickTipsActivity.class, ProtectionStatisticsActivity.class,
                AppPrivacyRatingActivity.class, AppPrivacyDetailsActivity.class, SecurityCodeChangeActivity.class,
                UnknownWifiActivity.class, SidegradePromoActivity.class, SafeLoginRequiredActivity.class,
                BackgroundRestrictionWarningActivity.class, LoginlessSmsWaitingActivity.class};
        for (Class<?> screen : screens) {
            // Both extras go to every screen: a tips type, and this app's own package for the
            // details screen.
            Intent intent = new Intent(host.app, screen).putExtra("com.telteno.fsms.QuickTipsType", 1)
                    .putExtra("extra_details_package_name", host.app.getPackageName());
            // The image file is named after the activity class's simple name.
            shoot(host, host.launch(intent), screen.getSimpleName());
        }
        shoot(host, host.launch(new Intent(host.app, SettingChangedNotificationActivity.class)
                .putExtra("extra_setting_notification_type", 50002)), "SettingChangedNotificationActivity");

        MainActivity main = (MainActivity) host.launch(new Intent(host.app, SplashScreenActivity.class));
        // the pages that the menu and the home grid open without a licence
        for (PageType page : PageType.values()) {
            // pageItems must contain the page, and isPageAvailable must accept it with false
            // passed as its last argument.
            if (main.pageNavigator.pageItems.containsKey(page) && PageNavigator.isPageAvailable(main, page, false)) {
                main.pageNavigator.showPage(page);
                host.settle();
                shoot(host, main, "MainActivity-" + page);
            }
        }
        // Finishes the open screens, so none stay open after the test.
        ScreensTestHelp.closeAll(host);
    }

    private static void shoot(AppHost host, Activity screen, String name) throws Exception {
        // A null launch result or a different current screen fails, naming the screen and the
        // trail.
        assertTrue(name + ": " + host.trail, screen != null && screen == host.current());
        // A zero-length file counts as a failed drawing.
        assertTrue(host.screenshot(new File("target/screens/" + name + ".png")).length() > 0);
    }
}
