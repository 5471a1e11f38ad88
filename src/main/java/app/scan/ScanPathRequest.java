/*
 * Task asking RemovalHandler to drop the database entry for one path or package once it is gone;
 * its job type 443311 routes it there, and cancel does nothing.
 */
package app.scan;

public final class ScanPathRequest extends ScanTask
{
    final boolean isPackage;
    final boolean quarantine;
    final String path;

    public ScanPathRequest(long id, String path, boolean isPackage, boolean quarantine)
    {
        super(id);
        this.path = path;
        this.quarantine = quarantine;
        this.isPackage = isPackage;
    }

    @Override
    public final void cancel()
    {
    }

    @Override
    public final int getJobType()
    {
        return 443311;
    }
}
