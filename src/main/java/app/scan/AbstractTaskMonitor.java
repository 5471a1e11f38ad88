/*
 * Base for task watchers whose verdict comes from one rule check. shouldAllow asks the subclass's
 * shouldAllowTask, answers false when the task may run, and otherwise presses Home and answers
 * true. onTaskChanged reports every change to the listener as a stop, and getForegroundTask
 * supplies no task.
 */
package app.scan;

import android.content.Context;
import android.os.RemoteException;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.ms.accessibility.FsAccessibilityService;

/**
 * Base TaskWatcher for monitors that decide from the rules whether a task may run; subclasses
 * supply only that decision. A task that may not run is sent home and reported as stopped.
 */
public abstract class AbstractTaskMonitor implements TaskWatcher {

    protected final Context context;

    public AbstractTaskMonitor(Context context) {
        this.context = context;
    }

    protected abstract boolean shouldAllowTask(TaskInfo task);

    /**
     * Like the other watchers, true means the task was intercepted.
     */
    @Override
    public boolean shouldAllow(TaskInfo task) {
        if (shouldAllowTask(task)) {
            return false;
        }
        // Home is pressed before returning, so the blocked task leaves the foreground whatever the
        // caller does with the result.
        FsAccessibilityService.performHome();
        return true;
    }

    @Override
    public void onTaskChanged(ActivityInterceptionListener listener, TaskInfo task) {
        try {
            // Called for every task change, not only for blocked tasks.
            listener.onTaskStopped(task);
        } catch (RemoteException e) {
        }
    }

    @Override
    public TaskInfo getForegroundTask(boolean allow) {
        return null;
    }
}
