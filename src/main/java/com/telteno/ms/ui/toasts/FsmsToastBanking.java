/*
 * Shows the banking toast: a default-layout toast of type TOAST_BANKING with the secure banking
 * text.
 */
package com.telteno.ms.ui.toasts;

import android.content.Context;

import com.telteno.ms.R;

public class FsmsToastBanking extends FsmsToastDefault {

    public FsmsToastBanking(Context context) {
        super(FsmsToastType.TOAST_BANKING, context.getString(R.string.tp_secure_banking_active_text));
    }
}
