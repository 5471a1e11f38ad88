/*
 * Runs the periodic full scan as a chain of one-shot wake-up alarms. schedule() asks nextScanTime
 * for the next moment and sets the alarm, onReceive scans or marks the scan pending and then calls
 * schedule() again, and cancel() rebuilds the same PendingIntent to remove it. Validators are
 * tried in the order they were added, and dispatch and the list changes share the instance lock,
 * so the list never changes mid-loop.
 */
package app.scan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.MspPushReceivedHandler;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The scheduled full scan. schedule() sets an alarm for the next time the settings name
 * (SCAN_FREQUENCY 1 daily, 2 weekly on SCAN_DAY, 3 monthly; SCAN_TIME "HH:mm"); when it goes off,
 * this receiver starts a full scan through the connected scan service and sets the next alarm.
 * Without a connected service the scan stays pending (SCHEDULED_SCAN_PENDING) until a
 * ScanServiceClient schedules it again.
 * An instance made with a context is also the app's message dispatcher that
 * ProtectionManager.getHelper() returns: SmsCommandReceiver hands it each received SMS, which goes
 * to the added validators until one accepts it; it shows messages to the user and keeps the
 * handler of received push messages.
 */
public final class ScheduledScanner extends BroadcastReceiver {
    /**
     * Null in the instance the system builds through the no-argument constructor to deliver the
     * alarm; showMessage needs an instance made with a context.
     */
    private Context context;
    private final ArrayList<ContextValidator> validators = new ArrayList<>();
    public MspPushReceivedHandler pushHandler;

    public ScheduledScanner() {
    }

    public ScheduledScanner(Context context) {
        this.context = context;
    }

    public synchronized void addValidator(ContextValidator validator) {
        // Duplicates, judged by equals, are ignored, so a validator is asked at most once per
        // message.
        if (!validators.contains(validator)) {
            validators.add(validator);
        }
    }

    public synchronized void removeValidator(ContextValidator validator) {
        validators.remove(validator);
    }

    /**
     * True when a validator accepted the message. A message that a validator cannot read (a
     * malformed signature, no command key) counts as not accepted by it.
     */
    synchronized boolean dispatch(Context context, String message) {
        // Order of addition decides which validator wins when several would accept; one that
        // throws IllegalArgumentException is skipped for the next.
        for (ContextValidator validator : validators) {
            try {
                if (validator.validate(context, message)) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // not readable by this validator
            }
        }
        return false;
    }

    public void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public void registerPushHandler(MspPushReceivedHandler handler) {
        this.pushHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ScanServiceClient client = ProtectionManager.getInstance().featureController;
        if (client != null && client.getService() != null) {
            client.scanDevice();
        } else {
            ApplicationSettings.isBatchEditing().putBoolean(ApplicationSettings.Key.SCHEDULED_SCAN_PENDING, true);
        }
        // Needed on both branches because the alarm fires only once; without it the scans would
        // stop after this one.
        schedule();
    }

    public static void schedule() {
        Context context = MobileSecurityApplication.getInstance();
        ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        long next = nextScanTime(System.currentTimeMillis(), settings.getInt(ApplicationSettings.Key.SCAN_FREQUENCY),
                settings.getInt(ApplicationSettings.Key.SCAN_DAY), settings.getString(ApplicationSettings.Key.SCAN_TIME));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts wall-clock time, matching System.currentTimeMillis() above, and wakes
        // the device; set() replaces an earlier alarm with an equal PendingIntent.
        alarms.set(AlarmManager.RTC_WAKEUP, next, alarmIntent(context));
    }

    public static void cancel() {
        Context context = MobileSecurityApplication.getInstance();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(alarmIntent(context));
    }

    private static PendingIntent alarmIntent(Context context) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 and the same explicit intent on every call make schedule() and cancel()
        // refer to one PendingIntent; from Android 12 a mutability flag is required.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, ScheduledScanner.class), flags);
    }

    /**
     * The first time after now at the given "HH:mm" that falls on the frequency's days. The stored
     * time may carry a JSON string's quotes.
     */
    static long nextScanTime(long now, int frequency, int weekDay, String time) {
        // A value such as 07:30 wrapped in quotes yields 7 and 30; a value without a colon or with
        // non-digits throws, and schedule() does not catch it.
        String[] parts = time.replace("\"", "").split(":");
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(now);
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        next.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // weekDay uses Calendar.DAY_OF_WEEK numbering. Days are added until the weekday matches
        // and the time is after now: on a Monday at 08:00 with Monday 09:00 set, today 09:00 is
        // returned; at 10:00, next Monday.
        if (frequency == 2) {
            while (next.get(Calendar.DAY_OF_WEEK) != weekDay || next.getTimeInMillis() <= now) {
                next.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (next.getTimeInMillis() <= now) {
            // Any frequency but 1 or 2 moves a month. Daily example: now 14:30 with 09:00 set
            // gives today 09:00, already past, so tomorrow 09:00.
            next.add(frequency == 1 ? Calendar.DAY_OF_MONTH : Calendar.MONTH, 1);
        }
        return next.getTimeInMillis();
    }
}
