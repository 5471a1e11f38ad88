/*
 * Runs while application control or secure-browser enforcement is on and routes each foreground
 * task report through an ordered chain of watchers. Start intents switch the two features: extras
 * set them directly, and the accessibility-started action reloads them from stored settings. When
 * neither is on, the service detaches from the monitor and stops itself. The password result
 * broadcasts decide what happens after a guarded screen has been shown, and the time-limit toast
 * covers apps no watcher took.
 */
package com.telteno.activitymonitor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.telteno.ms.accessibility.FsAccessibilityActivityMonitor;
import com.telteno.ms.ui.PasswordVerificationActivity;
import com.telteno.ms.ui.toasts.FsmsToastTimeLimits;

import java.util.Calendar;

import app.scan.ActivityInterceptionListener;
import app.scan.AppLaunchMonitor;
import app.scan.FeatureFlag;
import app.scan.ProtectionManager;
import app.scan.ScreenOffTimer;
import app.scan.SecureBrowserEnforcer;
import app.scan.ServerTimeClock;
import app.scan.SettingsStore;
import app.scan.TaskBlocker;
import app.scan.TaskMonitor;
import app.scan.TaskWatcher;

/**
 * Receives the foreground tasks that the accessibility service reports and lets the watchers
 * decide on each one: TaskBlocker guards the tamper screens and AppLaunchMonitor applies the
 * family rules while application controlling is on, and SecureBrowserEnforcer sends browsers to
 * the secure browser while enforcement is on. The first watcher that closes a task reports it to
 * the listener, which shows the parent's code screen.
 */
public class ActivityControlService extends Service implements TaskMonitor.Callback {
    /**
     * Each extra is read only when present, so a start intent that carries one leaves the other
     * feature as it was.
     */
    static final String EXTRA_ENABLE_APPLICATION_CONTROLLING = "com.telteno.activitymonitor.extra.enableApplicationControlling";
    static final String EXTRA_ENABLE_SECURE_BROWSER_ENFORCEMENT = "com.telteno.activitymonitor.extra.EnableSecureBrowserEnforcement";
    /**
     * Sent by the accessibility service when it starts: the stored state is applied again, since
     * this service may have been recreated without its start extras.
     */
    static final String ACTION_ACCESSIBILITY_SERVICE_STARTED = "action_hjrg45eds_8wmn";
    /**
     * The time-limit toast is shown when a time-limited app starts with at most this much time
     * left today, in milliseconds.
     */
    private static final int TIME_LIMIT_TOAST_THRESHOLD = 15 * 60 * 1000;

    private TaskMonitor monitor;
    private TaskBlocker taskBlocker;
    /**
     * Non-null exactly while application controlling is on; the rest of the class uses it as that
     * flag.
     */
    private AppLaunchMonitor appLaunchMonitor;
    /**
     * Created on first enable and kept afterwards; browserEnforcement decides whether it is asked.
     */
    private SecureBrowserEnforcer browserEnforcer;
    private boolean browserEnforcement;
    /**
     * Package that last got the time-limit toast, or null; it stops the toast repeating while that
     * app stays in front.
     */
    private String toastedPackage;
    private BroadcastReceiver passwordReceiver;

