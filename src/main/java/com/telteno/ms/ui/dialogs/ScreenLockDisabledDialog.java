/*
 * Prompt whose positive button launches the system screen for setting a new lock through
 * DevicePolicyManager.ACTION_SET_NEW_PASSWORD. Either button's constant is stored in resultCode.
 */
package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.telteno.ms.R;

/**
 * Says that the device lock was turned off; BUTTON_POSITIVE opens the system screen that sets a
 * new lock.
 */
public class ScreenLockDisabledDialog extends BaseDialog implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.app_dialog_device_lock_disabled)
                .setPositiveButton(R.string.set_screen_lock, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        resultCode = which;
        // Cancel only records the result; nothing is launched.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
        }
    }
}
