/*
 * Each start intent is dispatched on its action in onStartCommand. Lock and reset answer at once.
 * Locate collects reply addresses in locateReplies and waits for a location callback or the
 * timeout, both on the main looper. answerLocate is the single exit of a locate: it cancels both
 * sources, sends one text to every waiting address and stops the service. The service stops itself
 * after every start unless a locate is pending, and onDestroy cancels a pending locate without
 * answering.
 */
package com.telteno.ms.antitheft;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.telteno.antitheft.AntitheftResetActivity;
import com.telteno.ms.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.scan.AntiTheftManager;
import app.scan.AntiTheftSettings;
import app.scan.DeviceIdentifier;
import app.scan.FeatureFlag;
import app.scan.LocationCheck;
import app.scan.NotificationHelper;
import app.scan.ScreenLockManager;

/**
 * Carries out the remote anti-theft commands that AntiTheftCommandSender starts it with, and the
 * checks around them:
 * LOCK sets the lock key as device password when none is set, locks the screen and answers;
 * LOCATE answers with the first location fix, or after LOCATE_TIMEOUT with the last known one;
 * RESET starts AntitheftResetActivity, which removes the device password, and answers;
 * CHECK, at start and when storage is mounted, tells the user when locate is on but the device
 * cannot be located (notification -29); USER_PRESENT ends the remote lock once the user has
 * unlocked the device. Answers go by SMS to extra.at.reply.addr.
 */
public class RemoteATService extends Service {
    /**
     * 60 000 ms, one minute, from the first LOCATE until the fallback answer.
     */
    private static final long LOCATE_TIMEOUT = 60000L;

