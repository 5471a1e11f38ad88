/*
 * Checks notice screens and dialogs under Robolectric, with the EULA state stored before each
 * test. Most tests go through answer(): it launches a screen, requires a dialog on it and taps a
 * button found by its label text. The test then asserts that no screen is left open. The Wi-Fi
 * test drives WifiStateChangeReceiver directly and reads back the stored set of known SSIDs. The
 * toast test starts FsmsToastService by hand.
 */
package com.telteno.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.telteno.core.WifiStateChangeReceiver;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.AboutActivity;
import com.telteno.ms.ui.BackgroundRestrictionWarningActivity;
import com.telteno.ms.ui.SafeLoginRequiredActivity;
import com.telteno.ms.ui.SettingChangedNotificationActivity;
import com.telteno.ms.ui.SidegradePromoActivity;
import com.telteno.ms.ui.UnknownWifiActivity;
import com.telteno.ms.ui.dialogs.AccessibilityInfoDialog;
import com.telteno.ms.ui.dialogs.BugFixInstructionsDialog;
import com.telteno.ms.ui.dialogs.RateAndReviewRequestDialogFragment;
import com.telteno.ms.ui.toasts.FsmsToastService;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Set;

/** Warnings, promos and dialogs: each one shows and its answer closes it. */
@RunWith(RobolectricTestRunner.class)
public class NoticeScreensTest {
    private final AppHost host = new AppHost();

    @Before
    public void eulaAccepted() {
        StartApp.storeState(host, "eula-accepted");
    }

    /** Opens screen, checks that it shows a dialog, and taps the button reading text. */
    private void answer(Intent screen, int text) {
        // The tap's boolean result is asserted, so a label that is not on screen fails here and
        // cannot leave the dialog silently open.
        host.launch(screen);
        assertNotNull(host.trail.toString(), host.dialog());
        assertTrue(host.tap(host.app.getString(text)));
    }

    @Test
    public void aNewWifiNetworkIsWarnedAboutOnce() throws Exception {
        // The connection info reports a fixed SSID, so the receiver sees a network that is not yet
        // stored.
        WifiInfo network = ShadowWifiInfo.newInstance();
        shadowOf(network).setSSID("CafeFree");
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(network);
        // The action string is read by reflection from WifiManager's public static field;
        // get(null) works only because the field is static.
        Intent changed = new Intent((String) WifiManager.class.getField("CONFIGURED_NETWORKS_CHANGED_ACTION").get(null));

        new WifiStateChangeReceiver().onReceive(host.app, changed);
        assertEquals(UnknownWifiActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // The stored known SSIDs are read back through a TypeToken, so the value comes back typed
        // as Set<String>.
        Set<String> known = ApplicationSettings.isBatchEditing().getTypedValue(
                ApplicationSettings.Key.CONFIGURED_WIFI_NETWORK_SSIDS, new com.google.gson.reflect.TypeToken<Set<String>>() {}.getType());
        assertTrue(String.valueOf(known), known.contains("CafeFree"));

        // The same broadcast a second time finds the SSID already stored and starts nothing, so
        // getNextStartedActivity returns null.
        new WifiStateChangeReceiver().onReceive(host.app, changed);
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void unknownWifiWarningClosesOnLater() {
        answer(new Intent(host.app, UnknownWifiActivity.class), R.string.later);
        assertNull(host.current());
    }

    @Test
    public void screenLockWarningOpensTheLockSettings() {
        // The two extras select which notice this screen shows; the test expects the screen-lock
        // button and, after the tap, the password-setting action in the trail.
        answer(new Intent(host.app, SettingChangedNotificationActivity.class)
                .putExtra("extra_setting_notification_type", 50001)
                .putExtra("extra_setting_notification_feature_type", 2), R.string.set_screen_lock);
        assertTrue(host.trail.toString(), host.trail.toString().contains(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
        assertNull(host.current());
    }

    @Test
    public void resetWarningCloses() {
        answer(new Intent(host.app, SettingChangedNotificationActivity.class)
                .putExtra("extra_setting_notification_type", 50002), R.string.cancel);
        assertNull(host.current());
    }

    @Test
    public void sidegradePromoClosesOnLater() {
        answer(new Intent(host.app, SidegradePromoActivity.class), R.string.later);
        assertNull(host.current());
    }

    @Test
    public void safeLoginRequiredClosesOnCancel() {
        answer(new Intent(host.app, SafeLoginRequiredActivity.class), android.R.string.cancel);
        assertNull(host.current());
    }

    @Test
    public void backgroundWarningCloses() {
        // No dialog is required for this screen: the close button is tapped on the screen itself.
        host.launch(new Intent(host.app, BackgroundRestrictionWarningActivity.class));
        assertTrue(host.tap(host.app.getString(R.string.close)));
        assertNull(host.current());
    }

    @Test
    public void dialogsOverAScreenCloseOnTheirButtons() {
        FragmentActivity screen = (FragmentActivity) host.launch(new Intent(host.app, AboutActivity.class));
        // Three dialogs, each paired by index with the label of the button that dismisses it.
        DialogFragment[] dialogs = {new RateAndReviewRequestDialogFragment(), new AccessibilityInfoDialog(),
                new BugFixInstructionsDialog()};
        int[] buttons = {R.string.rate_and_review_later, R.string.cancel, R.string.ok};
        for (int i = 0; i < dialogs.length; i++) {
            // Each dialog gets its own tag and is settled before the tap, so its views exist.
            // After the tap, host.dialog() must be null again before the next dialog is shown.
            dialogs[i].show(screen.getSupportFragmentManager(), "dialog" + i);
            host.settle();
            assertTrue(host.tap(host.app.getString(buttons[i])));
            assertNull(host.dialog());
        }
        // Closing the dialogs leaves the About screen beneath them as the current screen.
        assertTrue(host.current() instanceof AboutActivity);
    }

    @Test
    public void bankingToastIsShown() {
        // The service is created and given one start command with flags 0 and start id 1; the
        // intent's action selects the banking toast.
        Robolectric.buildService(FsmsToastService.class, new Intent("com.telteno.ms.ui.toasts.TOAST_BANKING"))
                .create().startCommand(0, 1);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
