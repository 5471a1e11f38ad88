/*
 * Runs a foreground service only while parental control or browsing protection is active. Callers
 * use start or refresh. Every start command re-enters the foreground with notification -23, then
 * stops the service if neither protection is active, so the same entry point both starts and stops
 * it. The static running flag lets refresh reach a running service whose protections were just
 * switched off, so that it stops.
 */
package com.telteno.ms.engine;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import app.scan.FeatureFlag;
import app.scan.NotificationHelper;
import app.scan.ProtectionManager;

/**
 * Foreground service that keeps the process running while a protection that watches the device
 * (parental control, browsing protection) is on. It shows the family rules service
 * notification (-23) and stops itself when no such protection is on.
 */
public class ProtectionService extends Service {

    /**
     * Shared between the static callers and the service lifecycle: true from the first start
     * command until onDestroy.
     */
    private static boolean running;

    /**
     * Starts the service, or makes the running one look at the protections again.
     */
    public static void start(Context context) {
        start(context, false);
    }

    /**
     * With foreground true the service is started as a foreground service, which is what a start
     * from the background needs from Android 8 on.
     */
    public static void start(Context context, boolean foreground) {
        Intent intent = new Intent(context, ProtectionService.class);
        if (foreground) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * After a protection changed: the running service checks again, and a protection that was
     * just switched on starts it.
     */
    public static void refresh(Context context) {
        // Example: browsing protection is switched off while the service runs. running is true, so
        // a start command arrives, finds no protection and stops the service. With the service
        // stopped and nothing on, nothing starts.
        if (running || isProtectionOn(context)) {
            start(context, true);
        }
    }

    /**
     * Applies the parental control rules again through ProtectionManager.
     */
    public static void refreshParentalRules() {
        Context context = MobileSecurityApplication.getInstance();
        // Sends the feature's ordinal with its current active state, so an inactive feature is
        // sent as false.
        ProtectionManager.getInstance().sendFeatureMessage(FeatureFlag.PARENTAL_CONTROL.ordinal(),
                FeatureFlag.PARENTAL_CONTROL.isActive(context));
    }

    private static boolean isProtectionOn(Context context) {
        return FeatureFlag.PARENTAL_CONTROL.isActive(context) || FeatureFlag.BROWSING_PROTECTION.isActive(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        NotificationHelper helper = new NotificationHelper(this);
        Notification notification = helper.buildNotification(helper.createNotificationData(-23));
        // A service started with startForegroundService must enter the foreground even when it
        // stops right after.
        startForeground(-23, notification);
        // Checked after startForeground so the foreground requirement is met before stopping.
        // stopForeground(true) also removes the notification.
        if (!isProtectionOn(this)) {
            stopForeground(true);
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after the process is killed. The
        // command then arrives with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
