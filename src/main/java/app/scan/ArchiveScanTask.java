/*
 * A scan task that starts with result code 0 and an UNKNOWN verdict. Cancelling it only marks its
 * state cancelled.
 */
package app.scan;

public final class ArchiveScanTask extends ScanTask {
    public SqlStatementRunner.Verdict scanStatus = SqlStatementRunner.Verdict.UNKNOWN;

    public ArchiveScanTask(long id) {
        super(id);
        resultCode = 0;
    }

    @Override
    public final void cancel() {
        this.state = TaskState.CANCELLED;
    }


    @Override
    public final int getJobType() {
        return 443313;
    }
}
