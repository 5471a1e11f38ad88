package app.scan;

import com.telteno.activitymonitor.TaskInfo;

/**
 * Reports tasks to a registered callback: addCallback attaches it, removeCallback detaches it.
 */
public interface TaskMonitor {
    interface Callback {
        void onTask(TaskInfo brokenTask);
    }

    boolean addCallback(Callback callback);

    boolean isMonitoring();

    boolean removeCallback();
}
