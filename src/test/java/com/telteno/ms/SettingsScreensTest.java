/*
 * Checks that settings screens store what the user changes, reading back through the
 * ApplicationSettings instance held as a field. Each test stores the EULA state, opens a screen,
 * acts on its views and settles. It then compares a stored value, the started activity or a toast.
 * Security-code tests set and verify the master code through FSMSPasswordUtility.
 */
package com.telteno.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.ui.AccountDetailsActivity;
import com.telteno.ms.ui.ForgotSecurityCodeActivity;
import com.telteno.ms.ui.FsmsSettingItem;
import com.telteno.ms.ui.SecurityCodeChangeActivity;
import com.telteno.ms.ui.SettingsActivity;
import com.telteno.ms.ui.UpdateHelperActivity;
import com.telteno.ms.ui.dialogs.EnterSecurityCodeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings, security code and account details: what the user changes there is stored. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final AppHost host = new AppHost();
    /**
     * Held once per test instance, and every test reads its stored values from it.
     */
    private final ApplicationSettings settings = ApplicationSettings.isBatchEditing();

    /**
     * Stores the EULA state before every launch, so each screen opened here starts from an
     * accepted EULA.
     */
    private Activity open(Class<? extends Activity> screen) {
        StartApp.storeState(host, "eula-accepted");
        return host.launch(new Intent(host.app, screen));
    }

    @Test
    public void notificationToggleIsStored() {
        FsmsSettingItem item = open(SettingsActivity.class).findViewById(R.id.safeInstalledAppsNotification);
        boolean shown = item.isChecked();

        item.performClick();
        host.settle();

        // Notification flags share one int with one bit per FsmsNotification ordinal; for ordinal
        // 3, for example, the bit is 1 << 3 = 8.
        int bit = 1 << FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION.ordinal();
        // The stored bit must now be the opposite of the item's checked state before the click.
        assertEquals(!shown, (settings.getInt(ApplicationSettings.Key.APP_NOTIFICATIONS) & bit) != 0);
    }

    @Test
    public void dataUsageChoiceIsStoredAndWifiOnlyAsksFirst() {
        Spinner spinner = open(SettingsActivity.class).findViewById(R.id.dataUsageSpinner);
        // The spinner opens at the stored position.
        assertEquals(settings.getInt(ApplicationSettings.Key.AV_DATA_USAGE), spinner.getSelectedItemPosition());

        spinner.setSelection(2);
        host.settle();
        assertEquals(2, settings.getInt(ApplicationSettings.Key.AV_DATA_USAGE));

        // Choosing position 1 asks first: the stored value stays 2 until the turn-on button is
        // tapped, and only then becomes 1.
        spinner.setSelection(1);
        host.settle();
        assertEquals(2, settings.getInt(ApplicationSettings.Key.AV_DATA_USAGE));
        assertTrue(host.tap(host.app.getString(R.string.turn_on)));
        assertEquals(1, settings.getInt(ApplicationSettings.Key.AV_DATA_USAGE));
    }

    @Test
    public void newSubscriptionKeyGoesToActivation() {
        Activity screen = open(SettingsActivity.class);
        assertTrue(host.tap(host.app.getString(R.string.settings_enter_new_key)));
        AlertDialog editor = (AlertDialog) host.dialog();
        ((EditText) ((ViewGroup) editor.findViewById(android.R.id.custom)).getChildAt(0)).setText("ABCD-EFGH-JKLM");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the positive button's work, which starts the activation
        // screen for a result.
        shadowOf(Looper.getMainLooper()).idle();

        Intent activation = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(UpdateHelperActivity.class.getName(), activation.getComponent().getClassName());
        // Dashes are removed before comparing, so the check passes whether or not the extra keeps
        // them.
        assertEquals("ABCDEFGHJKLM", activation.getStringExtra("updatehelper.subscription_key").replace("-", ""));
    }

    @Test
    public void securityCodeIsChangedThenVerified() {
        Activity change = open(SecurityCodeChangeActivity.class);
        ((EditText) change.findViewById(R.id.txt_password)).setText("83746");
        ((EditText) change.findViewById(R.id.txt_confirm)).setText("83746");
        // Both fields hold the same five digits; after the click the screen must be finishing and
        // the master code must verify that value.
        change.findViewById(R.id.btn_change).performClick();
        host.settle();

        assertTrue(change.isFinishing());
        assertTrue(FSMSPasswordUtility.verifyMasterPassword("83746"));
        // A code that differs in one digit must not verify.
        assertFalse(FSMSPasswordUtility.verifyMasterPassword("83747"));
    }

    @Test
    public void wrongCodeInTheResetDialogIsRefused() {
        // The master code is set before the screen opens so that the dialog has a stored code to
        // compare against; null is passed as the second argument.
        FSMSPasswordUtility.setMasterPassword("83746", null);
        SettingsActivity screen = (SettingsActivity) open(SettingsActivity.class);
        new EnterSecurityCodeDialog().show(screen.getSupportFragmentManager(), "kjhrf9yf");
        host.settle();

        ((EditText) host.dialog().findViewById(R.id.input_security_code)).setText("11111");
        host.dialog().findViewById(R.id.buttonOK).performClick();
        host.settle();

        // The refusal shows as a toast, and the settings screen stays current.
        assertEquals(host.app.getString(R.string.incorrect_activation_code), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof SettingsActivity);
    }

    @Test
    public void forgottenCodeWithoutAnEmailAddressOpensSupport() {
        // With no email address stored, the support link must open in the installed browser
        // package.
        ScreensTestHelp.installDeviceBrowser(host);
        open(ForgotSecurityCodeActivity.class);
        String opened = host.trail.toString();
        // The data and the package of the started intent are both searched for in the trail's
        // text.
        assertTrue(opened, opened.contains("dat=https://mobile.vendor.example/") && opened.contains("pkg=com.android.chrome"));
    }

    @Test
    public void forgottenCodeScreenTurnsWhileItsCheckRuns() {
        StartApp.storeState(host, "eula-accepted");
        settings.putString(ApplicationSettings.Key.EMAIL_ADDRESS, "owner@example.com");
        // the client-state check has not answered yet when the device turns
        Robolectric.buildActivity(ForgotSecurityCodeActivity.class).setup().recreate();
    }

    @Test
    public void trustedEmailIsStoredWhenLeavingAccountDetails() {
        Activity details = open(AccountDetailsActivity.class);
        ((EditText) details.findViewById(R.id.edit_email)).setText("owner@example.com");
        // The typed email is read from settings only after the screen is finished and the host is
        // settled.
        details.finish();
        host.settle();

        assertEquals("owner@example.com", settings.getString(ApplicationSettings.Key.EMAIL_ADDRESS));
    }
}
