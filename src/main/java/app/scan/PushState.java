/*
 * Sends one local broadcast with a fixed action. Receivers in this process that registered for the
 * action learn that the push registration changed. The broadcast carries no extras.
 */
package app.scan;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Announces inside the app, by a local broadcast, that the push registration was made or
 * dropped.
 */
public final class PushState {

    public static void notifyChanged() {
        // Uses the application instance as the context, so the method needs no caller context and
        // works from any component.
        LocalBroadcastManager.getInstance(MobileSecurityApplication.getInstance())
                .sendBroadcast(new Intent("com.telteno.ms.push.action.STATE_CHANGED"));
    }
}
