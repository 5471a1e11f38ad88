package app.scan;

/**
 * Base class for tasks.
 */
public abstract class ScanTask
{
    public int retries;

    RetryTimeouts progress;

    /** Task timeout. */
    public final long timeout;

    public long bytesDone = 0;
    public long bytesTotal = 0;

    public TaskState state;

    boolean paused;

    public abstract void run();

    abstract public int execute();

    public enum TaskState
    {
        NOT_STARTED, IN_PROGRESS, CANCELLED, COMPLETED
    }

    public ScanTask(long taskTimeout)
    {
        this.timeout = taskTimeout;
        // A new task starts NOT_STARTED with zero retries and its own RetryTimeouts.
        this.state = TaskState.NOT_STARTED;
        this.retries = 0;
        this.progress = new RetryTimeouts();
        this.paused = false;
    }

    public ScanTask(long taskTimeout, boolean isPaused)
    {
        this(taskTimeout);
        // Runs after full initialization, so only paused differs from the other constructor.
        this.paused = isPaused;
    }
}
