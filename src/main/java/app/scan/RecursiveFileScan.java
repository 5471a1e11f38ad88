/*
 * A composite scan whose package enumeration is built with true and whose storage scan uses the
 * four-argument constructor.
 */
package app.scan;

import java.util.List;

public final class RecursiveFileScan extends CompositeScan {

    public RecursiveFileScan(long id, boolean stopOnError, List<ScanEntry> state) {
        super(id, stopOnError,
                new PackageEnumerationJob(-id, true), new ExternalStorageScan(-id, stopOnError, state, (byte) 0), state);
    }

    @Override
    public final int getJobType() {
        return 8;
    }
}
