/*
 * Keeps the stored set of known Wi-Fi SSIDs, and the enabled state of the WifiStateChangeReceiver
 * component, in line with the Wi-Fi warning setting. refresh reads the setting from the WifiSource
 * straight away. onResult instead debounces toggles through a main-looper Handler, so
 * handleMessage applies only the last value received within four seconds. Both paths end in
 * applyWifiState, and getSsids and addSsid read and extend the same stored
 * CONFIGURED_WIFI_NETWORK_SSIDS set.
 */
package app.scan;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.core.WifiStateChangeReceiver;
import com.telteno.ms.settings.ApplicationSettings;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class WifiSettingsSync implements Handler.Callback, WifiProfile.SsidStore, WifiProfile.ToggleCallback {
    private final Context context;
    private final Handler handler;
    private final WifiProfile.WifiSource source;

    public WifiSettingsSync(Context context, WifiProfile.WifiSource source, WifiProfile.StateListener listener) {
        this.context = context;
        // Bound to the main looper with this as callback, so delayed toggles run handleMessage on
        // the main thread.
        this.handler = new Handler(Looper.getMainLooper(), this);
        this.source = source;
        // The listener is optional; when given, it gets this object as its ToggleCallback.
        if (listener != null) {
            listener.attach(this);
        }
    }

    @Override
    public final void refresh() {
        applyWifiState(this.source.isWarningEnabled());
    }

    private void applyWifiState(boolean isWarningEnabled) {
        if (isWarningEnabled) {
            List<WifiConfiguration> networks = this.source.getNetworks();
            if (networks != null) {
                Type type = new TypeToken<HashSet<String>>() {}.getType();
                HashSet hashSet = (HashSet) ApplicationSettings.isBatchEditing().getTypedValue(ApplicationSettings.Key.CONFIGURED_WIFI_NETWORK_SSIDS, type);
                // A missing stored set starts out empty.
                if (hashSet == null) {
                    hashSet = new HashSet();
                }
                boolean z = false;
                for (WifiConfiguration wifiConfiguration : networks) {
                    // add returns false for SSIDs already stored, so z records whether anything is
                    // new. For example, stored {A} with networks A and B sets z and saves {A, B};
                    // the setting is written only in that case.
                    if (hashSet.add(PlatformUtils.getSsid(wifiConfiguration))) {
                        z = true;
                    }
                }
                if (z) {
                    ApplicationSettings.isBatchEditing().putTypedValue(ApplicationSettings.Key.CONFIGURED_WIFI_NETWORK_SSIDS, hashSet, new TypeToken<HashSet<String>>() {}.getType());
                }
            }
        }
        ComponentName componentName = new ComponentName(this.context, WifiStateChangeReceiver.class);
        PackageManager packageManager = this.context.getPackageManager();
        // 1 and 2 are PackageManager's enabled and disabled states; the flag 1 passed below is
        // DONT_KILL_APP.
        int i = isWarningEnabled ? 1 : 2;
        // The component setting is written only when it differs from the wanted state.
        if (packageManager.getComponentEnabledSetting(componentName) != i) {
            packageManager.setComponentEnabledSetting(componentName, i, 1);
        }
    }

    @Override
    public final Set<String> getSsids() {
        Type type = new TypeToken<HashSet<String>>() {}.getType();
        Set<String> set = (HashSet) ApplicationSettings.isBatchEditing().getTypedValue(ApplicationSettings.Key.CONFIGURED_WIFI_NETWORK_SSIDS, type);
        // Returns a fresh empty set when nothing is stored, so callers can add to it without a
        // null check.
        return set == null ? new HashSet() : set;
    }

    @Override
    public final void addSsid(String ssid) {
        Set<String> ssids = getSsids();
        // The set is saved only when the SSID was not already in it.
        if (ssids.add(ssid)) {
            ApplicationSettings.isBatchEditing().putTypedValue(ApplicationSettings.Key.CONFIGURED_WIFI_NETWORK_SSIDS, ssids, new TypeToken<HashSet<String>>() {}.getType());
        }
    }

    @Override
    public final void onResult(boolean z) {
        // Dropping any pending message 1 collapses rapid toggles: true then false within four
        // seconds applies only false.
        this.handler.removeMessages(1);
        Handler handler = this.handler;
        // arg1 carries the boolean as 1 or 0, which handleMessage turns back into a boolean.
        Message obtainMessage = handler.obtainMessage(1, z ? 1 : 0, 0);
        Handler handler2 = this.handler;
        handler2.sendMessageDelayed(obtainMessage, 4000);
    }

    @Override
    public final boolean handleMessage(Message message) {
        if (message.what != 1) {
            // Other message codes return false, so the Handler falls back to its default handling.
            return false;
        }
        applyWifiState(message.arg1 == 1);
        return true;
    }
}
