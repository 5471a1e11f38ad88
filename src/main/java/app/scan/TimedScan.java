package app.scan;

public final class TimedScan extends ScanTask {
    final long offset;
    final boolean recursive;
    /**
     * The timestamp is stored as offset and clicked as recursive.
     */
    public TimedScan(long id, long timestamp, boolean clicked) {
        super(id);
        this.offset = timestamp;
        this.recursive = clicked;
    }

    @Override
    public final void cancel() {
    }

    @Override
    public final int getJobType() {
        return 553311;
    }
}
