/*
 * Collects three remote items for application control and pushes them into the protection engine's
 * settings store. applyValue compares each parsed integer with the engine's current flag and
 * writes only when they differ, so reapplying the same document reports no change for these two.
 */
package com.telteno.ms.settings.remote;

import app.scan.ProtectionManager;
import app.scan.Setting;
import app.scan.SettingItem;
import app.scan.SettingsStore;

/**
 * Application control: "/Enabled" (0 or 1) turns it on or off, "/BlockNewApps" (0 or 1) whether
 * newly installed apps start blocked, and "/DailyLimits" carries the per-app schedules and daily
 * limits.
 */
public class AppControlRemoteSettingsHandler extends FeatureRemoteSettingHandler {

    public AppControlRemoteSettingsHandler() {
        settingItems.put("/Enabled", new SettingItem.IntegerSetting());
        settingItems.put("/BlockNewApps", new SettingItem.IntegerSetting());
        settingItems.put("/DailyLimits", new SettingItem.DailyLimitSetting());
    }

    @Override
    public final boolean applyValue() {
        boolean changeStatus = false;
        final SettingsStore engine = ProtectionManager.getInstance().getEngine();
        final Integer enabled = ((SettingItem.IntegerSetting) settingItems.get("/Enabled")).value;
        // Null means the document did not set the value, so the flag is left alone. Any integer
        // other than 1, for example 2, counts as off.
        if (enabled != null && (enabled == 1) != engine.isEnabled(Setting.APPLICATION_CONTROL_ENABLED)) {
            engine.setAppControlEnabled(enabled == 1);
            changeStatus = true;
        }
        final Integer blockNewApps = ((SettingItem.IntegerSetting) settingItems.get("/BlockNewApps")).value;
        if (blockNewApps != null && (blockNewApps == 1) != engine.isEnabled(Setting.BLOCK_NEW_APPS)) {
            engine.setSettingFlag(Setting.BLOCK_NEW_APPS, blockNewApps == 1);
            changeStatus = true;
        }
        // Runs whatever the first two did, and its own result also counts as a change.
        if (((SettingItem.DailyLimitSetting) settingItems.get("/DailyLimits")).apply()) {
            changeStatus = true;
        }
        return changeStatus;
    }
}
