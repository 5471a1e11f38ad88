/*
 * Declares the store operations the scan engine needs: task rows, infection rows with their
 * dismiss and ignore flags, and per-package cache rows. In the job flow ScanWorker calls
 * insertTask before building a job, then listActiveIds and saveScanItem around submit, and
 * upsertCache and removeExpiredCache from its package refresh thread.
 */
package app.scan;

import android.database.Cursor;

import com.telteno.ufo.Infection;

import java.util.List;

/**
 * Where the scan workers record their jobs (t1), infections (t2) and package entries (t3).
 * ThreatStore is the implementation.
 */
public interface ScanLogger {

    int markPackageDismissed(String pkg);

    int markIdDismissed(String id);

    int setIgnored(long id, boolean ignored);

    boolean isIgnored(long id);

    Cursor queryActiveThreats(String pkg);

    Cursor queryUnresolved(List<String> validPackageNames);

    /**
     * ScanWorker treats a result of 0 or less as failure and queues no job.
     */
    long insertTask(int type, String name, boolean stopOnError, boolean exclusive);

    long recordInfection(Infection infection, long taskId);

    void upsertCache(String pathHash, String packageName, String appDir, long sourceDirSize, boolean obb, boolean calculating, boolean swScan, boolean removable);

    void saveScanItem(ScanTask task);

    void processTask(ScanJob task);

    void updateCacheState(String pkg, int state);

    List<String> listActiveIds();

    void removeExpiredCache(long maxAgeMs);

    int dismissPath(String path);
}
