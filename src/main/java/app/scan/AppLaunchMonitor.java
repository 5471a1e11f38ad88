/*
 * Applies app-control rules to the foreground task. shouldAllowTask decides each task from its
 * policy, the daily time limit and curfew. It times at most one time-limited "pending" app, whose
 * usage recordUsage accumulates. An allowed pending app schedules a check after 10 seconds. With
 * accessibility on, that check passes the pending task back to the callback; with it off, usage is
 * recorded and the pending app dropped. getForegroundTask either flushes the pending usage or
 * offers the pending task again. Handler messages run on the looper of the thread that built the
 * monitor.
 */
package app.scan;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.ITrackingHelper;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.Calendar;
import java.util.Date;

public final class AppLaunchMonitor extends AbstractTaskMonitor implements Handler.Callback {
  /**
   * The two codes only need to differ from each other within this handler.
   */
  private static final int MSG_TASK = 692;
  private static final int MSG_TASK_MISSING = 693;
  private final Handler handler;
  private final TaskMonitor.Callback callback;
  private final SettingsStore rules;
  /**
   * The app currently being timed, or null when none is.
   */
  private PendingApp pendingApp;
  /**
   * True once the limit-reached event has been tracked. It keeps the event from repeating until
   * usage is back under the limit.
   */
  private boolean sessionActive;

  public AppLaunchMonitor(Context context, TaskMonitor.Callback callback) {
    super(context);
    this.callback = callback;
    rules = ProtectionManager.getInstance().getEngine();
    handler = new Handler(this);
  }

  @Override
  public final TaskInfo getForegroundTask(boolean allow) {
    // When not allowed, scheduled checks are cancelled and the pending usage is recorded. The
    // pending app is then marked notified, so the next recordUsage for it adds no elapsed time.
    if (!allow) {
      handler.removeCallbacksAndMessages(null);
      if (pendingApp != null) {
        Calendar calendar = ServerTimeClock.getCalendar(context);
        int usage = recordUsage(pendingApp.packageName, calendar);
        pendingApp.notified = true;
        Object[] logArgs = { pendingApp.packageName, usage };
      }
    } else if (pendingApp != null && pendingApp.task != null) {
      // When allowed, the pending task is checked again through shouldAllow and returned if it
      // passes.
      handler.removeCallbacksAndMessages(null);
      TaskInfo task = pendingApp.task;
      if (shouldAllow(task)) {
        return task;
      }
    }
    return null;
  }

  @Override
  protected final boolean shouldAllowTask(TaskInfo task) {
    // While app control is not active every task is allowed.
    if (!rules.isAppControlActive(context)) {
      return true;
    }
    // Cancelling here leaves only the check scheduled by this decision.
    handler.removeCallbacksAndMessages(null);
    String topPackage = task.topActivity.getPackageName();
    String topClass = task.topActivity.getClassName();
    Calendar now = ServerTimeClock.getCalendar(context);
    // 1 when today's schedule is enabled, else 0. The day comes from now, the server clock.
    int todayEnabled = rules.getDaySchedule(now.get(Calendar.DAY_OF_WEEK)).enabled ? 1 : 0;
    boolean inCurfew = rules.isInCurfew(now);
    SettingsStore.AppPolicy topPolicy = rules.getAppPolicy(topPackage, task.topActivity.getClassName());
    SettingsStore.AppPolicy pendingPolicy = null;
    if (pendingApp != null && pendingApp.packageName != null && pendingApp.task != null) {
      pendingPolicy = rules.getAppPolicy(pendingApp.packageName, pendingApp.task.topActivity.getClassName());
    }
    // Launcher and split-screen screens do not end the running app session
    boolean isGA3 = topPackage.equals("com.huawei.android.launcher") || topPackage.equals("com.google.android.gms");
    // For these packages the task is allowed only when its component does not resolve or it is the
    // split-screen activity. The check is rescheduled so the pending app keeps being timed.
    if (isGA3 &&
        (!ComponentHelper.componentExists(context.getPackageManager(), new ComponentName(topPackage, topClass)) ||
         topClass.equals("com.huawei.android.launcher.splitscreen.SplitScreenAppActivity"))) {
      scheduleCheck();
      return true;
    }
    boolean isGA2 = topPackage.equals("net.oneplus.launcher");
    // On this launcher the task is allowed while the pending app still has a window on screen.
    if (isGA2 && pendingApp != null && pendingApp.packageName != null
        && FsAccessibilityService.isPackageInWindows(pendingApp.packageName)) {
      scheduleCheck();
      return true;
    }
    // While the split-screen divider is shown, a time-limited pending app is closed. This runs
    // before the policy checks, so it happens even when the new top app is allowed always.
    if (pendingApp != null && pendingApp.task != null && todayEnabled != 0 &&
        (topPolicy == SettingsStore.AppPolicy.AllowWithTimeLimits ||
         pendingPolicy == SettingsStore.AppPolicy.AllowWithTimeLimits) &&
        FsAccessibilityService.isSystemWindowShown()) {
      FsAccessibilityService.performBack();
      Toast.makeText(context, context.getString(2131755552), Toast.LENGTH_LONG).show();
      scheduleCheck();
      return true;
    }
    // Switching to another package ends the pending session: its usage is stored and the pending
    // app is cleared.
    if (pendingApp != null && !topPackage.equals(pendingApp.packageName)) {
      int usage = recordUsage(pendingApp.packageName, ServerTimeClock.getCalendar(context));
      Object[] logArgs = { pendingApp.packageName, usage };
      pendingApp = null;
    }
    // Precedence is: allow-always, then block-always, then allowed outright when time limits are
    // off.
    if (topPolicy == SettingsStore.AppPolicy.AllowAlways) {
      Object[] logArgs = { topPackage };
      return true;
    }
    if (topPolicy == SettingsStore.AppPolicy.BlockAlways) {
      Object[] logArgs = { topPackage };
      return false;
    }
    if (!rules.isTimeLimitsEnabled()) {
      Object[] logArgs = { topPackage };
      return true;
    }
    // On a day without a schedule and outside curfew, a signed-in user is allowed without any
    // timing. Otherwise the flow falls through to the curfew check.
    if (todayEnabled == 0 && !inCurfew) {
      boolean signedIn = ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
      if (signedIn) {
        return true;
      }
    }
    if (todayEnabled != 0) {
      int usage = recordUsage(topPackage, now);
      DaySchedule schedule = rules.getDaySchedule(now.get(Calendar.DAY_OF_WEEK));
      // Example: dailyLimit 3600000 plus adHocTime 1800000 gives 5400000. Sums above 86400000 are
      // capped at 86400000.
      int limit = Math.min(schedule.dailyLimit + schedule.adHocTime, 86400000);
      // The limit is compared with total usage from the rules store, not this app's figure. This
      // app's usage was stored just above.
      int totalUsage = rules.getTotalUsage();
      Object[] logArgs = { topPackage, usage, totalUsage, limit };
      if (totalUsage >= limit) {
        Object[] logArgs2 = { topPackage };
        pendingApp = null;
        if (!sessionActive) {
          sessionActive = true;
          ITrackingHelper helper = TrackingHelper.getInstance();
          Object[] trackArgs = new Object[1];
          ActivationState.getInstance();
          trackArgs[0] = false;
          helper.trackEvent(50, trackArgs);
        }
        return false;
      }
      sessionActive = false;
    }
    if (inCurfew) {
      Object[] logArgs2 = { topPackage };
      pendingApp = null;
      return false;
    }
    // The new pending app replaces any earlier one.
    pendingApp = new PendingApp();
    pendingApp.packageName = topPackage;
    pendingApp.task = task;
    pendingApp.notified = false;
    scheduleCheck();
    return true;
  }

