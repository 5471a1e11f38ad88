package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.scan.ProtectionManager;
import app.scan.ScanServiceClient;

/**
 * Receiver for the wifi connectivity change event
 * This event will be notified when wifi is connected to an access point
 * or disconnected
 */
public class WifiConnectivityChangeReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction()))
        {
            ProtectionManager protectManager = ProtectionManager.getInstance();
            ScanServiceClient service = protectManager.featureController;
            // When featureController is null the event is dropped.
            if(service != null)
            {
                // A missing extra counts as disconnected and disables the scheduled scan.
                boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                service.enableScheduledScan(connected);
            }
        }

    }
}
