/*
 * Applies the master password that arrives through remote settings. The constructor maps the
 * "/Value" and "/Salt" paths to string items bound to the shared master password keys. The base
 * handler fills their values, and applyValue then compares them with what settings hold and stores
 * a differing pair through FSMSPasswordUtility. The boolean result tells the caller whether
 * anything changed.
 */
package com.telteno.ms.settings.remote;

import android.text.TextUtils;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.RemoteAppSettingItem;

/**
 * The master password as the remote settings give it: "/Value" is the Base64 PBKDF2 hash and
 * "/Salt" the Base64 salt (the remote-settings format that verifyMasterPassword checks). Both are
 * needed; a pair equal to the stored one changes nothing.
 */
public class MasterPwdRemoteHandler extends FeatureRemoteSettingHandler {

    public MasterPwdRemoteHandler() {
        settingItems.put("/Value", new RemoteAppSettingItem.RemoteAppSettingStringItem(
                ApplicationSettings.Key.SHARED_MASTER_PASSWORD));
        settingItems.put("/Salt", new RemoteAppSettingItem.RemoteAppSettingStringItem(
                ApplicationSettings.Key.SHARED_MASTER_PASSWORD_SALT));
    }

    @Override
    public final boolean applyValue() {
        boolean changeStatus = false;
        final RemoteAppSettingItem.RemoteAppSettingStringItem hash =
                (RemoteAppSettingItem.RemoteAppSettingStringItem) settingItems.get("/Value");
        final RemoteAppSettingItem.RemoteAppSettingStringItem salt =
                (RemoteAppSettingItem.RemoteAppSettingStringItem) settingItems.get("/Salt");
        // An empty or missing part leaves the stored password as it is, and a hash without its
        // salt, or a salt without its hash, is not passed to setMasterPassword.
        if (!TextUtils.isEmpty(hash.value) && !TextUtils.isEmpty(salt.value)) {
            final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
            // A difference in either part is enough, and the result of setMasterPassword becomes
            // the change flag.
            if (!hash.value.equals(settings.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD))
                    || !salt.value.equals(settings.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_SALT))) {
                changeStatus = FSMSPasswordUtility.setMasterPassword(hash.value, salt.value);
            }
        }
        // This runs in every case, after the pair is handled, and a true result reports a change
        // even when setMasterPassword was skipped.
        if (hash.applyToSettings()) {
            changeStatus = true;
        }
        return changeStatus;
    }
}
