/*
 * Keeps the safe-account dialog on screen and acts on its answer. The dialog is shown after every
 * resume unless one with the same tag already exists. BUTTON_POSITIVE starts the login flow, and
 * every result then finishes the activity.
 */
package com.telteno.ms.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.SafeLoginRequiredDialog;

import app.scan.SafeLoginLauncher;

/**
 * Tells the user that this build works only with a signed-in safe account and offers the
 * sign-in. Shown over the main screen; closes with its dialog.
 */
public class SafeLoginRequiredActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {

    @Override
    public void onPostResume() {
        super.onPostResume();
        // The tag check stops a second dialog from appearing after a later resume or after the
        // fragment manager has restored the first one.
        if (getSupportFragmentManager().findFragmentByTag("safelogin.required.dialog") == null) {
            new SafeLoginRequiredDialog().show(getSupportFragmentManager(), "safelogin.required.dialog");
        }
    }

    @Override
    public final void onDialogResult(String tag, int result, Bundle arguments) {
        if (result == DialogInterface.BUTTON_POSITIVE) {
            SafeLoginLauncher.startLoginFlow(this);
        }
        finish();
    }

    @Override
    protected final String resolveDialog(String dialogTag) {
        return null;
    }

    @Override
    public final String getScreenName() {
        return "safe_login_required_activity";
    }
}
