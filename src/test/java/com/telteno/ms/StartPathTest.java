/*
 * Checks the three start paths from SplashScreenActivity. A fresh install lands on the EULA. An
 * accepted EULA with the location permissions granted lands on the home page. An accepted EULA
 * without them goes through the permission request exactly once. Each test builds its own AppHost
 * and reads host.trail, the names of the activities reached, to check the route.
 */
package com.telteno.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.EulaActivity;
import com.telteno.ms.ui.HomeFragment;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.SplashScreenActivity;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /** A fresh start shows the EULA; accepting it stores the acceptance and goes on to activation. */
    @Test
    public void freshStartAcceptsEulaAndReachesWelcome() {
        AppHost host = new AppHost();
        host.launch(new Intent(host.app, SplashScreenActivity.class));
        assertTrue(host.trail.toString(), host.current() instanceof EulaActivity);

        // The accept button is clicked by id rather than by text; settle then runs what the click
        // started.
        host.current().findViewById(R.id.eula_accept_button).performClick();
        host.settle();
        // A permission request may follow the EULA; it is denied, which shows activation is
        // reached either way.
        if (host.pendingPermissionRequest() != null) {
            host.answerPermissions(false);
        }

        assertTrue(ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED));
        assertTrue(host.trail.toString(), host.trail.contains("WelcomeScreenActivity"));
    }

    /** With the EULA accepted and no licence, the start ends on the home page, which says the protection has ended. */
    @Test
    public void eulaAcceptedStartShowsHomePageUnprotected() {
        AppHost host = new AppHost();
        StartApp.storeState(host, "eula-accepted");
        // Granting both location permissions up front keeps the permission screen out of the path,
        // so the start ends on MainActivity.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        host.launch(new Intent(host.app, SplashScreenActivity.class));

        assertTrue(host.trail.toString(), host.current() instanceof MainActivity);
        MainActivity main = (MainActivity) host.current();
        assertEquals(IPageNavigator.PageType.HOME, main.pageNavigator.currentPage);
        assertTrue(main.pageNavigator.currentFragment instanceof HomeFragment);
        // The expired-subscription status shows because no licence is stored.
        assertTrue(host.screenTexts().contains(host.app.getString(R.string.status_subscription_expired_home)));
    }

    /** With the EULA accepted and the location permissions missing, the start asks for them once. */
    @Test
    public void eulaAcceptedStartAsksForPermissionsOnce() {
        AppHost host = new AppHost();
        StartApp.storeState(host, "eula-accepted");
        host.launch(new Intent(host.app, SplashScreenActivity.class));

        // Counts the trail entries that start with RuntimePermissionsActivity; a second request
        // would make the count 2.
        assertEquals(host.trail.toString(), 1, host.trail.stream().filter(s -> s.startsWith("RuntimePermissionsActivity")).count());
    }
}
