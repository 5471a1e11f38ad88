/*
 * Message-only dialog with sign-in and cancel buttons. The pressed button's constant is copied to
 * resultCode, and SafeLoginRequiredActivity starts the login flow on BUTTON_POSITIVE.
 */
package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telteno.ms.R;

/**
 * Says that a signed-in safe account is needed; BUTTON_POSITIVE asks for the sign-in.
 */
public class SafeLoginRequiredDialog extends BaseDialog implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.safe_login_required_message)
                .setPositiveButton(R.string.app_dialog_button_login, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        resultCode = which;
    }
}
