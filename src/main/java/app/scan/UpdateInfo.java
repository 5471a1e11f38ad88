/*
 * Holds an immutable triple of label, numeric code and enabled flag. A separate static helper
 * classifies the active network into a mobile generation string by mapping the active
 * NetworkInfo's subtype through TelephonyManager constants.
 */
package app.scan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network facts the scan engine reports with its uploads; an instance is the update that an update
 * check found (its version, size in bytes and whether it is mandatory).
 */
public final class UpdateInfo {
    public final String label;
    public final int code;
    public final boolean enabled;

    public UpdateInfo(String label, int code, boolean enabled) {
        this.label = label;
        this.code = code;
        this.enabled = enabled;
    }

    /**
     * "2G", "3G", "4G" or "5G" for the active mobile network, "Unknown" when there is none or its
     * type has no known generation.
     */
    public static String getNetworkGeneration(Context context) {
        // A null ConnectivityManager is treated the same as having no active network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        // Wi-Fi, Ethernet and any other non-mobile network return "Unknown" even when connected.
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "Unknown";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            // CDMA is grouped with the other 2G types, while its EVDO successors below count as
            // 3G.
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, a mobile subscription carried over Wi-Fi, is counted as 4G.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // Any unlisted subtype, including NETWORK_TYPE_UNKNOWN and values added in later
            // platform releases, falls back to "Unknown".
            default:
                return "Unknown";
        }
    }
}
