/*
 * Loads package entries through the parent job, then puts packageNames in a random order with a
 * fresh Random. The parent's result is returned unchanged.
 */
package app.scan;

import java.util.Collections;
import java.util.Random;

/**
 * Package enumeration that shuffles the loaded entries.
 */
public final class ShuffledScan extends PackageEnumerationJob {

    protected ShuffledScan(long id) {
        super(id, true);
    }

    @Override
    public final boolean loadPaths() {
        boolean result = super.loadPaths();

        Collections.shuffle(packageNames, new Random());
        return result;
    }

    @Override
    public final int getJobType() {
        return 6;
    }
}
