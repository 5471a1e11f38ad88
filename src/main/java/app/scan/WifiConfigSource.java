/*
 * Backs the WifiSource interface with platform services: the warning flag comes from a
 * notification setting, and the network list comes from the system WifiManager.
 */
package app.scan;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.telteno.ms.settings.FsmsNotification;

import java.util.List;

public final class WifiConfigSource implements WifiProfile.WifiSource {
    private final Context context;

    public WifiConfigSource(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isWarningEnabled() {
        return FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.isEnabled();
    }

    @Override
    public final List<WifiConfiguration> getNetworks() {
        WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        // Returns null when no Wi-Fi service is available; WifiSettingsSync.applyWifiState then
        // skips the SSID merge.
        if (wifiManager != null) {
            return wifiManager.getConfiguredNetworks();
        }
        return null;
    }
}
