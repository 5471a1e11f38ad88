package app.scan;

import android.content.Context;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.ms.accessibility.FsAccessibilityService;

/**
 * Base TaskWatcher that decides per task; subclasses supply only the whitelist check.
 */
public abstract class BaseTaskInterceptor implements TaskWatcher {

    protected final Context context;

    public BaseTaskInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public TaskInfo getForegroundTask(boolean allowed) {
        // No foreground task is tracked here, so this always returns null.
        return null;
    }

    protected abstract boolean isWhitelisted(TaskInfo taskInfo);

    @Override
    public boolean shouldAllow(TaskInfo taskInfo) {
        // Whitelisted tasks return false; every other path returns true.
        if (isWhitelisted(taskInfo)) {
            return false;
        }

        // Multi-window tasks get a back press instead of home.
        if (taskInfo.inMultiWindowMode) {
            taskInfo.baseActivity.getPackageName();
            FsAccessibilityService.performBack();
            return true;
        }

        // Home is pressed only when the top package holds the overlay permission; usedHomeButton
        // records that.
        if (ComponentHelper.hasPermission(context, taskInfo.topActivity.getPackageName(), "android.permission.SYSTEM_ALERT_WINDOW")) {
            taskInfo.baseActivity.getPackageName();
            taskInfo.usedHomeButton = true;

            FsAccessibilityService.performHome();
        }

        return true;
    }
}
