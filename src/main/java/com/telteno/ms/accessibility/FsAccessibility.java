package com.telteno.ms.accessibility;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

/**
 * Some common Accessibility related methods not tied to any class.
 */
public final class FsAccessibility {

    /**
     * Pending relaunch state shared by the whole process. openAccessibilitySettings sets it, and
     * it is cleared only after launchPendingActivity has started the activity.
     */
    private static Class<?> pendingActivityClass;
    private static Intent pendingIntent;
    private static boolean launchPending;

    /**
     * Counts of events that the service drops through its ignored-package filter. These are plain
     * ints with no locking, and only the reset methods zero them.
     */
    private static int navigationCount;
    private static int globalActionCount;

    private FsAccessibility() {
    }

    /**
     * Hook that the accessibility is available depending on the implementation.
     *
     * @return true if accessibility is fully functional and it can be used.
     */
    public static boolean isAvailable() {
        // This implementation always reports true, so callers never take the unavailable path.
        return true;
    }

    /**
     * Open the system Accessibility settings and relaunch the given activity when its configured.
     *
     * @param activity Current activity to resume in the end.
     * @param intent   Intent used to resume, or null to start the activity's class.
     */
    public static void openAccessibilitySettings(Activity activity, Intent intent) {
        // The class is captured along with the intent, so the relaunch can build its own intent
        // when intent is null.
        pendingActivityClass = activity.getClass();
        pendingIntent = intent;
        activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        // Armed only after startActivity returns. If starting settings throws, no relaunch is
        // pending.
        launchPending = true;
    }

    /**
     * Restore the activity that was active before we sent the user to system accessibility settings.
     *
     * @param context Context used to start the previous activity.
     */
    /* package */
    static void launchPendingActivity(Context context) {
        // This runs each time the service is created, through message 8001. Without a pending
        // request it does nothing.
        if (!launchPending) {
            return;
        }
        if (pendingActivityClass != null) {
            Intent intent = pendingIntent;
            if (intent == null) {
                // The application context is used because the caller is the service, not an
                // activity.
                intent = new Intent(context.getApplicationContext(), pendingActivityClass);
            }
            // NEW_TASK is required to start from a non-activity context. CLEAR_TOP brings an
            // existing instance forward instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
            // State is cleared only after startActivity returns. If that call throws, the request
            // stays pending for the next service start.
            pendingIntent = null;
            pendingActivityClass = null;
            launchPending = false;
        }
    }

    /**
     * @param context Context used for settings and service component inspection.
     * @return true if the service is enabled, false otherwise.
     */
    public static boolean isServiceEnabled(Context context) {
        // This is the full "package/class" form, matching the entries of the secure setting
        // exactly.
        String expectedComponentName = new ComponentName(context.getPackageName(),
            FsAccessibilityService.class.getName()).flattenToString();

        // A colon-separated list of enabled services, or null when the setting has never been
        // written.
        String enabledServicesSetting = Settings.Secure
            .getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        boolean enabledServicesSettingHas = false;
        if (enabledServicesSetting != null) {
            TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
            colonSplitter.setString(enabledServicesSetting);

            while (colonSplitter.hasNext()) {
                String componentNameString = colonSplitter.next();
                // This is an exact string match, so an entry written in a shorter form would not
                // match here. The manager check below is ORed in.
                if (expectedComponentName.equals(componentNameString)) {
                    enabledServicesSettingHas = true;
                    break;
                }
            }
        }

        boolean serviceEnabledInManager = isServiceEnabledInManager(context);

        // Either source is enough. The manager query always runs, even when the setting already
        // matched.
        return enabledServicesSettingHas || serviceEnabledInManager;
    }

    /**
     * Count accessibility events that involves system navigation bar usage
     */
    public static void incrementNavigationCount() {
        FsAccessibility.navigationCount++;
    }

    /**
     * The number of counted navigation events since the last reset.
     * @return count statistic.
     */
    public static int getNavigationCount() {
        return FsAccessibility.navigationCount;
    }

    /**
     * Resets the navigation count
     */
    public static void resetNavigationCount() {
        FsAccessibility.navigationCount = 0;
    }

    /**
     * Count accessibility events that involves global action usage. For example, Samsung cocktail panel open / close.
     */
    public static void incrementGlobalActionCount() {
        FsAccessibility.globalActionCount++;
    }

    /**
     * The number of counted global action events since the last reset.
     * @return count statistic.
     */
    public static int getGlobalActionCount() {
        return FsAccessibility.globalActionCount;
    }

    /**
     * Resets the global action count
     */
    public static void resetGlobalActionCount() {
        FsAccessibility.globalActionCount = 0;
    }

    /**
     * This method uses AccessibilityManager to check whether the accessibility service
     * is enabled among the services with generic feedback.
     * @param context Application context
     * @return True when the service is enabled, otherwise false.
     */
    private static boolean isServiceEnabledInManager(Context context) {
        // The same flattened name as in isServiceEnabled, compared with
        // AccessibilityServiceInfo.getId().
        String expectedComponentName = new ComponentName(context.getPackageName(), FsAccessibilityService.class.getName()).flattenToString();
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Only services registered with generic feedback are listed. A service enabled with
        // another feedback type is not found here.
        final List<AccessibilityServiceInfo> services = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);

        for (AccessibilityServiceInfo service : services) {
            if (expectedComponentName.equals(service.getId())) {
                return true;
            }
        }

        return false;
    }
}
