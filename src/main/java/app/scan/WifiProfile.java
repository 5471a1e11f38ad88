/*
 * Holds one Wi-Fi network's fields and groups the listener, callback and source interfaces used by
 * the Wi-Fi sync code.
 */
package app.scan;

import android.net.wifi.WifiConfiguration;

import java.util.List;
import java.util.Set;

public final class WifiProfile {
    public String ssid;
    public int networkId;
    public String bssid;
    public String keyType;
    public boolean active;

    public WifiProfile() {
    }

    public WifiProfile(String str) {
        this.ssid = str;
        // A profile built from an SSID alone gets networkId -1.
        this.networkId = -1;
    }

    public WifiProfile(ScanResult result) {
        this.ssid = result.hash;
        this.networkId = result.score;
        this.bssid = result.path;
        this.keyType = result.detail;
        // active is true only when result.type is 2.
        this.active = result.type == 2;
    }

    public interface StateListener {
        /**
         * WifiSettingsSync passes itself here from its constructor to receive toggle results.
         */
        boolean attach(ToggleCallback callback);

        void onToggled(boolean enabled);
    }

    public interface ToggleCallback {
        void onResult(boolean enabled);
    }

    public interface WifiSource {
        boolean isWarningEnabled();

        List<WifiConfiguration> getNetworks();
    }

    public interface SsidStore {
        void refresh();

        Set<String> getSsids();

        void addSsid(String ssid);
    }
}
