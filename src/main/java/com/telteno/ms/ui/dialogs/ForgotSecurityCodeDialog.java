/*
 * Confirmation dialog whose message names the stored email address. The pressed button's constant
 * is passed through unchanged as resultCode for the owner to act on.
 */
package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

/**
 * Offers to reset the security code through the stored email address; BUTTON_POSITIVE asks for
 * the reset.
 */
public class ForgotSecurityCodeDialog extends BaseDialog implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The address is read when the dialog is built, so a later change shows only once the
        // dialog is recreated.
        String email = ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.EMAIL_ADDRESS);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.forgot_security_code)
                .setMessage(getString(R.string.forgot_security_code_message, email))
                .setPositiveButton(R.string.forgot_security_code_reset, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        resultCode = which;
    }
}
