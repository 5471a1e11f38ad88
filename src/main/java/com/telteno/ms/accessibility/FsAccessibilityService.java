/*
 * Watches accessibility events to work out which component is in front, and passes it to the
 * single static callback with flags for multi-window, power-save, user-switch, clock and
 * screen-pinning screens. onAccessibilityEvent sorts each event. Settings-like clicks, user
 * switching, time-zone clicks, privacy or permission screens, and dialogs whose text holds an
 * alert keyword are reported as SETTINGS_COMPONENT. Other windows are reported as their own
 * package and class. Events resolved to an ignored package are counted in FsAccessibility and
 * dropped. The inSettingsScreen flag carries state between events, and the static instance lets
 * other classes click views, go back or home, and inspect windows.
 */
package com.telteno.ms.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.applicationcontrol.SafeBrowserVisibilityService;
import com.telteno.browser.BrowserActivity;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.BackgroundRestrictionWarningActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.scan.PlatformUtils;

/**
 * Accessibility service for catching foreground activities.
 */
public class FsAccessibilityService extends AccessibilityService implements Handler.Callback {

    /**
     * Exact names that isDialogClass accepts at once; they are copied into dialogClassCache in
     * onCreate.
     */
    private static final String[] ALERT_DIALOG_CLASSES = {
        "android.app.AlertDialog",
        "android.support.v7.app.AlertDialog"
    };

    /**
     * Base types that isDialogClass tests by assignability when an exact name misses.
     */
    private static final String[] DIALOG_CLASSES = {
        "android.app.Dialog",
        "android.support.v4.app.DialogFragment",
        "android.app.DialogFragment"
    };

    /**
     * A callback interface for getting information about changing windows.
     */
    public interface IAccessibilityCallback {
        /**
         * Get notified when the accessibility service window state has changed.
         *
         * @param componentName           Topmost activity.
         * @param isMultiWindowChange     If the window state was change due to multi-window.
         * @param huaweiBatteryExploiter  If the event was battery exploiter for Huawei ultra battery
         *                                saver.
         * @param showUserActivity        If the event was caused by user switcher.
         * @param showClockActivity       If the event was caused by date & time settings.
         * @param screenPinExploiter      If the event was caused by activating screen pinning.
         */
        void onWindowStateChanged(ComponentName componentName, boolean isMultiWindowChange,
                                  boolean huaweiBatteryExploiter, boolean showUserActivity,
                                  boolean showClockActivity, boolean screenPinExploiter);

        /**
         * Get notified when the accessibility service is destroyed.
         */
        void onServiceDestroyed();
    }

    /**
     * Marker component sent to the callback for every window treated as a settings screen; its
     * package is also compared with event packages in several checks.
     */
    public static final ComponentName SETTINGS_COMPONENT =
        new ComponentName("com.android.settings", FsAccessibilityService.class.getName());

    /**
     * A listener for awaiting events.
     */
    private static IAccessibilityCallback callback;

    /**
     * Accessibility service singleton instance.
     */
    private static FsAccessibilityService instance;

    private String ownPackageName;
    private String browserActivityName;

    private Set<String> ignoredPackages;

    private Handler handler;

    /**
     * Set by a settings-package or power-save click that mentions an alert keyword. While it is
     * set, the next resolvable window change reports nothing and clears it.
     */
    private boolean inSettingsScreen;
    private List<String> alertTextKeywords;
    /**
     * Starts with the alert dialog names and grows with each class found by reflection to extend a
     * dialog type, so later lookups skip reflection.
     */
    private List<String> dialogClassCache;

