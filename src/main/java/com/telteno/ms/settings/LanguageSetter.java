/*
 * Handles a broadcast that can reset update state and set the server time offset. A nonzero "msp"
 * extra, or the presence of "automatic_activation", clears stored info.xml data, promotion
 * messages and all settings. If "automatic_activation" is present, its boolean value first becomes
 * ActivationState's initialized flag. Separately, a "time" extra is stored as
 * ServerTimeClock.timeOffset.
 */
package com.telteno.ms.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.DateFormat;
import java.util.Date;

import app.scan.ActivationState;
import app.scan.ServerTimeClock;

/**
 * Broadcast receiver that resets update information and settings on request and stores the
 * server time, if {@code time} is given; the activation state is set from {@code automatic_activation}.
 */
public class LanguageSetter extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        final int msp_bit = intent.getIntExtra("msp", 0);
        boolean auto = false;
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // Only the presence of the extra counts here, so even automatic_activation=false
            // triggers the reset below.
            auto = extras.containsKey("automatic_activation");
        }

        final boolean autoActivation = auto;
        if (msp_bit != 0 || autoActivation) {
            if (autoActivation) {
                final boolean activated = intent.getBooleanExtra("automatic_activation", false);
                ActivationState.getInstance().initialized = activated;
            }

            final FsmsUpdateInformation upd = FsmsUpdateInformation.getInstance(context);
            upd.clearInfoXml();
            upd.clearPromotionMessages();
            ApplicationSettings.isBatchEditing().clearAll();
        }

        if (extras != null && extras.containsKey("time")) {
            // -1000 is the value used when the extra cannot be read as a long; it is stored as the
            // offset like any other value.
            final long startTime = intent.getLongExtra("time", -1000L);
            ServerTimeClock.getInstance().timeOffset = startTime;
            final DateFormat format = java.text.SimpleDateFormat.getDateInstance();
            final ServerTimeClock clock = ServerTimeClock.getInstance();
            format.format(clock.timeOffset != -1000L ? new Date(clock.timeOffset) : new Date());
        }
    }
}
