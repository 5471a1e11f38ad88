package app.scan;

import java.util.List;

/**
 * Task holding a list of paths and a recursive flag.
 */
public final class PathScan extends ScanTask {

    final boolean recursive;
    final List<String> paths;

    public PathScan(final long jobId, final boolean recursive, final List<String> paths1) {

        super(jobId);

        this.recursive = recursive;

        // The list is stored by reference, not copied.
        this.paths = paths1;
    }

    @Override
    public final int getJobType() {
        return 443312;
    }

    @Override
    public final void cancel() {
    }
}