    /* package */
    static void setCallback(IAccessibilityCallback callback) {
        // Uses the same class lock that guards each callback delivery, so swapping the callback
        // cannot interleave with a delivery.
        synchronized (FsAccessibilityService.class) {
            FsAccessibilityService.callback = callback;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Keywords used for alert dialog detection.
        alertTextKeywords = new ArrayList<>();
        alertTextKeywords.add("Mobile Security");
        alertTextKeywords.add("F-Secure Mobile Security");
        alertTextKeywords.add("Safe Browser");

        ownPackageName = MobileSecurityApplication.getInstance().getPackageName();
        browserActivityName = BrowserActivity.class.getName();

        dialogClassCache = new ArrayList<>();
        dialogClassCache.addAll(Arrays.asList(ALERT_DIALOG_CLASSES));

        // The Handler binds to the looper of the thread running onCreate and routes messages to
        // handleMessage.
        handler = new Handler(this);
        initIgnoredPackages();

        // Starts ActivityControlService with a fixed action string each time this service is
        // created.
        Intent activityControlService = new Intent(this, ActivityControlService.class);
        activityControlService.setAction("action_hjrg45eds_8wmn");
        startService(activityControlService);

        Context context = getApplicationContext();
        // Background restriction can be queried only from API 28. When it is set, the warning
        // activity needs NEW_TASK because a service has no task of its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager activityMgr = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
            if (PlatformUtils.isBackgroundRestricted(activityMgr).booleanValue()) {
                // Show background restriction dialog.
                Intent intent = new Intent(getApplicationContext(), BackgroundRestrictionWarningActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        // Posted rather than called directly, so the pending activity from
        // openAccessibilitySettings is relaunched after onCreate returns.
        handler.sendEmptyMessage(8001);
        // Assigned last, so the static helpers see null until the setup above is done.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before the callback runs, so the static helpers stop using this service while
        // the monitor reacts to the shutdown.
        instance = null;
        synchronized (FsAccessibilityService.class) {
            if (callback != null) {
                callback.onServiceDestroyed();
            }
        }
        super.onDestroy();
    }

    /**
     * @return Accessibility service singleton instance.
     */
    public static FsAccessibilityService getInstance() {
        return instance;
    }

    /**
     * Gets events in this method as the accessibility service subscribes to those.
     *
     * @see AccessibilityService#onAccessibilityEvent(AccessibilityEvent)
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        ComponentName cn = null;

        AccessibilityNodeInfo focus = null;
        try {
            // The input-focused node, when present, takes precedence over the event's own package
            // and class when a window change is resolved. A failure leaves it null.
            focus = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        } catch (Exception ignore) {
        }

        // Only windows-changed events may lack a package or class. Any other event missing either
        // one is dropped.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOWS_CHANGED
            && (TextUtils.isEmpty(event.getPackageName()) || TextUtils.isEmpty(
            event.getClassName()))) {
            return;
        }

        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            // Only a click whose text holds an alert keyword enters the settings state, and it
            // must come from the settings package or the launcher power-save view.
            if ((SETTINGS_COMPONENT.getPackageName().equals(event.getPackageName()) || isHuaweiPowerSaveEvent(event)) && containsAlertText(
                event)) {
                inSettingsScreen = true;
                cn = SETTINGS_COMPONENT;
            } else if (isUserSwitcherEvent(event)) {
                // Treat a click in the user switcher as a settings window.
                cn = SETTINGS_COMPONENT;
            } else if (isTimeZoneEvent(event)) {
                // Some events only for date & time settings dialog.
                cn = SETTINGS_COMPONENT;
            } else {
                // Any other click ends the settings state.
                inSettingsScreen = false;
            }
        } else if (isUserSwitcherEvent(event)) {
            // The user-switcher check also applies to events that are not clicks, because it
            // inspects the active window rather than the event type.
            cn = SETTINGS_COMPONENT;
        } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
            || event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {

            // The privacy settings and permission management screens count as settings whatever
            // their text.
            if (SETTINGS_COMPONENT.getPackageName().equals(event.getPackageName())
                && event.getClassName() != null
                && event.getClassName().equals("com.android.settings.Settings$PrivacySettingsActivity")) {
                cn = SETTINGS_COMPONENT;
            } else if (event.getClassName() != null && event.getClassName().equals(
                "com.android.packageinstaller.permission.ui.ManagePermissionsActivity")) {
                cn = SETTINGS_COMPONENT;
            } else {
                CharSequence packageName;
                CharSequence className;
                if (focus != null) {
                    packageName = focus.getPackageName();
                    className = focus.getClassName();
                } else {
                    packageName = event.getPackageName();
                    className = event.getClassName();
                }
                if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
                    // Detect browser by a keyword from dialog text or package name.
                    if (!inSettingsScreen) {
                        // Handle our exploiter detection only if the active window is a dialog.
                        if ((!getPackageName().equals(packageName) && isDialogClass(className.toString()))) {
                            // Check if it contains our app name.
                            if (containsAlertText(event)) {
                                // Only for a child profile does the service press back to close
                                // the dialog. The window is reported as settings either way.
                                if (ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
                                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                                }
                                cn = SETTINGS_COMPONENT;
                            } else {
                                // Unset this flag if we do not get any relevant event after settings dialog.
                                inSettingsScreen = false;
                            }
                        } else if (packageName.equals(ownPackageName) && !className.equals(browserActivityName)
                            && SafeBrowserVisibilityService.isVisible()) {
                            // If the local package is used and it is not our browser, then point to our safe
                            // browser activity.
                            new StringBuilder("Changed ").append(className)
                                .append(" to point our browser activity.");
                            // While SafeBrowserVisibilityService reports visible, any other
                            // activity of this package is reported as the browser activity.
                            cn = new ComponentName(packageName.toString(), browserActivityName);
                        } else if (packageName.equals("com.miui.securitycenter") && containsAlertText(
                            event)) {
                            // Security center windows mentioning our app are treated as settings.
                            cn = SETTINGS_COMPONENT;
                        } else {
                            // Default case: the resolved package and class are reported unchanged.
                            cn = new ComponentName(packageName.toString(), className.toString());
                        }
                    } else {
                        // Unset this flag if we do not get any relevant event after settings dialog.
                        inSettingsScreen = false;
                    }
                }
            }
        } else {
            // Any other event type clears the settings state.
            inSettingsScreen = false;
        }

        // Only events that resolved to a component reach the ignored-package check, so only those
        // are counted there.
        if (cn == null || handleIgnoredPackage(cn.getPackageName())) {
            // Drop.
            return;
        }

        try {
            boolean multiWindowChanged = false;
            // Bounds in the parent differing from bounds on the screen means the window is offset,
            // which is read as multi-window. For example, parent (0,0,1080,1000) against screen
            // (0,1200,1080,2200) gives true.
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                // Get multi window info.
                AccessibilityNodeInfo node = event.getSource();
                if (node != null) {
                    Rect boundsParent = new Rect();
                    node.getBoundsInParent(boundsParent);
                    Rect boundsScreen = new Rect();
                    node.getBoundsInScreen(boundsScreen);
                    if (!boundsParent.equals(boundsScreen)) {
                        multiWindowChanged = true;
                    }
                }
            }

            // These flags are recomputed from the event whichever branch produced cn, and the last
            // three query the active window.
            boolean huaweiUltraBatteryExploiter = isHuaweiPowerSaveEvent(event);
            boolean showUserActivity = isUserSwitcherEvent(event);
            boolean showClockActivity = isTimeZoneEvent(event);

            boolean screenPinning = false;
            // The screen-pinning check runs only for one manufacturer, by looking for its pinning
            // description view.
            if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")) {
                screenPinning = hasViewId(
                    "com.android.systemui:id/pinning_desc_optional");
            }

            // Delivered under the class lock. Any exception from the steps above, the callback
            // included, is swallowed by the catch below.
            synchronized (FsAccessibilityService.class) {
                if (callback != null) {
                    callback.onWindowStateChanged(cn, multiWindowChanged, huaweiUltraBatteryExploiter,
                        showUserActivity, showClockActivity, screenPinning);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * True only for a launcher click whose text holds an alert keyword while the active window
     * shows the power-save exit view.
     */
    private boolean isHuaweiPowerSaveEvent(AccessibilityEvent event) {
        return event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED
            && event.getPackageName() != null
            && event.getPackageName().equals("com.huawei.android.launcher")
            && containsAlertText(event)
            && hasViewId("com.huawei.android.launcher:id/power_save_mode_leave_edit_state");
    }

    /**
     * Four alternative tests: two or more user pictures in system UI, a manage-user view in
     * settings, a settings class name containing UserSettingsActivity, or the quick-settings
     * detail panel. None of them depends on the event type.
     */
    private boolean isUserSwitcherEvent(AccessibilityEvent event) {
        if (event.getPackageName() != null
            && event.getPackageName().equals("com.android.systemui") && hasViewIdTwice(
            "com.android.systemui:id/user_picture")) {
            return true;
        }
        if (event.getPackageName() != null
            && event.getPackageName().equals("com.android.settings") && hasViewId(
            "com.android.settings:id/manage_user")) {
            return true;
        }
        if (event.getPackageName() != null
            && event.getPackageName().equals("com.android.settings") && event.getClassName() != null && event.getClassName().toString().contains("UserSettingsActivity")) {
            return true;
        }
        return event.getPackageName() != null
            && event.getPackageName().equals("com.android.systemui") && hasViewId(
            "com.android.systemui:id/qs_detail");
    }

    /**
     * Matches a settings click whose text list, rendered by toString, contains an offset sign such
     * as "GMT+" or "UTC-".
     */
    private static boolean isTimeZoneEvent(AccessibilityEvent event) {
        return event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED
            && event.getPackageName() != null
            && event.getPackageName().equals("com.android.settings")
            && (event.getText().toString().contains("GMT-") || event.getText().toString().contains("GMT+") || event.getText().toString().contains("UTC-") || event.getText().toString().contains("UTC+"));
    }

    /**
     * Two or more matches are required, so a single user picture does not count.
     */
    private boolean hasViewIdTwice(String id) {
        List<AccessibilityNodeInfo> nodes = null;
        try {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            if (root != null) {
                nodes = root.findAccessibilityNodeInfosByViewId(id);
            }
        } catch (Exception ignore) {
        }
        return nodes != null && nodes.size() >= 2;
    }

    /**
     * Both view-id helpers search the whole active window, not the event source. A missing root or
     * a lookup error gives false.
     */
    private boolean hasViewId(String id) {
        List<AccessibilityNodeInfo> nodes = null;
        try {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            if (root != null) {
                nodes = root.findAccessibilityNodeInfosByViewId(id);
            }
        } catch (Exception ignore) {
        }
        return nodes != null && nodes.size() > 0;
    }

    /**
     * Try to click a view by accessibility ID.
     * @param id Identifier of the view to click.
     */
    public static void clickViewById(String id) {
        List<AccessibilityNodeInfo> nodes = null;
        try {
            // With no running service, the null instance throws here, the exception is caught, and
            // nothing is clicked.
            AccessibilityNodeInfo root = instance.getRootInActiveWindow();
            if (root != null) {
                nodes = root.findAccessibilityNodeInfosByViewId(id);
            }
        } catch (Exception ignore) {
        }

        if (nodes == null) {
            return;
        }

        for (AccessibilityNodeInfo node : nodes) {
            // Stop at the first node that accepts the click.
            if (node.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                break;
            }
        }
    }

    /**
     * Go back one page in current activity.
     */
    public static void performBack() {
        AccessibilityService service = FsAccessibilityService.getInstance();
        if (service != null) {
            service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
        }
    }

    /**
     * Go to the home screen.
     */
    public static void performHome() {
        AccessibilityService service = FsAccessibilityService.getInstance();
        if (service != null) {
            service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
        }
    }

    /**
     * Checks if the package is found in current windows.
     * @param packageName Package name to look for.
     * @return true if the package root is found in windows, false otherwise.
     */
    public static boolean isPackageInWindows(String packageName) {
        // Compares each window's root package with the argument. Windows without a root node are
        // skipped.
        for (AccessibilityWindowInfo window : FsAccessibilityService.getInstance().getWindows()) {
            AccessibilityNodeInfo root = window.getRoot();
            if (root != null && packageName.equals(root.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the split screen divider window is shown.
     * @return true if a split screen divider is found in windows, false otherwise.
     */
    public static boolean isSystemWindowShown() {
        // The split-screen divider window type exists from API 24. Below that, or with no running
        // service, the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FsAccessibilityService service = instance;
            if (service != null) {
                for (AccessibilityWindowInfo window : service.getWindows()) {
                    if (window.getType() == AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onInterrupt() {
        // Doing nothing.
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 8001 is the only message handled; onCreate posts it once.
        if (msg.what == 8001) {
            FsAccessibility.launchPendingActivity(this);
            return true;
        }
        return false;
    }

    /**
     * Case-sensitive substring search. Any non-null text item containing any keyword anywhere
     * gives true, and an empty or null list gives false.
     */
    private boolean containsAlertText(AccessibilityEvent event) {
        List<CharSequence> lst = event.getText();
        if (lst == null || lst.isEmpty()) {
            return false;
        }

        for (CharSequence sequence : lst) {
            if (sequence != null) {
                String str = sequence.toString();
                for (String alertText : alertTextKeywords) {
                    if (str.contains(alertText)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isDialogClass(String className) {
        for (String dialogClassName : dialogClassCache) {
            if (dialogClassName.equals(className)) {
                return true;
            }
        }

        Class<?> clazz;
        try {
            // A null loader means the boot class loader, and initialisation is skipped. A class it
            // cannot find is treated as not a dialog.
            clazz = Class.forName(className, false, null);
        } catch (ClassNotFoundException e) {
            return false;
        }
        for (String dialogClassName : DIALOG_CLASSES) {
            try {
                Class<?> dialogClazz = Class.forName(dialogClassName, false, null);
                if (dialogClazz.isAssignableFrom(clazz)) {
                    // Caching the subclass name makes its next lookup an exact match.
                    dialogClassCache.add(className);
                    return true;
                }
            } catch (ClassNotFoundException ignore) {
            }
        }
        return false;
    }

    private boolean handleIgnoredPackage(String packagename) {
        // Rebuilt lazily if still null, although onCreate already builds it.
        if (ignoredPackages == null) {
            initIgnoredPackages();
        }
        for (String ignored : ignoredPackages) {
            if (ignored.equals(packagename)) {
                // Matches are counted first, system UI as navigation and the panel package as a
                // global action, and then dropped.
                if (ignored.equals("com.android.systemui")) {
                    FsAccessibility.incrementNavigationCount();
                } else if (ignored.equals("com.samsung.android.app.cocktailbarservice")) {
                    FsAccessibility.incrementGlobalActionCount();
                }
                return true;
            }
        }
        return false;
    }

    private void initIgnoredPackages() {
        ignoredPackages = new HashSet<>();
        ignoredPackages.add("com.android.systemui");
        // And samsung cocktail panel events.
        ignoredPackages.add("com.samsung.android.app.cocktailbarservice");
    }
}
