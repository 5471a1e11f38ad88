/*
 * Builds the list of packages that must stay unblocked. It starts with this app's own package,
 * then walks all installed applications and keeps those whose signatures the package manager
 * reports as matching this app's.
 */
package app.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Packages that app control must never block: this app and every installed package signed with
 * the same certificate.
 */
public final class ProtectedPackages {
    public static List<String> get(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String ownPackage = context.getPackageName();
        List<String> packages = new ArrayList<String>();
        // Added first and always, so the own package is in the list even if the
        // installed-application scan finds nothing.
        packages.add(ownPackage);
        for (ApplicationInfo app : packageManager.getInstalledApplications(0)) {
            // The own package is skipped here so that it appears once. Only SIGNATURE_MATCH
            // counts; any other result leaves the package out.
            if (!ownPackage.equals(app.packageName)
                    && packageManager.checkSignatures(ownPackage, app.packageName) == PackageManager.SIGNATURE_MATCH) {
                packages.add(app.packageName);
            }
        }
        return packages;
    }
}
