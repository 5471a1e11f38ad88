/*
 * Turns the remote "/Value" item for browsing protection into a feature on/off message and a
 * stored setting change, reporting whether either happened.
 */
package com.telteno.ms.settings.remote;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.RemoteAppSettingItem;

import app.scan.FeatureFlag;
import app.scan.ProtectionManager;

public class SafeBrowsingRemoteSettingHandler extends FeatureRemoteSettingHandler {

    public SafeBrowsingRemoteSettingHandler() {
        // "/Value" is the path extractFeaturePath yields for ".../Settings/SafeBrowsing/Value";
        // the item is tied to ENABLE_BROWSING_PROTECTION.
        settingItems.put("/Value", new RemoteAppSettingItem.RemoteAppSettingIntegerItem(
                0,
                1,
                ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION));
    }


    @Override
    public final boolean applyValue() {
        boolean changeStatus = false;
        final Context context = MobileSecurityApplication.getInstance();
        RemoteAppSettingItem.RemoteAppSettingIntegerItem item = (RemoteAppSettingItem.RemoteAppSettingIntegerItem) settingItems.get("/Value");
        if (item == null) {
            return false;
        }

        // Apply the new feature setting.
        if (item.value != null) {
            // Only 1 enables and any other received number disables; a message is sent only when
            // this differs from the current active state, for example value 1 while the feature is
            // inactive.
            boolean enable = item.value == 1;
            final boolean isActive = FeatureFlag.BROWSING_PROTECTION.isActive(context);
            if (isActive != enable) {
                final ProtectionManager pfm = ProtectionManager.getInstance();
                pfm.sendFeatureMessage(FeatureFlag.BROWSING_PROTECTION.ordinal(), enable);
                changeStatus = true;
            }
        }

        // Storing runs even when no value arrived or the state already matched.
        if (item.applyToSettings()) {
            changeStatus = true;
        }
        return changeStatus;
    }
}
