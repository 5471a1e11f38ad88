/*
 * Static helpers around packages: this app's version, store, uninstall and launch screens, the
 * browsers, the packages app control leaves alone, and one tracked uninstall of another package.
 * That uninstall keeps its state in three static fields guarded by the PackageUtility.class lock.
 * startPackageAction sets them and registers a removal receiver. finishPackageAction, reached from
 * that receiver or from reset(), clears them, unregisters the receiver and tells the listener.
 * isBusy reads the same state so parental control can let the installer through.
 */
package com.telteno.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.scan.ProtectionManager;
import app.scan.SecureBrowserEnforcer;

/**
 * Package helpers: this app's version, store and uninstall, the browsers, and one uninstall of
 * another package at a time whose outcome reaches a listener.
 */
public final class PackageUtility {

    /**
     * Told Activity.RESULT_OK when the package was removed, Activity.RESULT_CANCELED when the
     * request was dropped.
     */
    public interface ResultListener {
        void onResult(int resultCode);
    }

    /**
     * Package whose removal is awaited; non-null exactly while an uninstall request is pending,
     * which isBusy and finishPackageAction test.
     */
    private static String pendingPackage;

    private static ResultListener pendingListener;

    /**
     * Registered on the application context by startPackageAction and unregistered only in
     * finishPackageAction, so at most one is registered at a time.
     */
    private static BroadcastReceiver removalReceiver;

    private PackageUtility() {
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getOwnPackageInfo(context);
        // Falls back to 0 when the package manager cannot find this app's own package.
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getOwnPackageInfo(context);
        return info != null ? info.versionName : null;
    }

    private static PackageInfo getOwnPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Opens the system uninstall screen for the package. The listener hears the outcome once the
     * package is gone, or when reset() drops the request; a new request drops the pending one.
     */
    public static synchronized void startPackageAction(Context context, String packageName, ResultListener listener) {
        // Drops any earlier request first, so its listener hears RESULT_CANCELED and its receiver
        // is unregistered before the new one is set up.
        reset();
        // The receiver lives on the application context so it outlives the calling activity until
        // the outcome arrives.
        final Context appContext = context.getApplicationContext();
        pendingPackage = packageName;
        pendingListener = listener;
        removalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                Uri data = intent.getData();
                // The scheme-specific part of a package: URI is the package name, so removals of
                // other packages are ignored.
                if (data != null && data.getSchemeSpecificPart().equals(pendingPackage)) {
                    finishPackageAction(Activity.RESULT_OK);
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        appContext.registerReceiver(removalReceiver, filter);
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    private static void finishPackageAction(int resultCode) {
        ResultListener listener;
        // The fields are swapped out under the lock, and the listener is called only after the
        // lock is released.
        synchronized (PackageUtility.class) {
            if (pendingPackage == null) {
                // Nothing pending: reset() with no request, or a second removal broadcast, does
                // nothing and notifies no one.
                return;
            }
            MobileSecurityApplication.getInstance().unregisterReceiver(removalReceiver);
            listener = pendingListener;
            pendingPackage = null;
            pendingListener = null;
            removalReceiver = null;
        }
        if (listener != null) {
            listener.onResult(resultCode);
        }
    }

    /**
     * True while an uninstall or the update install runs in the system installer, whose screens
     * parental control must let through.
     */
    public static synchronized boolean isBusy() {
        // The own uninstall opened by requestUninstall is not tracked here; only
        // startPackageAction's request and the update helper count.
        return pendingPackage != null || SoftwareUpdatePackageUtility.isInstallHelperActive();
    }

    /**
     * Drops a pending uninstall request.
     */
    public static void reset() {
        // Same path as a completed removal, only with RESULT_CANCELED.
        finishPackageAction(Activity.RESULT_CANCELED);
    }

    /**
     * Resets the application: every feature off and every setting cleared.
     */
    public static void reset(Context context) {
        ProtectionManager.getInstance().reset(context);
    }

    /**
     * Opens the system uninstall screen for this app.
     */
    public static void requestUninstall(Context context) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens this app's store page.
     */
    public static void openStore(Context context) {
        openStorePage(context, context.getPackageName(), null);
    }

    /**
     * Starts the installed app, or opens its store page with the given utm_ referrer values
     * (null ones are left out).
     */
    public static void openApplication(Context context, String packageName, String utmSource, String utmMedium,
                                       String utmTerm, String utmContent, String utmCampaign) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
            return;
        }
        // The names and values arrays are parallel; empty or null values are skipped and & joins
        // the rest, e.g. source app, medium null, campaign x gives utm_source=app&utm_campaign=x.
        String[] names = {"utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign"};
        String[] values = {utmSource, utmMedium, utmTerm, utmContent, utmCampaign};
        StringBuilder referrer = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (!TextUtils.isEmpty(values[i])) {
                referrer.append(referrer.length() > 0 ? "&" : "").append(names[i]).append('=').append(values[i]);
            }
        }
        // With no values at all, the referrer parameter is left off the store link.
        openStorePage(context, packageName, referrer.length() > 0 ? referrer.toString() : null);
    }

    private static void openStorePage(Context context, String packageName, String referrer) {
        // Uri.encode escapes the & and = inside the referrer so it stays one query value;
        // utm_source=app becomes utm_source%3Dapp.
        String query = "?id=" + packageName + (referrer != null ? "&referrer=" + Uri.encode(referrer) : "");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + query));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details" + query));
            context.startActivity(intent);
        }
    }

    /**
     * The package of the browser that opens web links by default, or null when the user has not
     * chosen one.
     */
    public static String getDefaultBrowser(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.site.example"));
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // With several browsers and no default, resolveActivity returns the system chooser from
        // package android, which counts as no default.
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
            return null;
        }
        return info.activityInfo.packageName;
    }

    /**
     * Every package that can open web links, once each.
     */
    public static List<String> getBrowserPackages(Context context) {
        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : SecureBrowserEnforcer.queryBrowsers(context)) {
            // A browser with several matching activities appears once; the list keeps the order of
            // first appearance.
            if (!packages.contains(info.activityInfo.packageName)) {
                packages.add(info.activityInfo.packageName);
            }
        }
        return packages;
    }

    /**
     * Packages app control never blocks: the home screens and the phone app.
     */
    public static Set<String> getExcludedPackages(Context context) {
        Set<String> packages = new HashSet<>();
        // Every installed launcher counts, not only the current default.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(home, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        // getDefaultDialerPackage needs API 23, so older devices exclude only the home screens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null && telecomManager.getDefaultDialerPackage() != null) {
                packages.add(telecomManager.getDefaultDialerPackage());
            }
        }
        return packages;
    }

    /**
     * True in a secondary user or restricted profile, where device administration and SD card
     * events are not available to the app.
     */
    public static boolean isRestrictedInstall() {
        // isSystemUser needs API 23; older devices always count as unrestricted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        UserManager userManager = (UserManager) MobileSecurityApplication.getInstance().getSystemService(Context.USER_SERVICE);
        return userManager != null && !userManager.isSystemUser();
    }
}
