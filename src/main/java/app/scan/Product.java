/*
 * Holds Worker, the base of a single-threaded task queue. Submitters add ScanTasks from any
 * thread, and the worker's own thread polls them and runs the subclass's three callbacks per task.
 * The lock on the Worker instance guards the current task, the idle flag and the stop flag, and
 * cancelScan, stopScan and shutdown reach the running task through it. The constructor only
 * creates the thread, so thread.start() must be called before queued tasks run.
 */
package app.scan;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holder of the worker base that ScanService's queues run on.
 */
public final class Product {

    private Product() {
    }

    /**
     * A queue of tasks worked off one at a time on the worker's own thread. For each task the
     * foreground notification is held, then onJobStarted, processJob and onJobFinished run in that
     * order. Cancelling a task calls its cancel(), which marks it cancelled, and then reset(), which
     * aborts whatever the subclass is waiting on.
     */
    public abstract static class Worker implements Runnable {
        final ScanNotifier notifier;
        final ScanLogger database;
        public final Thread thread;
        /**
         * The queue is thread-safe by itself, so submit adds to it without the lock, while
         * cancelScan and stopScan change it under the lock.
         */
        final LinkedBlockingQueue<ScanTask> tasks = new LinkedBlockingQueue<>();
        /**
         * Starts true, is cleared by submit, and is set again by the worker thread once the queue
         * is empty.
         */
        boolean idle = true;
        /**
         * The task in progress, or null. It is read by cancelScan and stopScan under the lock.
         */
        private ScanTask current;
        private boolean stopped;

        protected Worker(ScanNotifier notifier, String name, ScanLogger database) {
            this.notifier = notifier;
            this.database = database;
            this.thread = new Thread(this, name);
        }

        public abstract void onJobStarted(ScanTask task);

        public abstract void processJob(ScanTask task);

        public abstract void onJobFinished(ScanTask task);

        /**
         * Aborts the work in progress; called with the worker's lock held.
         */
        public abstract void reset();

        @Override
        public final void run() {
            while (!isCancelled()) {
                ScanTask task;
                try {
                    // The 500 ms timeout lets the loop recheck isCancelled at least twice a second
                    // even while no task arrives.
                    task = tasks.poll(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // An interrupt ends the worker thread without setting stopped.
                    return;
                }
                if (task == null) {
                    // A submitter clears idle after queueing, so an empty queue sets it again.
                    synchronized (this) {
                        if (tasks.isEmpty()) {
                            idle = true;
                        }
                    }
                    continue;
                }
                synchronized (this) {
                    // Published under the lock so that a cancel running on another thread sees the
                    // task it must abort.
                    current = task;
                }
                // The notification is shown before onJobStarted. The matching releaseTask is in
                // finally, so it also runs when a callback throws.
                notifier.showNotification();
                try {
                    onJobStarted(task);
                    processJob(task);
                    onJobFinished(task);
                } finally {
                    // Clears current before idle can be set again, so isIdle never reports true
                    // while a task is still marked as running.
                    notifier.releaseTask();
                    synchronized (this) {
                        current = null;
                        if (tasks.isEmpty()) {
                            idle = true;
                        }
                    }
                }
            }
        }

        final void submit(ScanTask task) {
            // The task is queued before idle is cleared. Because isIdle also requires an empty
            // queue, it already reads false in between.
            tasks.add(task);
            synchronized (this) {
                idle = false;
            }
        }

        public final synchronized boolean isIdle() {
            // Both checks are needed: idle alone can still be true just after a task was added,
            // and an empty queue alone is also true while the last task runs.
            return idle && tasks.isEmpty();
        }

        public final int pendingCount() {
            return tasks.size();
        }

        /**
         * True once shutdown() was called; the task in progress then stops at its next check.
         */
        protected final synchronized boolean isCancelled() {
            return stopped;
        }

        /**
         * Cancels the task whose id is given: a queued one is dropped, the running one
         * is marked cancelled and its work aborted.
         */
        public final synchronized void cancelScan(long id) {
            // Removes every queued task with this id, not only the first one.
            Iterator<ScanTask> it = tasks.iterator();
            while (it.hasNext()) {
                if (it.next().jobId == id) {
                    it.remove();
                }
            }
            if (current != null && current.jobId == id) {
                current.cancel();
                // reset runs while the lock is held, so current cannot change until the running
                // work has been aborted.
                reset();
            }
        }

        /**
         * Drops every queued task and cancels the running one.
         */
        public final synchronized void stopScan() {
            tasks.clear();
            if (current != null) {
                current.cancel();
                reset();
            }
        }

        /**
         * Stops the worker for good: the queue is dropped, the running task cancelled and the
         * thread ends.
         */
        public void shutdown() {
            // stopped is set before the queue is cleared, so the loop in run ends at its next
            // isCancelled check instead of polling again.
            synchronized (this) {
                stopped = true;
            }
            stopScan();
        }
    }
}
