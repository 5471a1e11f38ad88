/*
 * Wraps a PushNotificationMessage. newInstance parcels it into the arguments. onCreateDialog shows
 * the title and body with a cancel button, adding the message's own button only when both its
 * title and URL are non-empty. onClick records the button and opens the URL on positive.
 */
package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.ui.UiHelper;

/**
 * Shows a push message: its title and body, and its button, which opens the message's link.
 * Reports BUTTON_POSITIVE when the link was opened.
 */
public class PushNotificationDialog extends BaseDialog implements DialogInterface.OnClickListener {

    /** Null when the message has nothing to show. */
    public static PushNotificationDialog newInstance(PushNotificationMessage message) {
        // && binds tighter than ||, so this reads as "null, or both texts empty". A message with
        // only a title or only a body is still shown.
        if (message == null || TextUtils.isEmpty(message.title) && TextUtils.isEmpty(message.body)) {
            return null;
        }
        Bundle args = new Bundle();
        args.putParcelable("push_message", message);
        PushNotificationDialog dialog = new PushNotificationDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PushNotificationMessage message = getArguments().getParcelable("push_message");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(message.title)
                .setMessage(message.body)
                .setNegativeButton(android.R.string.cancel, this);
        // The positive button exists only when this check passes, which lets onClick use
        // message.url without a null test.
        if (!TextUtils.isEmpty(message.buttonTitle) && message.url != null && message.url.toString().length() > 0) {
            builder.setPositiveButton(message.buttonTitle, this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        resultCode = which;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            PushNotificationMessage message = getArguments().getParcelable("push_message");
            UiHelper.openUrl(getActivity(), message.url.toString());
        }
    }
}
