/*
 * Scans the files on external storage volumes. loadPaths gathers candidate volumes from
 * /etc/vold.fstab, /proc/mounts, the primary external storage directory and
 * ExternalVolume.getExternalVolumes, then removes duplicate, nested and emulated ones and starts
 * one FileScanner per volume whose directory lists. nextEntry then reads the scanners in list
 * order, returning one readable file path per call and null once every scanner is exhausted or the
 * job is cancelled. loadPaths has to run before nextEntry, because currentIndex only becomes 0
 * there.
 */
package app.scan;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Scan for files stored in external storage.
 */
public final class ExternalStorageScan extends ScanJob {

    /**
     * Index into searchers of the scanner being read; -1 until loadPaths sets it to 0, and equal
     * to searchers.size() once every scanner is exhausted.
     */
    private int currentIndex = -1;

    /**
     * Set by cancel and checked by the loops in nextEntry and loadPaths so that they stop early.
     */
    private boolean cancelled = false;

    private final List<FileScanner> searchers = new ArrayList<FileScanner>();

    public ExternalStorageScan(final long scanId, boolean stopOnError, List<ScanEntry> list) {
        // Passes false as the fourth super argument; the other constructor passes true.
        super(scanId, null, stopOnError, false, list);
    }

    @Override
    public final ScanItem nextEntry() {
        if (currentIndex < searchers.size() && !cancelled) {
            File next = null;
            // When the current scanner returns null, the next one is tried, e.g. with two scanners
            // an exhausted first one moves currentIndex from 0 to 1 and the file comes from the
            // second.
            while (next == null && currentIndex < searchers.size() && !cancelled) {
                FileScanner fs = searchers.get(currentIndex);
                // Files that fail isReadableFile are skipped, until a readable file is found, the
                // scanner has no more files or it is cancelled.
                do {
                    next = fs.nextFile(fs.pending);
                } while (next != null && !FileScanner.isReadableFile(next) && !fs.cancelled);

                if (next == null) {
                    currentIndex++;
                }
            }

            // cancelled is checked again because cancel can be called while the loop above runs.
            if (next != null && !cancelled) {
                next.getAbsolutePath();
                ScanItem entry = new ScanItem();
                entry.path = next.getAbsolutePath();
                return entry;
            }
        }
        return null;
    }

    @Override
    public final int getJobType() {
        return 4;
    }

    /**
     * Marks the task CANCELLED and flags every scanner so their loops stop.
     */
    @Override
    public final void cancel() {
        state = ScanTask.TaskState.CANCELLED;
        cancelled = true;
        for (final FileScanner task : searchers) {
            task.cancelled = true;
        }
    }

    @Override
    public final boolean loadPaths() {

        final ArrayList<ExternalVolume> volumes = new ArrayList<ExternalVolume>();

        // Add volumes from vold.fstab
        File vold_fstab = new File("/etc/vold.fstab");
        if (vold_fstab.exists() && vold_fstab.canRead()) {
            volumes.addAll(ExternalVolume.readVoldFstab());
        }

        // Add volumes from /proc/mounts
        File proc_mounts = new File("/proc/mounts");
        if (proc_mounts.exists() && proc_mounts.canRead()) {
            volumes.addAll(ExternalVolume.getVolumesFromFile("/proc/mounts"));
        }

        String primaryVolumeState = Environment.MEDIA_UNMOUNTED;

        File mPrimaryStorage = new ExternalVolume(Environment.getExternalStorageDirectory()).path;
        // The primary volume counts as mounted only when its directory can be listed.
        if (mPrimaryStorage != null && mPrimaryStorage.listFiles() != null) {
            primaryVolumeState = Environment.MEDIA_MOUNTED;
        }

        if (primaryVolumeState.equals(Environment.MEDIA_MOUNTED)) {

            volumes.add(new ExternalVolume(Environment.getExternalStorageDirectory()));
        }

        volumes.addAll(ExternalVolume.getExternalVolumes());
        for (ExternalVolume volume2 : volumes) {
            if (volume2.path != null) {
                volume2.path.toString();
            }
            String vs = Environment.MEDIA_MOUNTED;
            if (volume2.path == null || volume2.path.listFiles() == null) {
                vs = Environment.MEDIA_UNMOUNTED;
            }
        }
        // The sources can list the same volume more than once. The HashSet relies on
        // ExternalVolume equality, and nested, emulated and duplicate volumes are then removed.
        ArrayList<ExternalVolume> volumes2 = new ArrayList<ExternalVolume>(new HashSet<ExternalVolume>(volumes));
        ExternalVolume.removeNestedVolumes(volumes2);
        List<ExternalVolume> volumes3 = ExternalVolume.filterEmulated(volumes2);
        for (ExternalVolume volume2 : volumes3) {
            if (volume2.path != null) {
                volume2.path.toString();
            }
            String vs = Environment.MEDIA_MOUNTED;
            if (volume2.path == null || volume2.path.listFiles() == null) {
                vs = Environment.MEDIA_UNMOUNTED;
            }
        }

        volumes3 = ExternalVolume.withoutDuplicates(volumes3);
        // With no volumes, currentIndex is 0 and searchers is empty, so nextEntry returns null on
        // its first call.
        if (volumes3.size() == 0) {
            // No volumes found, nothing to scan
            currentIndex = 0;
            return true;
        }

        long entryCount = 0;

        boolean pathsLoaded = false;
        for (ExternalVolume vol : volumes3) {
            String st = Environment.MEDIA_MOUNTED;
            if (vol.path == null || vol.path.listFiles() == null) {
                st = Environment.MEDIA_UNMOUNTED;
            }

            // st holds one of the two constants, so the reference comparison matches exactly when
            // the listing succeeded.
            if ((Environment.MEDIA_MOUNTED == st) && vol.path != null) {
                // Check if the mounted directory is readable before proceeding
                // with the scan
                final FileScanner scanner = new FileScanner();
                // Only volumes whose scanner starts are added, and their file counts are summed
                // into the total.
                if (scanner.start(vol.path)) {
                    scanner.countFiles();
                    entryCount += scanner.fileCount;

                    searchers.add(scanner);
                    pathsLoaded = true;
                }
            }
            if (cancelled) {

                // Scanners added before cancellation stay in searchers.
                break;
            }
        }

        if (pathsLoaded) {
            // The summed count of every started scanner is cast to int for the total.
            this.setTotalFiles((int) entryCount);
            currentIndex = 0;
        }
        // False when no volume produced a started scanner; currentIndex then stays -1.
        return pathsLoaded;
    }

    public ExternalStorageScan(long scanId, boolean stopOnError,
            List<ScanEntry> list, byte variant) {
        super(scanId, null, stopOnError, true, list);
    }

}