    /**
     * Reply addresses waiting for the pending fix; non-empty exactly while a locate is in flight,
     * which keeps the service running.
     */
    private final ArrayList<String> locateReplies = new ArrayList<>();
    private Handler handler;
    private LocationManager locationManager;
    /**
     * Always the newest startId, so stopSelf(lastStartId) in answerLocate stops the service even
     * when other starts came in during the wait.
     */
    private int lastStartId;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The first fix from either provider answers; answerLocate removes the updates, so
            // later fixes are not reported.
            answerLocate(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable locateTimeout = new Runnable() {
        @Override
        public void run() {
            // Passes null when no provider has a last known location, which gives the failure
            // text.
            answerLocate(lastKnownLocation());
        }
    };

    /**
     * A command runs only while the finder feature is active under the licence, remote anti-theft
     * is on, the user has the command enabled and the device allows it (device admin for lock and
     * wipe, location for locate).
     */
    public static boolean isCommandEnabled(Context context, AntiTheftSettings.Command command) {
        AntiTheftManager manager = AntiTheftManager.getInstance();
        AntiTheftSettings settings = manager.getSettings();
        return FeatureFlag.FINDER.isActive(context) && settings.isBatchEditing()
                && settings.endBatchEdit().contains(command) && manager.isCommandAllowed(command);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The timeout and location callbacks both run on the main looper, the thread of
        // onStartCommand, so locateReplies is only touched from one thread.
        handler = new Handler(Looper.getMainLooper());
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        // A null intent leaves action null, no branch matches, and the service stops.
        String replyAddress = intent != null ? intent.getStringExtra("extra.at.reply.addr") : null;
        if ("com.telteno.ms.remote.at.LOCK".equals(action)) {
            // intent is non-null here, since action matched.
            lock(replyAddress, intent.getStringExtra("extra.at.lock.key"));
        } else if ("com.telteno.ms.remote.at.LOCATE".equals(action)) {
            locate(replyAddress);
        } else if ("com.telteno.ms.remote.at.RESET".equals(action)) {
            reset(replyAddress);
        } else if ("com.telteno.ms.remote.at.CHECK".equals(action)) {
            checkLocation();
        } else if ("com.telteno.ms.remote.at.USER_PRESENT".equals(action)) {
            ScreenLockManager.getInstance().unlock();
        }
        // A pending locate keeps the service until it has answered.
        if (locateReplies.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels a pending locate; its waiting addresses get no answer.
        handler.removeCallbacks(locateTimeout);
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    private void lock(String replyAddress, String lockKey) {
        if (!isCommandEnabled(this, AntiTheftSettings.Command.COMMAND_LOCK)) {
            return;
        }
        // Does nothing when the device already has a password.
        AntiTheftManager.getInstance().getDeviceAdminHelper().resetPassword(lockKey);
        ScreenLockManager.getInstance().lockDevice();
        // The confirmation goes out whatever sendSms returns; an empty reply address simply sends
        // nothing.
        ATCommandRequest.sendSms(replyAddress, getString(R.string.antitheft_lock_command_received_sms_format,
                DeviceIdentifier.getDeviceId(this), formatTime(new Date())));
    }

    private void reset(String replyAddress) {
        // Reset checks only the finder feature, not the per-command settings that lock and locate
        // check.
        if (!FeatureFlag.FINDER.isActive(this)) {
            return;
        }
        // Ends any remote lock before AntitheftResetActivity opens.
        ScreenLockManager.getInstance().unlock();
        Intent intent = new Intent(this, AntitheftResetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        ATCommandRequest.sendSms(replyAddress, getString(R.string.antitheft_reset_command_received_sms_format,
                DeviceIdentifier.getDeviceId(this), formatTime(new Date())));
    }

    /**
     * Asks the enabled GPS and network providers for a fix. Commands that arrive while one is
     * pending are answered with the same location.
     */
    @SuppressLint("MissingPermission")
    private void locate(String replyAddress) {
        if (!isCommandEnabled(this, AntiTheftSettings.Command.COMMAND_LOCATE)) {
            return;
        }
        locateReplies.add(replyAddress);
        // A second LOCATE while one is pending only adds its address; e.g. requests from A and B
        // both get the one text sent when the fix arrives.
        if (locateReplies.size() > 1) {
            return;
        }
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Disabled providers are skipped; with none enabled, only the timeout answers, using
            // the last known location.
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
            }
        }
        handler.postDelayed(locateTimeout, LOCATE_TIMEOUT);
    }

    /**
     * The newest of the providers' last known locations, or null.
     */
    @SuppressLint("MissingPermission")
    private Location lastKnownLocation() {
        Location best = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Newest wins by fix time: GPS at time 1000 and network at 2000 picks the network
            // location.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private void answerLocate(Location location) {
        // Both sources are cancelled first, so the fix and the timeout cannot answer twice.
        handler.removeCallbacks(locateTimeout);
        locationManager.removeUpdates(locationListener);
        String text;
        if (location != null) {
            // Locale.US keeps a dot as the decimal point; six decimals turn 52.52 into 52.520000.
            String coordinates = String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
            text = getString(R.string.antitheft_locate_reply_sms_format, DeviceIdentifier.getDeviceId(this),
                    formatTime(new Date(location.getTime())), coordinates, Math.round(location.getAccuracy()));
        } else {
            text = getString(R.string.antitheft_locate_failed_sms_format, DeviceIdentifier.getDeviceId(this),
                    formatTime(new Date()));
        }
        for (String replyAddress : locateReplies) {
            ATCommandRequest.sendSms(replyAddress, text);
        }
        // Clearing ends the pending state, so the next LOCATE starts a fresh request.
        locateReplies.clear();
        stopSelf(lastStartId);
    }

    /**
     * LocationSettingsMonitor shows the same notification when the location settings change.
     */
    private void checkLocation() {
        // Unlike isCommandEnabled, this test does not ask whether the device allows the command;
        // it only needs the finder on, locate enabled and no location available.
        if (FeatureFlag.FINDER.isActive(this)
                && AntiTheftManager.getInstance().getSettings().endBatchEdit().contains(AntiTheftSettings.Command.COMMAND_LOCATE)
                && !new LocationCheck(this).isLocationAvailable()) {
            new NotificationHelper(this).showNotification(-29, getString(R.string.finder_location_off_notification,
                    "Mobile Security", getString(R.string.feature_finder)));
        }
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    private static String formatTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }
}
