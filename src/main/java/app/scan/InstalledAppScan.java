/*
 * Scans one installed app as a single-item job. The package manager turns the package name into
 * the app's public APK path, and nextEntry hands that path out once, marked as an APK.
 */
package app.scan;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class InstalledAppScan extends ScanJob {
    public final String packageName;
    private String apkPath;
    private boolean resultDelivered;

    public InstalledAppScan(long id, String packageName, boolean quickScan) {
        super(id, null, false, quickScan, null);
        this.packageName = packageName;
        apkPath = null;
        resultDelivered = false;
    }

    @Override
    public final String getLabel() {
        return apkPath;
    }


    @Override
    public final ScanItem nextEntry() {
        // After the one item has been delivered, every later call returns null.
        if (resultDelivered) {
            return null;
        }

        // Loads the path lazily if loadPaths has not run yet. If the package is not found, apkPath
        // stays null and the call returns null.
        if (apkPath == null) {
            loadPaths();
        }
        if (apkPath != null) {
            path = apkPath;
            ScanItem result = new ScanItem();
            result.path = apkPath;
            result.isApk = true;
            resultDelivered = true;
            return result;
        }

        return null;
    }

    @Override
    public final boolean loadPaths() {
        PackageManager pm = ScanService.appContext.getPackageManager();
        try {
            ApplicationInfo info = pm.getPackageInfo(packageName, 0).applicationInfo;
            apkPath = info.publicSourceDir;
            // On success the total is always one file. A missing package gives zero files and
            // resultCode 101.
            setTotalFiles(1L);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            resultCode = 101;
            setTotalFiles(0L);
            return false;
        }
    }

    @Override
    public final void cancel() {
        state = TaskState.CANCELLED;
    }

    @Override
    public final int getJobType() {
        return 1;
    }
}
