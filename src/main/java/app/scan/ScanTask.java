/*
 * Holds the state every queued job shares: its id, progress counters, lifecycle state, result code
 * and retry timeouts, while subclasses supply the job type and cancellation. ScanWorker reads
 * getJobType to pick triggers and follow-up work, and writes resultCode and state while the job
 * runs.
 */
package app.scan;

/**
 * Base class for tasks.
 */
public abstract class ScanTask
{
    /**
     * 0 means no code was stored; ScanWorker sets a nonzero code when a job stops early.
     */
    public int resultCode;

    RetryTimeouts retryTimeouts;

    /** The job id: the task's row in the task table, and the id in every listener call. */
    public final long jobId;

    public long bytesDone = 0;
    public long bytesTotal = 0;

    public TaskState state;

    /** Whether a plain scan ERROR ends the job (the task row's stop_on_error column, c4). */
    boolean stopOnError;

    public abstract void cancel();

    abstract public int getJobType();

    public enum TaskState
    {
        NOT_STARTED, IN_PROGRESS, CANCELLED, COMPLETED
    }

    public ScanTask(long jobId)
    {
        this.jobId = jobId;
        // A new task starts NOT_STARTED with result code 0 and its own RetryTimeouts.
        this.state = TaskState.NOT_STARTED;
        this.resultCode = 0;
        this.retryTimeouts = new RetryTimeouts();
        this.stopOnError = false;
    }

    public ScanTask(long jobId, boolean stopOnError)
    {
        this(jobId);
        // Runs after full initialization, so only stopOnError differs from the other constructor.
        this.stopOnError = stopOnError;
    }
}
