package com.telteno.ufo.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.ufo.UltralightService;

import androidx.core.content.ContextCompat;
import app.scan.ConnectionMonitor;
import app.scan.UltralightSettings;

/**
 * Starts UltralightService with start type -9 only when ConnectionMonitor allows a run, its
 * connection state changed and the "ULSETT_a1" setting is true. Any other broadcast does nothing.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        
        final ConnectionMonitor state = ConnectionMonitor.getInstance();
        
        // Return before refreshing the connection state or reading settings, so a receiver that
        // should not run never touches them.
        if (!state.isChecking()) {
            return;
        }
        
        boolean stateChanged = state.refreshConnectionState(context);
        
        final boolean onInstallScanEnabled = UltralightSettings
                .getInstance().getBoolean("ULSETT_a1");
        if (onInstallScanEnabled && stateChanged) {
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
