/*
 * Static queries for device identity through TelephonyManager and Settings.Secure, for network
 * state through ConnectivityManager and for package state through PackageManager. A missing
 * service, a refused permission or an absent package becomes null, false or -1 instead of an
 * exception.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Identifiers of the device and its SIM, and checks of the network and installed packages.
 */
public final class DeviceIdentifier {

    /**
     * Private, so no instance is created outside this class.
     */
    private DeviceIdentifier() {
    }

    /**
     * The SIM's IMSI, or null without a SIM or without permission to read it.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSubscriberId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return telephonyManager != null ? telephonyManager.getSubscriberId() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The IMEI where the app may read it, otherwise the ANDROID_ID.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        try {
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            }
        } catch (SecurityException e) {
            // A refused read falls through to the ANDROID_ID fallback below.
            deviceId = null;
        }
        // An empty IMEI is treated like a missing one, so the result is either a non-empty IMEI or
        // the ANDROID_ID.
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * A connected network; with mobileDataAllowed false only a non-mobile one counts.
     */
    public static boolean isNetworkAvailable(Context context, boolean mobileDataAllowed) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // No active network, or one that is still connecting, counts as unavailable.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        // When mobile data is allowed, any connected type passes; otherwise only non-mobile types
        // such as Wi-Fi pass.
        return mobileDataAllowed || networkInfo.getType() != ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Installed and not disabled.
     */
    public static boolean isPackageEnabled(Context context, String packageName) {
        try {
            // getApplicationInfo throws for a package that is not installed, and that becomes
            // false; enabled is false for an installed app that has been disabled.
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The version code of an installed package, or -1 when it is not installed.
     */
    public static int getPackageVersionCode(Context context, String packageName) {
        try {
            // Flag 0 requests no extra data; the lookup throws for an absent package, and that
            // becomes -1.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
