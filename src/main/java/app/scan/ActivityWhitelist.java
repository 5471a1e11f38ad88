package app.scan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.collection.ArrayMap;

import com.telteno.common.DeviceComplianceChecker;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Entries are flattened short component names ("package/.Class" when the class sits in its
 * package), so lookups must also use flattenToShortString.
 */
public final class ActivityWhitelist {
    final Set<String> whitelist = new HashSet<>();

    static final Set<String> defaultWhitelist = new HashSet<>();
    static final Map<String, Boolean> componentStates;

    static {
        componentStates = new ArrayMap<>(3);
    }

    /**
     * A missing key yields the string "null", which Boolean.valueOf parses as false, so unknown
     * components count as disabled.
     */
    static boolean isStateEnabled(String componentId) {
        return Boolean.valueOf(String.valueOf(componentStates.get(componentId)));
    }

    /**
     * Adds the fixed settings, installer and vendor screens; duplicates are dropped by the set.
     */
    static void addDefaultWhitelist(Set<String> whitelist) {
        whitelist.add("com.android.settings/.DeviceAdminSettings");
        whitelist.add("com.android.settings/.DeviceAdminAdd");
        whitelist.add("com.android.settings/.MasterClear");
        whitelist.add("com.android.settings/.fuelgauge.PowerUsageDetail");
        whitelist.add("com.android.settings/.DevelopmentSettings");
        whitelist.add("com.android.settings/.applications.InstalledAppDetails");
        whitelist.add("com.android.settings/.InstalledAppDetails");
        whitelist.add("com.android.settings/.applications.RunningServiceDetails");
        whitelist.add("com.android.settings/.RunningServiceDetails");
        whitelist.add("com.samsung.android.lool/android.support.v7.widget.RecyclerView");
        whitelist.add("com.samsung.android.lool/com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity");
        whitelist.add("com.android.settings/.DateTimeSettings");
        whitelist.add("com.sec.android.app.controlpanel/.activity.JobManagerActivity");
        whitelist.add("com.sec.android.app.taskmanager/.activity.TaskManagerActivity");
        whitelist.add("com.android.packageinstaller/android.app.AlertDialog");
        whitelist.add("com.google.android.packageinstaller/android.app.AlertDialog");
        whitelist.add("com.android.settings/.applications.specialaccess.deviceadmin.DeviceAdminAdd");
        whitelist.add(FsAccessibilityService.SETTINGS_COMPONENT.flattenToShortString());
    }

    static void addCompliantComponent(Map<String, Boolean> componentStates, Context context) {
        DeviceComplianceChecker complianceChecker = new DeviceComplianceChecker(context);
        // Nothing is recorded when the device is compliant or the checker reports no component.
        if (complianceChecker.compliant || complianceChecker.conflictingComponent == null) {
            return;
        }
        componentStates.put(complianceChecker.conflictingComponent.flattenToShortString(), true);
    }

    static void collectUninstallers(Set<String> compBuilder) {
        Context context = MobileSecurityApplication.getInstance();
        // Builds "package:<own package name>", the data the delete action expects.
        Uri data = Uri.fromParts("package", context.getPackageName(), null);
        Intent intent = new Intent("android.intent.action.DELETE", data);
        // Every resolving activity is added, so several uninstaller screens may be listed.
        for (ResolveInfo res : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            compBuilder.add(new ComponentName(res.activityInfo.packageName, res.activityInfo.name).flattenToShortString());
        }
    }

    public static void setComponentState(ComponentName componentName, boolean enabled) {
        if (componentName == null) {
            return;
        }
        // Only components already present are updated; unknown names are ignored rather than
        // added.
        if (componentStates.containsKey(componentName.flattenToShortString())) {
            componentStates.put(componentName.flattenToShortString(), enabled);
        }
    }
}
