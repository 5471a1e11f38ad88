/*
 * Shows a promotional dialog each time the activity resumes, unless a fragment with the dialog's
 * tag is already present. The tag check stops recreation or repeated resumes from stacking a
 * second copy. Any result from the dialog finishes the activity, and no dialog tags are resolved
 * here.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.SidegradePromoDialog;

public class SidegradePromoActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener
{
    private static final String DIALOG_SIDEGRADE_PROMO = "sidegradepromo.dialog";

    @Override
    public void onPostResume()
    {
        super.onPostResume();
        if (getSupportFragmentManager().findFragmentByTag(DIALOG_SIDEGRADE_PROMO) == null)
        {
            BaseDialog dialog = new SidegradePromoDialog();
            dialog.show(getSupportFragmentManager(), DIALOG_SIDEGRADE_PROMO);
        }
    }

    @Override
    public final void onDialogResult(final String tag, final int act, final Bundle res)
    {
        Object[] resultArgs = {tag, act};
        // Finishes on any dialog result, whatever the tag or action.
        finish();
    }

    @Override
    public final String getScreenName()
    {
        return "sidegrade_promo_activity";
    }

    @Override
    protected final String resolveDialog(final String tag)
    {
        return null;
    }
}
