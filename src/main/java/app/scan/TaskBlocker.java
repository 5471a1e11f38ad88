package app.scan;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.common.PackageUtility;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.Iterator;

/**
 * Decides for each foreground task whether it may run. It combines three allow lists, the app's
 * own package, the Settings app and the screen-off timer state.
 */
public final class TaskBlocker extends BaseTaskInterceptor {
    final ScreenOffTimer lockController;
    TaskInfo currentTask = null;
    private final ActivityWhitelist allowLists;
    private String lastInputPackage;
    private TaskInfo pendingTask = null;
    boolean settingsPending;

    public TaskBlocker(Context context) {
        super(context);
        lockController = ScreenOffTimer.getInstance(context);
        allowLists = new ActivityWhitelist();
        settingsPending = false;
    }

    /**
     * The Huawei power-save case and the screen-pin case return true at once and skip the
     * base-class check. The guest-mode and time-zone cases only record an event, then fall through
     * to it.
     */
    @Override
    public final boolean shouldAllow(TaskInfo taskInfo) {
        if (taskInfo.huaweiUltraBatteryExploiter) {
            FsAccessibilityService.clickViewById("com.huawei.android.launcher:id/power_save_mode_leave_edit_state");
            TrackingHelper.getInstance().trackEvent(72);
            return true;
        }
        if (taskInfo.guestModeExploiter) {
            Intent closeIntent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            context.sendBroadcast(closeIntent);
            TrackingHelper.getInstance().trackEvent(79);
        }
        else if (taskInfo.timeZoneExploiter) {
            TrackingHelper.getInstance().trackEvent(81);
        }
        else if (taskInfo.screenPinExploiter) {
            TrackingHelper.getInstance().trackEvent(86);
            // SecureBrowserEnforcer reads this flag and then starts its browser through a
            // PendingIntent instead of a direct start.
            taskInfo.usedHomeButton = true;
            FsAccessibilityService.performHome();
            return true;
        }
        return super.shouldAllow(taskInfo);
    }

    /**
     * A RemoteException from the listener is ignored, so currentTask is still updated. The lock on
     * this is shared with returnToHome.
     */
    @Override
    public final void onTaskChanged(ActivityInterceptionListener listener, TaskInfo taskInfo) {
        try {
            listener.onTaskStarted(taskInfo);
        }
        catch (RemoteException e) {}
        synchronized (this) {
            currentTask = taskInfo;
        }
    }