    private final ActivityInterceptionListener listener = new ActivityInterceptionListener.Stub() {
        @Override
        public void onTaskStarted(TaskInfo taskInfo) {
            // A tamper screen was closed: the parent's code lets it through.
            showVerification(taskInfo, "com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED");
        }

        @Override
        public void onTaskStopped(TaskInfo taskInfo) {
            // The family rules closed an app.
            showVerification(taskInfo, "com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED");
        }

        @Override
        public void onPackageLaunched(String packageName) {
            // The enforcer has already opened the secure browser.
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        monitor = new FsAccessibilityActivityMonitor(this);
        taskBlocker = new TaskBlocker(this);
        passwordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the success and fail actions are registered, so any other action here is
                // the fail one, which sends the user home.
                if ("telteno.CustomBroadcastIntent.password_verification_success".equals(intent.getAction())) {
                    // The guarded screens stay open until the screen goes off or five minutes pass.
                    ScreenOffTimer.getInstance(context).startTimer();
                } else {
                    taskBlocker.returnToHome();
                }
            }
        };
        IntentFilter filter = new IntentFilter("telteno.CustomBroadcastIntent.password_verification_success");
        filter.addAction("telteno.CustomBroadcastIntent.password_verification_fail");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(passwordReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(passwordReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_ACCESSIBILITY_SERVICE_STARTED.equals(intent.getAction())) {
            // Application controlling follows the engine's stored state, and enforcement follows
            // the parental control flag.
            setApplicationControlling(ProtectionManager.getInstance().getEngine().isAppControlActive(this));
            setBrowserEnforcement(FeatureFlag.PARENTAL_CONTROL.isActive(this));
        } else if (intent != null) {
            if (intent.hasExtra(EXTRA_ENABLE_APPLICATION_CONTROLLING)) {
                setApplicationControlling(intent.getBooleanExtra(EXTRA_ENABLE_APPLICATION_CONTROLLING, false));
            }
            if (intent.hasExtra(EXTRA_ENABLE_SECURE_BROWSER_ENFORCEMENT)) {
                setBrowserEnforcement(intent.getBooleanExtra(EXTRA_ENABLE_SECURE_BROWSER_ENFORCEMENT, false));
            }
        }
        // The service stays started as long as one feature is on; START_STICKY asks the system to
        // recreate it after it is killed.
        if (appLaunchMonitor != null || browserEnforcement) {
            monitor.addCallback(this);
            return START_STICKY;
        }
        // Nothing to watch: the accessibility callback is detached.
        monitor.removeCallback();
        // stopSelf with the start id stops the service only if no later start request has arrived
        // meanwhile.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        monitor.removeCallback();
        setApplicationControlling(false);
        unregisterReceiver(passwordReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void setApplicationControlling(boolean enabled) {
        // Only a real change acts: enabling twice keeps the existing monitor, and the allow lists
        // are reloaded with 1 on enable and 0 on disable.
        if (enabled && appLaunchMonitor == null) {
            appLaunchMonitor = new AppLaunchMonitor(this, this);
            taskBlocker.loadAllowLists(1);
        } else if (!enabled && appLaunchMonitor != null) {
            // Stores the time of the running app session.
            appLaunchMonitor.getForegroundTask(false);
            appLaunchMonitor = null;
            taskBlocker.loadAllowLists(0);
        }
    }

    private void setBrowserEnforcement(boolean enabled) {
        browserEnforcement = enabled;
        if (enabled && browserEnforcer == null) {
            browserEnforcer = new SecureBrowserEnforcer(this);
        }
    }

    @Override
    public void onTask(TaskInfo taskInfo) {
        // The order is the priority: tamper screens first, then family rules, then the browser; a
        // feature that is off leaves a null slot that is skipped.
        TaskWatcher[] watchers = { taskBlocker, appLaunchMonitor, browserEnforcement ? browserEnforcer : null };
        for (TaskWatcher watcher : watchers) {
            // The first watcher whose shouldAllow is true takes the task through onTaskChanged,
            // and later watchers never see it.
            if (watcher != null && watcher.shouldAllow(taskInfo)) {
                watcher.onTaskChanged(listener, taskInfo);
                return;
            }
        }
        // The toast is only considered for tasks no watcher took, and only while application
        // controlling is on.
        if (appLaunchMonitor != null) {
            showTimeLimitToast(taskInfo.topActivity.getPackageName(), taskInfo.topActivity.getClassName());
        }
    }

    /**
     * Once per app switch, a time-limited app started near the end of the day's time shows the
     * minutes left.
     */
    private void showTimeLimitToast(String packageName, String className) {
        // Repeated reports for the same package in front show nothing; a different package clears
        // the mark, so switching A, B, A can toast A twice.
        if (packageName.equals(toastedPackage)) {
            return;
        }
        toastedPackage = null;
        SettingsStore rules = ProtectionManager.getInstance().getEngine();
        Calendar now = ServerTimeClock.getCalendar(this);
        if (rules.isTimeLimitsEnabled() && rules.getDaySchedule(now.get(Calendar.DAY_OF_WEEK)).enabled
                && rules.getAppPolicy(packageName, className) == SettingsStore.AppPolicy.AllowWithTimeLimits) {
            int remaining = rules.getTimeLeftToday();
            // Times are in milliseconds: 600000 left gives a toast, 1200000 is above the 900000
            // threshold, and 0 gives none.
            if (remaining > 0 && remaining <= TIME_LIMIT_TOAST_THRESHOLD) {
                toastedPackage = packageName;
                // Minutes are floored, so 89999 ms shows 1.
                new FsmsToastTimeLimits(remaining / 60000).show();
            }
        }
    }

    private void showVerification(TaskInfo taskInfo, String reason) {
        Intent intent = new Intent(this, PasswordVerificationActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP closes
        // anything stacked above an existing verification screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(reason, true);
        intent.putExtra(PasswordVerificationActivity.EXTRA_BLOCKED_PACKAGE, taskInfo.topActivity.getPackageName());
        startActivity(intent);
    }
}
