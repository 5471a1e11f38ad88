/*
 * Lists permissions that are asked for together and reports which are still missing.
 * getMissingPermissions returns the category's permissions that checkSelfPermission reports as not
 * granted, in declaration order, or an empty list when the checks are skipped.
 * hasMissingPermissions only tests whether that list is empty.
 */
package com.telteno.ms.engine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups of dangerous permissions that are asked for together. The category travels to
 * RuntimePermissionsActivity as its ordinal.
 */
public enum RuntimePermissionCategory {
    /**
     * Asked after the EULA and on every start of the main screen: location for the anti-theft
     * locate command, until the user has skipped it (LOCATION_PERMISSION_SKIPPED).
     */
    STARTUP(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

    /**
     * The order of this array is the order of the missing list.
     */
    private final String[] permissions;

    RuntimePermissionCategory(String... permissions) {
        this.permissions = permissions;
    }

    /**
     * The permissions of this category that are not granted yet. Below API 23 everything is
     * granted at install time.
     */
    public List<String> getMissingPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.LOCATION_PERMISSION_SKIPPED)) {
            return missing;
        }
        for (String permission : permissions) {
            // checkSelfPermission exists only from API 23, which the SDK_INT guard above ensures.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public boolean hasMissingPermissions(Context context) {
        return !getMissingPermissions(context).isEmpty();
    }
}