    /**
     * Returns false only when all of these hold: the component is matched, the task is not the own
     * package, PackageUtility is idle, the task does not repeat the pending task's top activity,
     * and the screen-off timer is inactive.
     */
    @Override
    protected final boolean isWhitelisted(TaskInfo taskInfo) {

        String packageName = taskInfo.baseActivity.getPackageName();
        ActivityWhitelist lists = allowLists;
        ComponentName component = taskInfo.topActivity;
        boolean allow = false;
        if (!FsAccessibility.isServiceEnabled(context)) {
            // Without accessibility only the package of the top activity can be matched
            Iterator<String> iterator = ActivityWhitelist.defaultWhitelist.iterator();
            while (iterator.hasNext()) {
                // A prefix match on the package name. With package "a.b", the entry "a.b/.Main"
                // matches, and so does any entry starting with "a.b/", but not "a.bc/.X".
                if (iterator.next().startsWith(component.getPackageName() + "/")) {
                    allow = true;
                    break;
                }
            }
            if (!allow) {
                iterator = lists.whitelist.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().startsWith(component.getPackageName() + "/")) {
                        allow = true;
                        break;
                    }
                }
                if (!allow) {
                    iterator = ActivityWhitelist.componentStates.keySet().iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().startsWith(component.getPackageName() + "/")) {
                            allow = true;
                            break;
                        }
                    }
                }
            }
        } else {
            // With accessibility, the exact "package/.Class" short form is compared. An entry in
            // lists.whitelist excludes the component even when the default list or componentStates
            // include it.
            final String cmp = component.flattenToShortString();
            allow = !lists.whitelist.contains(cmp) && (ActivityWhitelist.defaultWhitelist.contains(cmp) || ActivityWhitelist.isStateEnabled(cmp));
        }

        boolean isOwnPackage = context.getPackageName().equals(packageName);
        boolean isSettings;
        // A task counts as Settings when its base package is Settings or its top activity is
        // SETTINGS_COMPONENT.
        if ("com.android.settings".equals(packageName) || FsAccessibilityService.SETTINGS_COMPONENT.equals(taskInfo.topActivity)) {
            isSettings = true;
        } else {
            isSettings = false;
        }

        boolean pwCentralActive = lockController.isTimerActive();

        Object[] values = {packageName, taskInfo.topActivity.flattenToShortString(), allow, isOwnPackage, isSettings, pwCentralActive};


        if (!allow) {
            if (!isOwnPackage && !isSettings) {
                boolean resetTimer = true;
                // A package already recorded as the last input method keeps the timer running
                // without asking the package manager again.
                if (!packageName.equals(lastInputPackage)) {

                    PackageManager packageManager = context.getPackageManager();

                    Intent homeIntent = new Intent("android.intent.action.MAIN");
                    homeIntent.addCategory("android.intent.category.HOME");
                    ResolveInfo currentHome = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);

                    String packName = currentHome.activityInfo.packageName;

                    // Input methods keep the timer running; the launcher does not
                    if (packName == null || !packageName.equals(packName)) {
                        Intent inputIntent = new Intent("android.view.InputMethod");
                        Iterator<ResolveInfo> iterator = context.getPackageManager().
                                queryIntentServices(inputIntent, 0).iterator();
                        boolean isInputMethod = false;
                        while (true) {
                            if (!iterator.hasNext()) {
                                break;
                            }
                            if (iterator.next().serviceInfo.packageName.equals(packageName)) {
                                isInputMethod = true;
                                break;
                            }
                        }
                        String inputPackage = isInputMethod ? packageName : null;
                        // Only an input method is remembered. Any other package clears the record,
                        // so the next input method is looked up again.
                        lastInputPackage = inputPackage;
                        Object[] values2 = {packageName, isInputMethod};
                        if (!isInputMethod) {
                            resetTimer = true;
                        } else {
                            resetTimer = false;
                        }
                    } else {
                        resetTimer = true;
                    }
                } else {
                    resetTimer = false;
                }

                (new Object[1])[0] = resetTimer;
                // The timer is cancelled for every unmatched app except an input method. That
                // includes the launcher.
                if (resetTimer) {
                    lockController.cancelTimer();
                }
            }
            return true;
        }

        // Seeing the own package drops any remembered pending task.
        if (isOwnPackage) {
            pendingTask = null;
            return true;
        } else if (PackageUtility.isBusy()) {
            // While busy without accessibility, the task is remembered. Its next appearance with
            // the same top activity is then let through once.
            if (!FsAccessibility.isServiceEnabled(this.context)) {
                this.pendingTask = taskInfo;
            }
            return true;
        } else {
            if (pendingTask != null && pendingTask.topActivity.equals(taskInfo.topActivity)) {
                this.pendingTask = null;
                return true;
            }
            // While the screen-off timer runs, every matched app is let through.
            if (pwCentralActive) {
                return true;
            }
            (new Object[1])[0] = settingsPending;
            // A pending Settings request reopens Settings as a new task once. The flag is
            // consumed, so only one reopen happens.
            if (isSettings) {
                if (!settingsPending) {
                    ActivationState.getInstance();
                }
                else {
                    settingsPending = false;
                    Intent intent2 = new Intent("android.settings.SETTINGS");
                    intent2.addFlags(343949312);
                    context.startActivity(intent2);
                }
            }
            return false;
        }
    }

    /**
     * Moves the user away from currentTask. If top and base activity differ and an intent exists,
     * the task is relaunched (Settings tasks get a Settings screen instead). Otherwise, or when
     * relaunch throws, the launcher is started. currentTask is then cleared. With no currentTask,
     * only the timer is cancelled.
     */
    public final void returnToHome() {
        boolean goHome = false;
        synchronized (this) {
            if (currentTask != null) {
                // Equal top and base means the task is at its root activity, so relaunching it
                // would not leave it.
                if (currentTask.topActivity.flattenToShortString().equals(currentTask.baseActivity.flattenToShortString()) || currentTask.intent == null) {
                    goHome = true;
                } else {
                    try {
                        Intent intent;
                        if (currentTask.baseActivity.getPackageName().equals("com.android.settings")) {
                            if (currentTask.topActivity != null && currentTask.topActivity.getClassName().equals(".applications.InstalledAppDetails")) {
                                intent = new Intent("android.settings.APPLICATION_SETTINGS");
                            } else {
                                intent = new Intent("android.settings.SETTINGS");
                            }
                            intent.addFlags(335560704);
                        } else {
                            intent = currentTask.intent;
                            // This changes flag bits on the intent object held by currentTask
                            // itself, not on a copy.
                            intent.setFlags(intent.getFlags() & ~0x20000 & ~0x400000 | 0x14200000);
                        }
                        context.startActivity(intent);
                        // The pause runs while holding the lock, so onTaskChanged waits for it.
                        Thread.sleep(100);
                    } catch (Exception e) {
                        ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(currentTask.baseActivity.getPackageName());
                        goHome = true;
                    }
                }
                currentTask = null;
            } else {
                lockController.cancelTimer();
            }
            if (goHome) {
                try {
                    Intent intent;
                    intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.HOME");
                    intent.addFlags(346030080);
                    context.startActivity(intent);
                } catch (SecurityException emergencyException) {
                    FsAccessibilityService.performHome();
                } catch (ActivityNotFoundException activityHomeException) {
                    FsAccessibilityService.performHome();
                }
            }
        }
    }

    /**
     * Rebuilds all three lists from scratch. defaultWhitelist and componentStates are static, so
     * clearing them affects every ActivityWhitelist. Bit 1 takes precedence: mode 3 acts like mode
     * 1. A mode with neither bit leaves all lists empty. Bit 1 also allows the lock confirmation
     * and lock-choice screens.
     */
    public final void loadAllowLists(int mode) {
        ActivityWhitelist lists = this.allowLists;
        ActivityWhitelist.defaultWhitelist.clear();
        ActivityWhitelist.componentStates.clear();
        lists.whitelist.clear();
        if ((mode & 1) != 0) {
            ActivityWhitelist.addDefaultWhitelist(ActivityWhitelist.defaultWhitelist);
            ActivityWhitelist.addCompliantComponent(ActivityWhitelist.componentStates, context);
            ActivityWhitelist.collectUninstallers(lists.whitelist);
            ActivityWhitelist.defaultWhitelist.add("com.android.settings/.ConfirmLockPassword");
            ActivityWhitelist.defaultWhitelist.add("com.android.settings/.ConfirmLockPattern");
            ActivityWhitelist.defaultWhitelist.add("com.android.settings/.ChooseLockGeneric");
        }
        else if ((mode & 2) != 0) {
            ActivityWhitelist.addDefaultWhitelist(ActivityWhitelist.defaultWhitelist);
            ActivityWhitelist.addCompliantComponent(ActivityWhitelist.componentStates, context);
            ActivityWhitelist.collectUninstallers(lists.whitelist);
        }
    }
}
