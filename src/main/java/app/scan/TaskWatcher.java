/*
 * Defines the contract for deciding whether a foreground task may run, reacting to task changes,
 * and supplying the foreground task.
 */
package app.scan;

import com.telteno.activitymonitor.TaskInfo;

public interface TaskWatcher {
  boolean shouldAllow(TaskInfo taskInfo);
  void onTaskChanged(ActivityInterceptionListener activityInterceptionListener, TaskInfo taskInfo);
  TaskInfo getForegroundTask(boolean allow);
}
