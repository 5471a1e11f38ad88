package app.scan;

import java.io.File;
import java.util.List;

public final class FileWalkScan extends ScanJob {
    private final String rootPath;
    private final FileScanner walker;

    public FileWalkScan(long id, String path, boolean stopOnError, boolean quickScan, List<ScanEntry> state) {
        super(id, path, stopOnError, quickScan, state);
        this.rootPath = path;
        walker = new FileScanner();
    }

    @Override
    public final void cancel() {
        walker.cancelled = true;
        state = TaskState.CANCELLED;
    }


    @Override
    public final ScanItem nextEntry() {
        FileScanner w = walker;
        File entry;
        // Skips entries that are not readable files until the walker runs out or is cancelled.
        do {
            entry = w.nextFile(w.pending);
            if (entry == null) {
                break;
            }
            if (FileScanner.isReadableFile(entry)) {
                break;
            }
        } while (!w.cancelled);

        if (entry != null) {
            ScanItem result = new ScanItem();
            result.path = entry.getAbsolutePath();
            return result;
        }
        return null;
    }

    @Override
    public final boolean loadPaths() {
        FileScanner filter = walker;
        String dir = rootPath;

        // Clears cancellation so that an earlier cancel() does not stop a new walk.
        filter.cancelled = false;
        File folder = new File(dir);
        boolean result = filter.start(folder);
        // A failed start sets resultCode to 101 and reports failure.
        if (!result) {
            resultCode = 101;
            return false;
        }
        filter.countFiles();
        // The total is the file count from countFiles, cast to int.
        setTotalFiles((int) filter.matchCount);
        return true;
    }

    @Override
    public final int getJobType() {
        return 2;
    }
}
