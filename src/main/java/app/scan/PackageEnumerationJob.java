/*
 * Scan job that turns the device's installed packages into APK scan items. The first call to
 * nextEntry or getPackageNames loads the names of packages that have a public source directory and
 * sets the job's total. nextEntry then walks that list with a cursor, looks each name up again and
 * hands out its publicSourceDir as an APK item. cancel sets a flag that stops loading, lookups and
 * further entries.
 */
package app.scan;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

// Job that hands out the APKs of all installed packages

public class PackageEnumerationJob extends ScanJob
{
    // package names from the PackageManager

    protected List<String> packageNames = null;

    /**
     * Cursor into packageNames; it only moves forward, and loadPaths sets it back to 0.
     */
    private int nextIndex = 0;
    private boolean cancelled = false;
    private final PackageManager packageManager;

    public PackageEnumerationJob(long id, boolean quickScan)
    {
        super(id, null, false, quickScan, null);
        this.packageManager = ScanService.appContext.getPackageManager();
    }

    @Override
    public final synchronized ScanItem nextEntry()
    {
        if (cancelled) return null;

        if (packageNames == null)
        {
            loadPaths();
        }

        if (packageNames.size() == 0)
        {
            return null;
        }

        ScanItem next = null;

        // Loops until one package yields a path, so names that vanished or lost their source
        // directory since loading are skipped within a single call.
        while ((next == null) && nextIndex < packageNames.size())
        {
            if (cancelled) return null;

            String packageName = packageNames.get(nextIndex);

            try
            {
                PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
                ApplicationInfo appInfo = pInfo.applicationInfo;
                String publicSourcePath = appInfo.publicSourceDir;

                if (publicSourcePath != null)
                {
                    next = new ScanItem();
                    next.path = publicSourcePath;
                    next.isApk = true;
                }
            } catch (PackageManager.NameNotFoundException e)
            {
            } finally
            {
                // Advances even when the lookup throws, so each name is tried exactly once and a
                // removed package cannot stall the walk.
                nextIndex++;
            }
        }


        // Null here means the list is used up, and callers cannot tell that apart from a cancel or
        // an empty list.
        return next;
    }

    public final synchronized List<String> getPackageNames()
    {
        if (cancelled) return null;

        if (packageNames == null)
        {
            loadPaths();
        }

        if (packageNames.size() == 0)
        {
            return null;
        }

        return packageNames;
    }

    /**
     * Runs once; later calls return true at once. Only packages with a publicSourceDir are kept,
     * and the total is set to their count. A cancel during loading leaves a partial list.
     */
    @Override
    public synchronized boolean loadPaths()
    {
        if (packageNames != null) return true;

        packageNames = new ArrayList<>();

        String path;
        List<PackageInfo> list = packageManager.getInstalledPackages(0);

        int size;
        size = list.size();

        boolean invalid;

        for (PackageInfo pInfo : list)
        {
            if (cancelled) break;

            invalid = (pInfo == null) || (pInfo.applicationInfo == null) || (pInfo.applicationInfo.publicSourceDir == null);
            if (!invalid)
            {
                path = pInfo.packageName;
                packageNames.add(path);
            }
        }

        // The total counts only the kept names: for example, 120 installed packages with 3 lacking
        // a source directory give 117.
        setTotalFiles(packageNames.size());

        int returned = packageNames.size();
        nextIndex = 0;

        return true;
    }

    @Override
    public final void cancel()
    {
        state = ScanTask.TaskState.CANCELLED;
        cancelled = true;
    }

    @Override
    public int getJobType()
    {
        return 3;
    }

}
