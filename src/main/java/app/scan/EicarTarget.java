package app.scan;

import java.io.File;

/**
 * Target for the EICAR test file.
 */
public final class EicarTarget extends ScanTarget {

    /**
     * Made by ScanTally.createTarget when a readable archive is the known sample.
     */
    protected EicarTarget(File file) {
        super(file);
    }

    @Override
    public final FileType getFileType() {
        return FileType.EICAR;
    }
}
