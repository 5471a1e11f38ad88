package app.scan;

import java.util.List;

// Base class for scan jobs that hand out the entries to scan
public abstract class ScanJob extends ScanTask
{
    public List<String> pendingNames;

    final boolean quickScan;

    private final String label;
    private long totalFiles;
    public int scannedCount = 0;
    public int errorCode = 0;
    public int infectionCount = 0;
    String path;
    List<ScanEntry> exclusions;

    /**
     * PackageEnumerationJob fills its name list here and returns true.
     */
    public abstract boolean loadPaths();

    public ScanJob(long id, String label, boolean stopOnError, boolean quickScan, List<ScanEntry> exclusionEntries)
    {
        super(id, stopOnError);
        this.label = label;
        this.path = null;
        this.quickScan = quickScan;
        this.exclusions = exclusionEntries;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * The number of files the job will scan, set by loadPaths and stored in the task row's
     * totalnumberoffiles column (c8). It is read and written under the job's lock, so the
     * enumerating thread and the dispatchers see the same value.
     */
    public final synchronized long getTotalFiles()
    {
        return totalFiles;
    }

    public final synchronized void setTotalFiles(long totalFiles)
    {
        this.totalFiles = totalFiles;
    }

    public abstract ScanItem nextEntry();

    /**
     * isApk marks entries that are installed package files.
     */
    public static final class ScanItem
    {
        String path = null;
        boolean isApk = false;
    }


}
