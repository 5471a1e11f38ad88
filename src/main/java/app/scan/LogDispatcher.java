/*
 * Hands log lines to the system log through a single-thread executor, so the caller only enqueues
 * a task and returns. Each LogLineTask carries its own elapsed time and text. The one worker
 * thread runs tasks one after another, so lines reach the log in the order they were enqueued.
 */
package app.scan;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Passes the file logger's lines on to the system log, one at a time on a thread of its own, so
 * the writer never waits for it.
 */
final class LogDispatcher {
    final TaskQueue taskQueue = new TaskQueue();

    static final class TaskQueue {
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        void enqueue(Runnable task) {
            executor.execute(task);
        }
    }

    /**
     * One line, stamped with the milliseconds since logging started.
     */
    static final class LogLineTask implements Runnable {
        private final LogDispatcher dispatcher;
        private final long elapsed;
        private final String line;

        LogLineTask(LogDispatcher dispatcher, long elapsed, String line) {
            this.dispatcher = dispatcher;
            this.elapsed = elapsed;
            this.line = line;
        }

        @Override
        public void run() {
            // Example: elapsed 250 and line "scan start" give "+250ms scan start" under this tag.
            Log.i("Upstream.LogDispatcher", "+" + elapsed + "ms " + line);
        }
    }
}
