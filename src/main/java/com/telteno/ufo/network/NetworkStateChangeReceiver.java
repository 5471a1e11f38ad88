package com.telteno.ufo.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.ufo.UltralightService;

import androidx.core.content.ContextCompat;
import app.scan.ConnectionMonitor;
import app.scan.UltralightSettings;

/**
 * Starts UltralightService with start type -9 only when ConnectionMonitor allows a run, data roaming
 * is on and the "ULSETT_a1" setting is true. Any other broadcast does nothing.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        
        final ConnectionMonitor state = ConnectionMonitor.getInstance();
        
        // Return before reading roaming state or settings, so a receiver that should not run never
        // touches them.
        if (!state.isChecking()) {
            return;
        }
        
        boolean roamingEnabled = state.isDataRoamingEnabled(context);
        
        final boolean autoScanAfterRoamingEnabled = UltralightSettings
                .getInstance().getBoolean("ULSETT_a1");
        if (autoScanAfterRoamingEnabled && roamingEnabled) {
            try {
                final Intent scanIntent = new Intent(context,
                        UltralightService.class);
                scanIntent.putExtra(
                        "extra_data_starttype",
                        -9);
                ContextCompat.startForegroundService(context, scanIntent);
            } catch (UnsupportedOperationException uo) {
                uo.getMessage();
            }
        }
    }
}
