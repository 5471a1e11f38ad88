package app.scan;

public final class TimedScan extends ScanTask {
    final long infectionId;
    final boolean ignored;
    /**
     * RemovalHandler sets the ignored flag of the infection row with this id to ignored.
     */
    public TimedScan(long id, long infectionId, boolean ignored) {
        super(id);
        this.infectionId = infectionId;
        this.ignored = ignored;
    }

    @Override
    public final void cancel() {
    }

    @Override
    public final int getJobType() {
        return 553311;
    }
}
