/*
 * Handles queued work intents in the background. A package name with the removed action drops that
 * app from the rules, and with any other action it registers the app. No package at all rebuilds
 * the family rules notification from the current curfew, time limit and daily schedule state.
 */
package com.telteno.applicationcontrol;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import androidx.core.app.JobIntentService;

import java.util.Calendar;

import app.scan.NotificationHelper;
import app.scan.ProtectionManager;
import app.scan.ServerTimeClock;
import app.scan.SettingsStore;

/**
 * Keeps the application control rules in step with the installed packages: an installed package
 * gets its policy for new apps, a removed one is forgotten (both are reported through DisManager by
 * the rule store). Started without a package, it posts the family rules notification with today's
 * state.
 */
public class ApplicationControlService extends JobIntentService {
    /**
     * JobIntentService ties work to this id, so it must stay distinct from the app's other job
     * ids.
     */
    private static final int JOB_ID = 1007;
    private static final String EXTRA_PACKAGE_NAME = "com.telteno.applicationcontrol.ApplicationControlService.EXTRA_PACKAGE_NAME";

    public static void start(Context context, Intent work) {
        enqueueWork(context, ApplicationControlService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        SettingsStore rules = ProtectionManager.getInstance().getEngine();
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        // Without a package the action is ignored and only the notification is posted.
        if (packageName == null) {
            showFamilyRulesNotification(rules);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            // EXTRA_REPLACING is true when the package is being updated, so an update keeps the
            // app's rules.
            if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                rules.forgetApp(packageName);
            }
        } else {
            // A package not yet listed gets the policy for new apps.
            rules.getAppPolicy(packageName, null);
        }
    }

    private void showFamilyRulesNotification(SettingsStore rules) {
        Calendar now = ServerTimeClock.getCalendar(this);
        boolean bedTime = rules.isInCurfew(now);
        String bedTimeEnd = null;
        if (bedTime) {
            // The end of the curfew ranges that run on from now, in seconds since midnight.
            int end = rules.getCurfewEnd(now);
            Calendar endTime = (Calendar) now.clone();
            // The end splits into hours and minutes: 81000 s gives 22 h and 30 min, shown as 22:30
            // or 10:30 PM depending on the user's time format.
            endTime.set(Calendar.HOUR_OF_DAY, end / 3600);
            endTime.set(Calendar.MINUTE, end % 3600 / 60);
            bedTimeEnd = DateFormat.getTimeFormat(this).format(endTime.getTime());
        }
        // Values are placed by enum ordinal into an array sized to the enum, so fields not set
        // here stay null.
        Object[] args = new Object[NotificationHelper.ParentalRuleField.values().length];
        args[NotificationHelper.ParentalRuleField.TIME_REMAINING.ordinal()] = rules.getTimeLeftToday();
        args[NotificationHelper.ParentalRuleField.IS_TIME_LIMITS_ENABLED.ordinal()] = rules.isTimeLimitsEnabled();
        args[NotificationHelper.ParentalRuleField.IS_BED_TIME.ordinal()] = bedTime;
        args[NotificationHelper.ParentalRuleField.END_TIME_OF_BED_TIME.ordinal()] = bedTimeEnd;
        args[NotificationHelper.ParentalRuleField.IS_DAILY_LIMIT_ENABLED.ordinal()] =
                rules.getDaySchedule(now.get(Calendar.DAY_OF_WEEK)).enabled;
        new NotificationHelper(this).showNotification(-45, args);
    }
}
