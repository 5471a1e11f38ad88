/*
 * Shows a one-off notice for a setting-change event passed in the launching intent. The event
 * extra selects the path: one event shows a screen-lock dialog unless the device admin is enabled
 * and the device is secured, another shows a device-reset warning, and any other value finishes at
 * once. The shown dialog is kept in a field, and onPause finishes the activity when no dialog was
 * created. A dismissal of any dialog, or a result from either known dialog, closes the activity.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.DeviceResetWarningDialog;
import com.telteno.ms.ui.dialogs.ScreenLockDisabledDialog;

import app.scan.DeviceAdminHelper;

public class SettingChangedNotificationActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener
{
    private static final String DIALOG_DEVICE_LOCK_DISABLED = "DEVICE_LOCK_DISABLED_DIALOG";
    private static final String DIALOG_RESET_WARNING        = "RESET_WARNING_DIALOG";

    /**
     * Set only when one of the two dialogs is shown in onCreate. onPause treats null as "nothing
     * to wait for" and finishes.
     */
    private BaseDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The whole dispatch runs only while the inherited dialogTag is null; otherwise onCreate
        // shows nothing new.
        if (dialogTag == null)
        {
            Intent intent = getIntent();
            // A missing extra reads as 0, which matches neither event and reaches the final
            // finish().
            int settingsEvent = intent.getIntExtra("extra_setting_notification_type", 0);
            if (settingsEvent == 50001)
            {
                setContentView(R.layout.accessibility_service_disabled_screen_layout);

                final DeviceAdminHelper deviceAdminHelper = DeviceAdminHelper.getInstance();
                // When admin is enabled and the device is secured, the screen closes. Otherwise
                // the dialog appears only if the feature-type extra is 2; any other value leaves
                // the layout shown with dialog still null, so the next onPause finishes it.
                if (deviceAdminHelper.isAdminEnabled() && deviceAdminHelper.isDeviceSecured(getApplicationContext()))
                    // Device is secured, nothing to do here
                    finish();
                else if (intent.getIntExtra("extra_setting_notification_feature_type", 0) == 2)
                {
                    dialog = new ScreenLockDisabledDialog();
                    dialog.show(getSupportFragmentManager(), DIALOG_DEVICE_LOCK_DISABLED);
                }
            }
            else if (settingsEvent == 50002)
            {
                dialog = new DeviceResetWarningDialog();
                dialog.show(getSupportFragmentManager(), DIALOG_RESET_WARNING);
            }
            else
            {
                finish();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Keeps a screen that has no dialog from staying behind once the user leaves it.
        if (dialog == null)
            finish();
    }

    @Override
    public final void onDialogDismissed(int dialogCode, String fragmentTag)
    {
        super.onDialogDismissed(dialogCode, fragmentTag);
        // Any dismissal closes the screen, whatever the dialog code or tag.
        finish();
    }

    @Override
    protected final String resolveDialog(final String tag)
    {
        String res = null;
        // Only the device-lock tag resolves to a dialog here; the reset-warning tag and any other
        // tag return null.
        if (DIALOG_DEVICE_LOCK_DISABLED.equals(tag))
            res = AppDialog.showDialog(604, null, DIALOG_DEVICE_LOCK_DISABLED, this, this);

        return res;
    }

    @Override
    public final void onDialogResult(final String tag, final int act, final Bundle res)
    {
        // Close once either dialog returns a result
        if (DIALOG_DEVICE_LOCK_DISABLED.equals(tag) || DIALOG_RESET_WARNING.equals(tag))
            finish();
    }

    @Override
    public final String getScreenName()
    {
        return "settings_changed_notification_activity";
    }
}
