/*
 * Static helpers that query PackageManager and ActivityManager about components, running services
 * and requested permissions, plus one that sends power and standby state to tracking. The static
 * methods share no state and can be called in any order. The instance fields label and priority
 * are only set by the two-argument constructor and are not read by any method here.
 */
package app.scan;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import com.telteno.ms.tracking.TrackingHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class ComponentHelper {
    public String label;
    public int priority;

    public ComponentHelper() {
    }

    /**
     * Tries receiver, activity and service lookups in that order and returns the enabled flag of
     * the first kind that resolves; a NameNotFoundException moves on to the next kind.
     */
    public static boolean isComponentEnabled(Context context, PackageManager packageManager, ComponentName componentName) {
        boolean isInExcludedProviders = false;
        try {
            ActivityInfo activityInfo = packageManager.getReceiverInfo(componentName, 0);
            return activityInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);
            return activityInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            ServiceInfo serviceInfo = packageManager.getServiceInfo(componentName, 0);
            return serviceInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Provider fallback: providers running in this app's own process and in its ":web" process
        // are merged and then matched by class name only, ignoring the package in componentName.
        List<ProviderInfo> packageProviders = packageManager.queryContentProviders(context.getPackageName(), context.getApplicationInfo().uid, 0);
        List<ProviderInfo> webviewProviders = packageManager.queryContentProviders(context.getPackageName() + ":web", context.getApplicationInfo().uid, 0);
        List<ProviderInfo> providers = new ArrayList<>();

        if (packageProviders != null) {
            providers.addAll(packageProviders);
        }
        if (webviewProviders != null) {
            providers.addAll(webviewProviders);
        }

        if(!providers.isEmpty()) {
            for (ProviderInfo providerInfo : providers) {
                if (providerInfo.name.equals(componentName.getClassName())) {
                    return providerInfo.enabled;
                }
            }
        } else {
            Object[] objArr = new Object[1];
            objArr[0] = componentName.getClassName();
        }
        // Reached when nothing matched, so an unknown component is reported as disabled.
        return isInExcludedProviders;
    }
    
    /**
     * Only activities are looked up, so a receiver, service or provider with this name gives
     * false.
     */
    public static boolean componentExists(PackageManager packageManager, ComponentName componentName) {
        try {
            packageManager.getActivityInfo(componentName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static ComponentName getTopComponent(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The running task list is read twice, once for the package and once for the class; an
        // empty list makes get(0) throw, and the exception reaches the caller.
        String packagename = am.getRunningTasks(1).get(0).topActivity.getPackageName();
        String classname = am.getRunningTasks(1).get(0).topActivity.getClassName();
        ComponentName componentName = null;

        if(packagename != null && classname != null) {
            componentName = new ComponentName(packagename, classname);
        }

        return componentName;
    }

    /**
     * Keeps only components whose application has FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP set;
     * packages that cannot be found are skipped.
     */
    public static List<ComponentName> listUserComponents(PackageManager packageManager, List<ResolveInfo> resolveInfos) {
        List<ComponentName> retVal = new ArrayList<>();
        for (ResolveInfo info : resolveInfos) {
            final String packageName = info.activityInfo.packageName;
            try {
                ApplicationInfo pkg = packageManager.getApplicationInfo(packageName, 0);
                // only system apps and updated system apps are listed
                if ((pkg.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (pkg.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                    continue;
                }
                retVal.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // Returns null instead of an empty list when nothing qualifies, so callers must check for
        // null.
        return retVal.size() > 0 ? retVal : null;
    }

    public ComponentHelper(String s, int n) {
        this.label = s;
        this.priority = n;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE asks for every running service. The match is by fully qualified
            // class name only, so the same class name in another package also counts.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void reportBackgroundState(final Context context, final String source) {
        // Below API 23 the method does nothing and sends no event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);

            try {
                // isBackgroundRestricted exists from API 28; below that the flag is reported as
                // false.
                boolean backgroundRestricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PlatformUtils.isBackgroundRestricted((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).booleanValue() : false;

                // standby bucket is read by reflection; 0 below API 28
                Number standbyNumber;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // If the reflective call returns anything but an Integer, standbyNumber is
                    // null and intValue throws; the catch absorbs this and no event is sent.
                    Method method = usageStatsManager.getClass().getMethod("getAppStandbyBucket");
                    Object bucket = method.invoke(usageStatsManager);
                    standbyNumber = bucket instanceof Integer ? (Integer) bucket : null;
                } else {
                    standbyNumber = 0;
                }
                int standbyBucket = standbyNumber.intValue();
                boolean powerSaveMode = powerManager.isPowerSaveMode();
                boolean deviceIdleMode = powerManager.isDeviceIdleMode();
                boolean interactive = powerManager.isInteractive();
                // The battery-optimization check uses a fixed package name, not the context's own
                // package.
                boolean ignoringOptimization = powerManager.isIgnoringBatteryOptimizations("com.telteno.ms.dc");
                int batteryCapacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

                // Event 70 carries these values in this order; any failure above skips the event
                // silently.
                TrackingHelper.getInstance().trackEvent(70, backgroundRestricted, standbyBucket, powerSaveMode, deviceIdleMode, interactive, batteryCapacity, ignoringOptimization, source);
            } catch (Exception e) {
                // no-op
            }
        }
    }

    /**
     * Looks at the permissions the package requests in its manifest, not at whether they were
     * granted. The comparison ignores case, and an unknown package or one with no requested
     * permissions gives false.
     */
    public static boolean hasPermission(Context context, String packageName, String permission) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions == null) {
                return false;
            }
            for (String requestedPermission : packageInfo.requestedPermissions) {
                if (requestedPermission.equalsIgnoreCase(permission)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no-op
        }
        return false;
    }
}
