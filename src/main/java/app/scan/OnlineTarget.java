/*
 * A target with a null file, typed as ONLINE_PRECOGNIZED.
 */
package app.scan;

public final class OnlineTarget extends ScanTarget {

    @Override
    public final FileType getFileType() {
        return FileType.ONLINE_PRECOGNIZED;
    }


    protected OnlineTarget() {
        super(null);
    }
}
