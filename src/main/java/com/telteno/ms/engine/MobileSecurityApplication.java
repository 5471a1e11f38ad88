/*
 * Holds the process-wide application instance and a one-shot init result that observers wait for.
 * The worker thread started in onCreate runs every UpgradeInformationHandler step and posts the
 * outcome to the main thread. There, onInitFinished records the result under the initObservers
 * lock and notifies a snapshot of the observers. addInitObserver, isInitialized and hasInitError
 * read the same locked state, so an observer registered before or after completion hears the
 * result once.
 */
package com.telteno.ms.engine;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.telteno.common.PackageUtility;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.ArrayList;

import app.scan.UpstreamEvent;

/**
 * The application. onCreate registers the activity tracking and the tracking helper, then runs
 * the init on a worker thread: the upgrade steps, which start the features once a service state
 * is defined. The result code reaches every init observer on the main thread: 1 is success,
 * -3 a full or failing storage and -2 any other failure.
 */
public class MobileSecurityApplication extends Application {

    /**
     * Told the init result once. SplashScreenActivity and WebReputationManager listen.
     */
    public interface IApplicationInitObserver {
        void onInitFinished(int result, Object attachment);
    }

    /**
     * Null until onCreate has run, so getInstance returns null before then.
     */
    private static MobileSecurityApplication instance;

    /**
     * Also the lock guarding initialized, initResult and initAttachment.
     */
    private final ArrayList<IApplicationInitObserver> initObservers = new ArrayList<>();

    private Handler handler;

    private boolean initialized;

    /**
     * Meaningful only once initialized is true. It is written once, on the main thread, under the
     * initObservers lock.
     */
    private int initResult;

    private Object initAttachment;

    public static MobileSecurityApplication getInstance() {
        return instance;
    }

    /**
     * The unknown-WiFi warning counts as the WiFi feature.
     */
    public static boolean isWifiFeatureEnabled() {
        return FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.isEnabled();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Bound to the main looper, so the init result is delivered on the main thread even though
        // the upgrade runs on a worker.
        handler = new Handler(Looper.getMainLooper());
        registerActivityLifecycleCallbacks(SecurityCodeCache.getInstance());
        // The file log (fsdump) that the scan engine's log lines go to; it writes only once
        // logging is enabled for a tag.
        UpstreamEvent.init(this, false, getPackageName(), "release", PackageUtility.getVersionName(this), "");
        TrackingHelper.getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = 1;
                try {
                    UpgradeInformation upgradeInformation = new UpgradeInformation(MobileSecurityApplication.this);
                    // Steps run in the enum's declaration order, and the first exception stops the
                    // remaining steps.
                    for (UpgradeInformationHandler step : UpgradeInformationHandler.values()) {
                        step.applyUpgrade(MobileSecurityApplication.this, upgradeInformation);
                    }
                } catch (SQLiteFullException | SQLiteDiskIOException e) {
                    result = -3;
                } catch (RuntimeException e) {
                    result = -2;
                }
                // A final copy, because the anonymous Runnable can capture only effectively final
                // locals and result is reassigned.
                final int code = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onInitFinished(code, null);
                    }
                });
            }
        }, "ApplicationInit").start();
    }

    private void onInitFinished(int result, Object attachment) {
        ArrayList<IApplicationInitObserver> observers;
        synchronized (initObservers) {
            initialized = true;
            initResult = result;
            initAttachment = attachment;
            // Observers may remove themselves from inside the callback.
            observers = new ArrayList<>(initObservers);
        }
        // Callbacks run outside the lock, so observer code never holds initObservers while it
        // works.
        for (IApplicationInitObserver observer : observers) {
            observer.onInitFinished(result, attachment);
        }
    }

    /**
     * An observer added after the init has finished is told the result at once.
     */
    public final void addInitObserver(IApplicationInitObserver observer) {
        boolean finished;
        synchronized (initObservers) {
            finished = initialized;
            // contains keeps an observer from being added, and so told, twice.
            if (!finished && !initObservers.contains(observer)) {
                initObservers.add(observer);
            }
        }
        // Runs outside the lock on the caller's thread, which need not be the main thread.
        if (finished) {
            observer.onInitFinished(initResult, initAttachment);
        }
    }

    public final void removeInitObserver(IApplicationInitObserver observer) {
        synchronized (initObservers) {
            initObservers.remove(observer);
        }
    }

    public final boolean isInitialized() {
        synchronized (initObservers) {
            return initialized;
        }
    }

    public final boolean hasInitError() {
        synchronized (initObservers) {
            // -2 and -3 both count as errors. Before init finishes this returns false, not an
            // error.
            return initialized && initResult < 0;
        }
    }

    /**
     * The background restriction warning was answered, so its 48 hour heartbeat timer restarts.
     */
    public final void onWarningHandled() {
        TrackingHelper.resetHeartbeatTimer();
    }

    /**
     * Stops the protection service and drops the init observers.
     */
    public final void shutdown() {
        stopService(new Intent(this, ProtectionService.class));
        synchronized (initObservers) {
            initObservers.clear();
        }
    }

    /**
     * Shuts down and ends the process.
     */
    public final void terminate() {
        shutdown();
        // Ends this process at once; nothing after the call runs.
        Process.killProcess(Process.myPid());
    }
}
