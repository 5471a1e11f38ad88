/*
 * Decides once, when built from a Context, whether the device has a single user and, when it has
 * more, which activity the user-settings intent resolves to. The two final fields then travel
 * between components as a Parcelable. writeToParcel and the private Parcel constructor must keep
 * the same order: the int flag first, then the component.
 */
package com.telteno.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserManager;

/**
 * Checks whether the device suits the app's protection. A device with more than one user is not
 * compliant: a child could switch to a user the app does not protect. conflictingComponent is the
 * screen where the users are managed, or null when no such screen resolves.
 */
public final class DeviceComplianceChecker implements Parcelable {
    public final boolean compliant;
    public final ComponentName conflictingComponent;

    public DeviceComplianceChecker(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // Starts at 1, so a missing user service or a SecurityException from getUserCount leaves
        // the device compliant.
        int users = 1;
        try {
            if (userManager != null) {
                users = userManager.getUserCount();
            }
        } catch (SecurityException e) {
            // Without the permission to list users, the device counts as single-user.
        }
        compliant = users <= 1;
        // The package manager is asked only when compliant is false, so a compliant checker always
        // has a null component; for example 2 users gives false and a lookup of the user-settings
        // screen.
        ResolveInfo info = compliant ? null : context.getPackageManager().resolveActivity(
                new Intent("android.settings.USER_SETTINGS"), PackageManager.MATCH_DEFAULT_ONLY);
        conflictingComponent = info == null || info.activityInfo == null ? null
                : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private DeviceComplianceChecker(Parcel in) {
        // Any non-zero int reads back as true.
        compliant = in.readInt() != 0;
        conflictingComponent = in.readParcelable(ComponentName.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(compliant ? 1 : 0);
        out.writeParcelable(conflictingComponent, 0);
    }

    public static final Creator<DeviceComplianceChecker> CREATOR = new Creator<DeviceComplianceChecker>() {
        @Override
        public DeviceComplianceChecker createFromParcel(Parcel in) {
            return new DeviceComplianceChecker(in);
        }

        @Override
        public DeviceComplianceChecker[] newArray(int size) {
            return new DeviceComplianceChecker[size];
        }
    };
}
