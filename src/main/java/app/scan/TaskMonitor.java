package app.scan;

import com.telteno.activitymonitor.TaskInfo;

/**
 * Reports tasks to registered callbacks and tells whether monitoring runs or is paused.
 */
public interface TaskMonitor {
    interface Callback {
        void onTask(TaskInfo brokenTask);
    }

    boolean addCallback(Callback callback);

    boolean isPaused();

    boolean isRunning();
}
