/*
 * Two-button rating request. The button constant becomes resultCode, and only the rate button also
 * opens the store page through UiHelper.
 */
package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telteno.ms.R;
import com.telteno.ms.ui.UiHelper;

/**
 * Asks the user to rate the app; the rate button opens the app's store page.
 */
public class RateAndReviewRequestDialogFragment extends BaseDialog implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_and_review_title)
                .setMessage(R.string.rate_and_review_message)
                .setPositiveButton(R.string.rate_and_review_rate, this)
                .setNegativeButton(R.string.rate_and_review_later, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        resultCode = which;
        // Later only sets resultCode, leaving any follow-up to the dialog's owner.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            UiHelper.openMarketPage(getActivity());
        }
    }
}
