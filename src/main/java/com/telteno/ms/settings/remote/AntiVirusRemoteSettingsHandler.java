/*
 * Maps one remote item onto two local boolean settings and applies it. applyValue runs both of the
 * item's apply methods and reports a change if either one made one.
 */
package com.telteno.ms.settings.remote;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.RemoteAppSettingItem;

/**
 * "/Value" switches the automatic scanning of installed apps and of mounted storage on or off.
 */
public class AntiVirusRemoteSettingsHandler extends FeatureRemoteSettingHandler {

    public AntiVirusRemoteSettingsHandler() {
        settingItems.put("/Value", new RemoteAppSettingItem.RemoteAppSettingBooleanItem(
                ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION,
                ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED));
    }

    @Override
    public final boolean applyValue() {
        final RemoteAppSettingItem.RemoteAppSettingBooleanItem item =
                (RemoteAppSettingItem.RemoteAppSettingBooleanItem) settingItems.get("/Value");
        boolean changeStatus = item.applyBooleanToSettings();
        // A separate if ensures applyToSettings always runs. Putting it in a short-circuit or
        // after a true first result would skip it.
        if (item.applyToSettings()) {
            changeStatus = true;
        }
        return changeStatus;
    }
}
