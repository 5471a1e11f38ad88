/*
 * Hosts the updated-agreement dialog in a full-screen activity and closes as soon as the dialog
 * reports any result. The tag check in onPostResume keeps a resume or recreation from showing a
 * second copy of the dialog.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EulaUpdatedDialog;

public class EulaUpdatedActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {

    @Override
    public void onPostResume() {
        super.onPostResume();

        if (getSupportFragmentManager().findFragmentByTag("eulaupdated.dialog") == null) {
            EulaUpdatedDialog dlg = new EulaUpdatedDialog();
            dlg.show(getSupportFragmentManager(), "eulaupdated.dialog");
        }
    }

    @Override
    public final void onDialogResult(String tag, int result, Bundle arguments) {
        finish();
    }

    @Override
    public final String getScreenName() {
        return "eula_update_activity";
    }

    @Override
    protected final String resolveDialog(String dialogTag) {
        return null;
    }
}
