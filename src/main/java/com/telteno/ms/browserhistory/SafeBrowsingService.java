/*
 * Started service that switches browser-history monitoring on and off from intent actions and
 * persists the enabled flag under preference key s0. Before Android M, enabling builds and enables
 * the histories and registers a package receiver. On M and later, enabling instead shows a degrade
 * screen if armWarning armed one, then stops the service and records it as disabled. Other actions
 * report state, pause or clear. The binder returns browser packages and relays callback
 * registration to BrowserHistory.
 */
package com.telteno.ms.browserhistory;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.IBinder;

import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.BrowsingWarningActivity;
import com.telteno.ms.ui.BrowsingWarningActivityAOSP;

import java.util.List;

public class SafeBrowsingService extends Service {
    private boolean historyInitialized = false;
    private boolean receiverRegistered = false;

    private final PackageReceiver packageReceiver = new PackageReceiver();
    /**
     * register and unregister ignore BrowserHistory's boolean result, so a refused callback fails
     * silently.
     */
    private final ISafeBrowsingService.Stub binder;

    public SafeBrowsingService() {
        final SafeBrowsingService service = this;
        binder = new ISafeBrowsingService.Stub() {
            @Override
            public final List<String> getBrowserPackages() {
                return PackageUtility.getBrowserPackages(service);
            }

            @Override
            public final void register(ISafeBrowsingServiceCallback cb) {
                BrowserHistory.registerCallback(cb);
            }

            @Override
            public final void unregister(ISafeBrowsingServiceCallback cb) {
                BrowserHistory.unregisterCallback(cb);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        SharedPreferences sp = getSharedPreferences("SafeBrowsingServicePreferences", 0);
        boolean enabled = sp.getBoolean("s0", false);
        // A null intent, as on a sticky restart, is handled like CONFIGURE using the stored s0
        // value.
        String action = intent != null ? intent.getAction() : null;
        if (action == null || action.equals("com.telteno.ms.browserhistory.action.CONFIGURE")) {
            // The extra overrides the stored flag only for an explicit CONFIGURE action, and the
            // stored value is its default.
            enabled = action != null ? intent.getBooleanExtra("settings.is.enabled", enabled) : enabled;
            if (enabled) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (!historyInitialized && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        historyInitialized = true;
                        BrowserHistory.initHistories(this);
                    }
                    BrowserHistory.enableAll();

                    // The flag stops the receiver from being registered twice across repeated
                    // enable commands.
                    if (!receiverRegistered) {
                        final IntentFilter packageFilter = new IntentFilter();
                        packageFilter.addDataScheme("package");
                        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                        registerReceiver(packageReceiver, packageFilter);
                        receiverRegistered = true;
                    }
                } else {
                    SharedPreferences browserPreferences = getSharedPreferences(
                            "SafeBrowsingServicePreferences", Context.MODE_PRIVATE);
                    boolean showDegradeDialog = browserPreferences.getBoolean("s1", false);
                    // The stored default of 2 selects launchMainIfAllowed, and armWarning stores 1
                    // to select the AOSP degrade screen.
                    int screenType = browserPreferences.getInt("s3", 2);
                    if (showDegradeDialog) {
                        if (screenType == 2) {
                            BrowsingWarningActivity.launchMainIfAllowed(this);
                        } else {
                            Intent degradeIntent = new Intent(this, BrowsingWarningActivityAOSP.class);
                            degradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            degradeIntent.putExtra("extra_show_degrade", true);
                            startActivity(degradeIntent);
                        }

                        // s2 counts how often the degrade screen has been shown. armWarning
                        // refuses to arm again once it is above zero.
                        int shownCount = browserPreferences.getInt("s2", 0);
                        shownCount++;

                        Editor degradeEditor = browserPreferences.edit();
                        degradeEditor.putInt("s2", shownCount);
                        degradeEditor.apply();
                    }

                    Editor editor = browserPreferences.edit();
                    // Clearing s1 limits the degrade screen to one display per arming.
                    editor.putBoolean("s1", false);
                    editor.apply();

                    stopSelf();
                    // Forces s0 to be stored as false and makes the method return
                    // START_NOT_STICKY.
                    enabled = false;
                }
            } else {
                historyInitialized = false;
                if (receiverRegistered) {
                    unregisterReceiver(packageReceiver);
                    receiverRegistered = false;
                }
                BrowserHistory.disableAll();
                stopSelf();
            }
            // Preferences are written only when the flag changed.
            if (enabled != sp.getBoolean("s0", false)) {
                Editor editor = sp.edit();
                editor.putBoolean("s0", enabled);
                editor.apply();
            }
        } else if (action.equals("com.telteno.ms.browserhistory.action.CHECK_STATE")) {
            // Reports 1 only if histories were initialized here and an instance is active, and 0
            // otherwise.
            BrowserHistory.broadcastState(this, historyInitialized && BrowserHistory.isRunning() ? 1 : 0);
        } else {
            // RESET and CLEAR_HISTORY may arrive before any enable, so the histories are built
            // lazily on pre-M releases.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !historyInitialized) {
                historyInitialized = true;
                BrowserHistory.initHistories(this);
            }

            if (action.equals("com.telteno.ms.browserhistory.action.RESET")) {
                BrowserHistory.pauseAll();
            } else if (action.equals("com.telteno.ms.browserhistory.action.CLEAR_HISTORY")) {
                BrowserHistory.clearAll();
            }
        }
        // Only an enabled service asks the system to restart it after being killed.
        return enabled ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        historyInitialized = false;
        if (receiverRegistered) {
            unregisterReceiver(packageReceiver);
            receiverRegistered = false;
        }
        BrowserHistory.disableAll();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static void armWarning() {
        // Uses the application instance because it is static and has no service context.
        Context appContext = MobileSecurityApplication.getInstance();
        SharedPreferences browserPreferences = appContext.getSharedPreferences(
                "SafeBrowsingServicePreferences", Context.MODE_PRIVATE);
        int shownCount = browserPreferences.getInt("s2", 0);

        if (shownCount > 0) {
            // the degrade screen is armed only if it has never been shown
            return;
        }

        Editor degradeEditor = browserPreferences.edit();
        degradeEditor.putBoolean("s1", true);
        degradeEditor.apply();

        degradeEditor = browserPreferences.edit();
        degradeEditor.putInt("s3", 1);
        degradeEditor.apply();
    }
}