  private void scheduleCheck() {
    boolean isAccessibilityOn = FsAccessibility.isServiceEnabled(context);
    if (isAccessibilityOn) {
      // The message code depends on whether the accessibility service is on when the check is
      // scheduled.
      handler.sendEmptyMessageDelayed(MSG_TASK, 10000L);
    } else {
      handler.sendEmptyMessageDelayed(MSG_TASK_MISSING, 10000L);
    }
  }

  /**
   * Usage resets to 0 when a new day has begun (resetUsageIfNewDay cleared the stored usage) or no
   * last-used date exists. Otherwise elapsed time is added only for a pending session not marked
   * notified. A notified session adds nothing once and has its flag cleared. Example: stored 60000, last used 30 s ago, gives 90000. The int cast
   * wraps past Integer.MAX_VALUE.
   */
  private int recordUsage(String packageName, Calendar now) {
    int existingUsage = rules.getAppUsage(packageName);
    Date lastUsed = rules.getDateOf(packageName);
    // resetUsageIfNewDay runs on every call, before lastUsed is tested.
    boolean shouldAccumulate = !rules.resetUsageIfNewDay() && lastUsed != null;
    if (!shouldAccumulate) {
      existingUsage = 0;
    }
    int addition = 0;
    // addition is a 0/1 switch, not an amount.
    if (shouldAccumulate && pendingApp != null) {
      if (pendingApp.notified == false) {
        addition = 1;
      } else {
        pendingApp.notified = false;
        addition = 0;
      }
    }
    if (addition != 0 && lastUsed != null) {
      long timeDiff = now.getTimeInMillis() - lastUsed.getTime();
      existingUsage = (int) (existingUsage + timeDiff);
    }
    // The last-used time becomes now on each call, so the next call measures only the time since
    // this one.
    rules.setLastUsed(packageName, now.getTime());
    rules.setUsage(packageName, existingUsage);
    Object[] logArgs = { packageName, existingUsage };
    return existingUsage;
  }

  @Override
  public final boolean handleMessage(Message msg) {
    if (msg.what == MSG_TASK) {
      // The pending app is kept, so it can be offered again later.
      if (callback != null && pendingApp != null && pendingApp.task != null) {
        callback.onTask(pendingApp.task);
      }
      return true;
    }
    // Without accessibility, the session is closed: usage is recorded and the pending app dropped.
    if (msg.what == MSG_TASK_MISSING && pendingApp != null) {
      Calendar now = ServerTimeClock.getCalendar(context);
      recordUsage(pendingApp.packageName, now);
      pendingApp = null;
    }
    return true;
  }

  final class PendingApp {
    String packageName;
    TaskInfo task;
    boolean notified;
  }
}
