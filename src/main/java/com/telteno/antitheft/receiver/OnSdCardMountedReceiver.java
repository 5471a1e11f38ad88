/*
 * Turns a storage mount broadcast into a check request for the remote anti-theft service.
 */
package com.telteno.antitheft.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.antitheft.RemoteATService;

/**
 * Enabled while the finder feature is on (AntiTheftManager.setSdCardReceiverEnabled): when storage
 * is mounted, RemoteATService checks the anti-theft state again.
 */
public class OnSdCardMountedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The explicit service intent carries only the check action; nothing from the received
        // broadcast is forwarded.
        Intent checkIntent = new Intent(context, RemoteATService.class);
        checkIntent.setAction("com.telteno.ms.remote.at.CHECK");
        context.startService(checkIntent);
    }
}
