/*
 * Reads facts about installed Android packages from PackageInfo and PackageManager: a display
 * label, whether the app counts as system software, and whether it has a launcher entry. The
 * methods keep no state. The label lookup falls back step by step, and the system check treats
 * missing package data as system.
 */
package app.scan;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * A container class for static utility methods which pertain to getting different
 * pieces of information within the application.
 */
public final class AppInfoUtils
{
    /**
     * Directory prefixes that mark an APK as system when its public source path starts with them.
     * isSystemApp appends a slash before matching.
     */
    private static final String[] SYSTEM_PATHS =
    {
        "/system",
        "/data/app-private"
    };

    /**
     * Get the label for the given package.
     *
     * @param pm - PackageManager
     * @param pack Package
     * @return String
     */
    public static String getAppLabel(final PackageManager pm, final PackageInfo pack)
    {
        // Lookup order is nonLocalizedLabel, then the labelRes string resource (trimmed), then the
        // Application class name. A missing package, a missing resource or a null field drops
        // through to the package-name fallback below.
        try {
            ApplicationInfo appinfo = pack.applicationInfo;

            // prefer nonLocalizedLabel
            if (appinfo.nonLocalizedLabel != null) {
                return appinfo.nonLocalizedLabel.toString();
            }

            if (appinfo.labelRes != 0) {
                // Fetches resources by package name, which throws NameNotFoundException if the
                // package is no longer installed.
                Resources resources = pm.getResourcesForApplication(pack.packageName);
                CharSequence label = resources.getText(appinfo.labelRes);

                if (label != null) {
                    return label.toString().trim();
                }
            }

            String applicationName = appinfo.name;
            if (applicationName != null) {
                return applicationName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Resources.NotFoundException e) {
        } catch (NullPointerException e) {}

        // Reached when no label was found. A null pack makes this return null.
        try {
            return pack.packageName;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Leans toward system: a null PackageInfo, ApplicationInfo or source directory returns true.
     */
    public static boolean isSystemApp(final PackageInfo pi)
    {
        if (pi == null || pi.applicationInfo == null || pi.applicationInfo.publicSourceDir == null) {
            return true;
        }

        // An update to a system app is installed outside the system partition, so
        // FLAG_UPDATED_SYSTEM_APP is checked alongside FLAG_SYSTEM.
        if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
            (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            return true;
        }

        for (String path : SYSTEM_PATHS) {
            // The trailing slash stops /system from matching a sibling directory such as /systemx.
            path = path + "/";

            if (pi.applicationInfo.publicSourceDir.startsWith(path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A package with no launcher activity gets a null intent and therefore false.
     */
    public static boolean hasLaunchIntent(final PackageManager pm, final String packageName)
    {
        final Intent launch = pm.getLaunchIntentForPackage(packageName);
        return launch != null;
    }
}
