/*
 * Watches Wi-Fi broadcasts to warn about networks not yet in a stored SSID set. On a
 * configured-networks change it reads the current SSID; if that SSID is neither unknown nor
 * stored, it opens UnknownWifiActivity unless a package with a given prefix is installed, and then
 * stores the SSID. When Wi-Fi turns on, it merges every configured network's SSID into the set and
 * saves the set only if something was added. Both paths run only while the Wi-Fi warning
 * notification is enabled.
 */
package com.telteno.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager

import app.scan.PlatformUtils
import app.scan.SettingsProvider

import com.telteno.ms.settings.ApplicationSettings
import com.telteno.ms.settings.FsmsNotification
import com.telteno.ms.tracking.TrackingHelper
import com.telteno.ms.ui.UnknownWifiActivity
import com.google.gson.reflect.TypeToken

/**
 * A broadcast receiver to detect new SSID connection
 *
 */
class WifiStateChangeReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // With the warning disabled, no SSIDs are recorded either, so networks joined meanwhile
        // will still warn later.
        if(!FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.isEnabled()) {
            return
        }

        if(intent != null) {
            // The action constant is hidden in WifiManager, so it is read by reflection
            val configuredNetworksChangedAction = WifiManager::class.java
                    .getField("CONFIGURED_NETWORKS_CHANGED_ACTION").get(null) as String
            if ((configuredNetworksChangedAction == intent.action)) {
                var ssidHashCodes = SettingsProvider.getInstance().getPrimaryStore().getSsids()

                val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo

                // The platform reports SSIDs in double quotes, e.g. "Home" with quotes becomes
                // Home, matching the stored form.
                var ssid = wifiInfo.ssid.replace("\"", "")
                // The check ignoring case skips the placeholder reported when no SSID is readable.
                if(!(ssid.equals("<unknown ssid>", true) || ssidHashCodes.contains(ssid))) {
                    if (FsmsNotification.SHOW_APP_NOTIFICATIONS.isEnabled() &&
                            FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.isEnabled()) {
                        var freedome = false
                        // Any installed package starting with this prefix counts, so one match
                        // ends the scan early.
                        for (appInfo in context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
                            if (appInfo.packageName.startsWith("com.telteno.freedome.vpn.security.privacy.android")) {
                                freedome = true
                                break
                            }
                        }

                        if (!freedome) {
                            val wifiWarnIntent = Intent(context, UnknownWifiActivity::class.java)
                            // A receiver context has no activity task, so a new task is required
                            // to start the activity.
                            wifiWarnIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(wifiWarnIntent)
                        } else {
                            TrackingHelper.getInstance().trackEvent(38, "wifiwarning.action.freedomeinstalled")
                        }
                    }
                    // The SSID is stored even when no warning was shown, so this network does not
                    // trigger a warning again.
                    SettingsProvider.getInstance().getPrimaryStore().addSsid(ssid);
                }
            }

            // Detect turning on wifi module and store currently configured SSIDs
            if (WifiManager.WIFI_STATE_CHANGED_ACTION == intent.action &&
                    intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED) == WifiManager.WIFI_STATE_ENABLED) {
                val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiConfigList = wifiManager.configuredNetworks
                if(wifiConfigList != null) {
                    var ssidHashCodes = SettingsProvider.getInstance().getPrimaryStore().getSsids()
                    var newSsid = false;
                    for (wifiConfig in wifiConfigList) {
                        val ssid = PlatformUtils.getSsid(wifiConfig);
                        // add returns true only for an SSID not already in the set.
                        if (ssidHashCodes.add(ssid)) {
                            newSsid = true
                        }
                    }
                    // Nothing is written when every configured SSID was already known.
                    if (newSsid) {
                        ApplicationSettings.isBatchEditing().putTypedValue(ApplicationSettings.Key.CONFIGURED_WIFI_NETWORK_SSIDS, ssidHashCodes,
                                object : TypeToken<Set<String>>() {}.type)
                    }
                }
            }
        }
    }
}
