/*
 * Composite scan that adds nothing to CompositeScan except a job type of 7 and a variant byte of
 * 0.
 */
package app.scan;

import java.util.List;

/**
 * Composite scan of type 7.
 */
public final class DefaultScan extends CompositeScan {

    public DefaultScan(final long scanId, boolean stopOnError,
            List<ScanEntry> list) {
        super(scanId, stopOnError, list, (byte) 0);
    }

    @Override
    public final int getJobType() {
        return 7;
    }
}
