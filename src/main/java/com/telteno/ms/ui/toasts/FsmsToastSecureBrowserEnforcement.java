/*
 * Shows the secure browser enforcement toast. Its text is fixed in the constructor: it uses
 * app_name_digi_parenting when the HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING setting is true, otherwise
 * app_name_business, followed by app_name.
 */
package com.telteno.ms.ui.toasts;

import android.content.Context;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

public class FsmsToastSecureBrowserEnforcement extends FsmsToastDefault {

    public FsmsToastSecureBrowserEnforcement(Context context) {
        super(FsmsToastType.TOAST_BROWSER_ENFORCEMENT, context.getString(R.string.fragment_safe_secure_browser_enforcement_tp_active_text,
            ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)?context.getString(R.string.app_name_digi_parenting):context.getString(R.string.app_name_business), context.getString(R.string.app_name)));
    }
}
