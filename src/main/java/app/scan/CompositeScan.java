package app.scan;

import java.util.List;

/**
 * Runs a package enumeration followed by an external storage scan and sums their file counts.
 */
public class CompositeScan extends ScanJob {
    final PackageEnumerationJob fileScan;
    private final ExternalStorageScan archiveScan;

    /**
     * Both children get the negated id of this scan.
     */
    public CompositeScan(long id, boolean stopOnError, List<ScanEntry> state) {
        this(id, stopOnError,
                new PackageEnumerationJob(-id, false), new ExternalStorageScan(-id, stopOnError, state), state);
    }

    @Override
    public final void cancel() {
        // Cancels the package enumeration, then the storage scan.
        fileScan.cancel();
        archiveScan.cancel();
        state = TaskState.CANCELLED;
    }

    @Override
    public final ScanItem nextEntry() {
        // Storage entries are served only after the package enumeration runs out.
        ScanItem entry = fileScan.nextEntry();
        if (entry == null) {
            entry = archiveScan.nextEntry();
        }
        return entry;
    }

    @Override
    public final boolean loadPaths() {
        boolean result = fileScan.loadPaths();
        // Short-circuits: storage paths are not loaded if package loading fails. The total is still
        // set to the sum of both.
        result = result && archiveScan.loadPaths();
        setTotalFiles(fileScan.getTotalFiles() + archiveScan.getTotalFiles());
        return result;
    }

    protected CompositeScan(long id, boolean stopOnError, PackageEnumerationJob fileScan, ExternalStorageScan archiveScan, List<ScanEntry> state) {
        super(id, null, stopOnError, false, state);
        this.fileScan = fileScan;
        this.archiveScan = archiveScan;
    }

    /**
     * The byte argument only selects the other constructor. The storage scan gets no state, and
     * the enumeration job gets true.
     */
    public CompositeScan(long id, boolean stopOnError, List<ScanEntry> state, byte dummyArgument) {
        this(id, stopOnError,
                new PackageEnumerationJob(-id, true), new ExternalStorageScan(-id, stopOnError, null), state, (byte) 0);
    }

    private CompositeScan(long id, boolean stopOnError, PackageEnumerationJob fileScan, ExternalStorageScan archiveScan, List<ScanEntry> state, byte dummyArgument) {
        super(id, null, stopOnError, true, state);
        this.fileScan = fileScan;
        this.archiveScan = archiveScan;
    }

    @Override
    public int getJobType() {
        return 5;
    }
}
