/*
 * Keeps a scan engine alive as an Android service, turns start commands into scans, and runs timed
 * checks on one main-thread Handler. onCreate builds the ScanService and reads the two enable
 * flags. When either flag is on, it acquires locks and registers receivers; onSettingChanged does
 * the same when a flag turns on and undoes most of it when both turn off. Start commands set the
 * charging and Wi-Fi flags and call beginSync, which posts the periodic and daily RepeatingTasks
 * only while charging, with the Wi-Fi requirement set and a network up. The bound and busy flags
 * keep onForegroundStopped from stopping the service; once both are clear it releases the locks
 * and calls stopSelf.
 */
package com.telteno.ufo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.telteno.ufo.network.NetworkStateChangeReceiver;

import java.util.Date;

import app.scan.AppLog;
import app.scan.ConnectionMonitor;
import androidx.core.app.NotificationCompat;
import app.scan.ScanNotifier;
import app.scan.ScanService;
import app.scan.UltralightSettings;
import app.scan.ShutdownThread;
import app.scan.TelemetryReport;
import app.scan.TelemetryReporter;
import app.scan.ThreatStore;
import app.scan.UsageTelemetry;

/**
 * Background service that keeps the scan engine running and schedules its
 * periodic work.
 */
public class UltralightService extends UltraLightServiceBase
    implements UltralightSettings.SettingListener {


    /**
     * Scan engine created in onCreate; scan requests, the binder returned by onBind and the
     * foreground notifier all go through it.
     */
    private ScanService manager;

    private ConnectionMonitor connectivityMonitor;

    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver systemEventReceiver;
    private PeriodicCheckTask periodicCheckTask;
    private DailyCheckTask dailyCheckTask;
    private DelayedCheckTask delayedCheckTask;

    private Handler handler;

    private UltralightSettings settings;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Set once onForegroundStopped has called stopSelf; onStartCommand then returns
     * START_NOT_STICKY instead of START_STICKY.
     */
    private boolean stopped = false;
    private boolean enabled;
    private boolean scheduleEnabled;
    private boolean bound;
    /**
     * While true, onForegroundStopped will not stop the service; set by scheduleDelayedCheck,
     * start type 1 and a successful beginSync, and cleared by onBind and by beginSync when it
     * releases the wake lock.
     */
    private boolean busy = false;
    /**
     * Refreshed from the sticky battery broadcast in registerReceivers and forced by start types
     * -8 and -7; beginSync needs it true.
     */
    private boolean charging = false;
    /**
     * Set by start type -5 and cleared by -6; beginSync schedules its tasks only while it is true.
     */
    private boolean wifiRequired = false;
    private boolean networkAvailable = false;

    /**
     * Id of the scan job that PeriodicCheckTask last queued (0 when it queued none); -1 until then.
     */
    private long periodicScanJobId = -1L;

    /**
     * Runs {@link #onRun(long)} once the interval has passed since the time
     * stored under the key, and reschedules itself while
     * {@link #shouldRerun(long)} allows it.
     */
    abstract class RepeatingTask implements Runnable {
        private final String key;
        private final int interval;

        RepeatingTask(String key, int interval) {
            this.key = key;
            this.interval = interval;
        }

        @Override
        public final void run() {
            // With no key the last run counts as time zero, so elapsed is the whole epoch time and
            // onRun fires at once.
            long now = System.currentTimeMillis();
            long last;

            if (key != null) {
                last = settings.getLong(key);
            } else {
                last = 0L;
            }

            long elapsed = now - last;
            long delay = interval;

            // Example with a 24-hour interval: a stored time 20 hours ago gives elapsed 20 h, so
            // onRun is skipped and delay becomes the remaining 4 hours; a stored time 30 hours ago
            // runs onRun and leaves delay at the full 24 hours.
            if (elapsed >= delay) {
                onRun(elapsed);
            } else {
                delay = last + delay - now;
            }

            // After onRun the delay is the full interval; none of the three subclasses reposts a
            // delay above 12 hours, so a task that has just run is not reposted by itself.
            if (shouldRerun(delay)) {
                handler.postDelayed(this, delay);
            }
        }

        abstract void onRun(long elapsed);

        abstract boolean shouldRerun(long delay);
    }

    final class PeriodicCheckTask extends RepeatingTask {
        PeriodicCheckTask() {
            // Interval 24 * 60 * 60000 ms is one day; the last run time is read from ULSETT_z17.
            super("ULSETT_z17", 24 * 60 * 60000);
        }

        @Override
        final boolean shouldRerun(long delay) {
            // Reposts only when the next run is at most 12 hours away and records that wait as
            // uptime; 4 hours left reposts, 22 hours left does not.
            boolean result = (delay <= 12 * 60 * 60000);

            if (result) {
                UsageTelemetry uptime = UsageTelemetry.getInstance(getBaseContext());

                uptime.recordUptime(delay);
            }

            return result;
        }

        @Override
        final void onRun(long elapsed) {
            UsageTelemetry uptime = UsageTelemetry.getInstance(getBaseContext());

            uptime.recordInterval(elapsed);

            // Flag ULSETT_a15 picks scan type 8 over 6; the returned job id is kept so beginSync
            // can cancel that scan.
            if (settings.getBoolean("ULSETT_a15")) {
                periodicScanJobId = manager.primaryWorker.enqueueScanByType(8, false, true, manager.modules);
            } else {
                periodicScanJobId = manager.primaryWorker.enqueueScanByType(6, false, true, manager.modules);
            }
        }
    }

    final class DailyCheckTask extends RepeatingTask {

        private Runnable task;

        DailyCheckTask() {
            super("ULSETT_z20", 24 * 60 * 60000);

            // The upload runs in this Runnable on a new thread started by onRun, not on the
            // Handler's thread.
            task = new Runnable() {
                @Override
                public final void run() {
                    UsageTelemetry telemetry = UsageTelemetry.getInstance(outerService().getBaseContext());
                    boolean shouldCommit = false;

                    try {
                        TelemetryReport report = telemetry.takeSnapshot();

                        if (report != null) {
                            TelemetryReporter reporter = new TelemetryReporter(outerService().getBaseContext());

                            shouldCommit = reporter.upload(report);

                            // Only a successful upload stamps ULSETT_z20, the key run() reads, so
                            // after a failed upload the next run() still finds the check due.
                            if (shouldCommit) {
                                outerService().settings.setLong("ULSETT_z20", (new Date()).getTime());
                            }
                        }
                    } finally {
                        // Runs even when takeSnapshot or upload throws, then with false; a null
                        // report also commits with false.
                        telemetry.commitSnapshot(shouldCommit);
                    }
                }
            };
        }



        @Override
        final boolean shouldRerun(long delay) {
            return (delay <= 12 * 60 * 60000);
        }

        final void onRun(long elapsed) {
            // Each due run starts a fresh Thread for the upload.
            new Thread(task).start();
        }


        /**
         * Gives the anonymous Runnable a reference to the enclosing service.
         */
        final UltralightService outerService() {
            return UltralightService.this;
        }
    }

    final class DelayedCheckTask extends RepeatingTask {

        DelayedCheckTask(int interval) {
            // With no key, run() treats the last run as time zero and calls onRun as soon as the
            // Handler delivers it; shouldRerun returning false makes it one-shot.
            super(null, interval);
        }

        @Override
        final boolean shouldRerun(long delay) {
            return false;
        }

        @Override
        final void onRun(long elapsed) {
            // Stamps ULSETT_z31 when the delayed scan is actually queued; start type 1 compares it
            // with the ULSETT_z30 stamp written at scheduling time.
            settings.setLong("ULSETT_z31", (new Date()).getTime());

            manager.primaryWorker.enqueueScanByType(7, false, false, manager.modules);
        }
    }

    private void scheduleDelayedCheck() {
        // Needs flag ULSETT_a11; since delayedCheckTask is never cleared in this class, at most
        // one delayed check is scheduled per service instance.
        if (!settings.getBoolean("ULSETT_a11") || (delayedCheckTask != null)) {
            return;
        }

        // Keeps onForegroundStopped from stopping the service before the posted check runs.
        busy = true;

        // Waits until one minute after boot: 15000 ms of uptime gives a 45000 ms delay, and any
        // uptime past 60000 gives 0.
        int delay = (int)Math.max(0, 60000 - SystemClock.elapsedRealtime());

        delayedCheckTask = new DelayedCheckTask(delay);
        handler.postDelayed(delayedCheckTask, delay);

        // Recorded when the check is scheduled; if the service dies before the task runs,
        // ULSETT_z31 stays older than this and start type 1 schedules it again.
        settings.setLong("ULSETT_z30", (new Date()).getTime());
    }

    private synchronized void setWifiLockHeld(boolean held) {
        // Acquires or releases only on a change of state, and does nothing before acquireLocks has
        // created the lock.
        if (held) {
            if ((wifiLock != null) && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } else if ((wifiLock != null) && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Unregisters a broadcast receiver, ignoring the error thrown when it is
     * not registered.
     */
    private void unregisterSafely(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException illegalState) {
            // Not registered.
        }
    }

    private synchronized void acquireLocks() {
        // The Wi-Fi lock is created once and held from here on; the wake lock is only created here
        // and is acquired later by beginSync. Both are created only when the WifiManager lookup
        // succeeds.
        WifiManager wm = (WifiManager)getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null) {
            if (wifiLock == null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "FS_UL_wifilock");
            }

            setWifiLockHeld(true);

            if (wakeLock == null) {
                PowerManager pm = (PowerManager)getBaseContext().getSystemService(Context.POWER_SERVICE);

                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FS_UL_wakelock");
            }
        }
    }

    private synchronized void registerReceivers() {
        // Created and registered once; unregisterReceivers nulls the field, so a later call
        // registers a fresh receiver.
        if (systemEventReceiver == null) {
            systemEventReceiver = new SystemEventListener();

            IntentFilter systemEventFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

            systemEventFilter.addAction(Intent.ACTION_SCREEN_ON);

            // Power and package broadcasts are added only on API 26 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                systemEventFilter.addAction(Intent.ACTION_POWER_CONNECTED);
                systemEventFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

                if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
                    IntentFilter packageEventFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);

                    packageEventFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                    // Package broadcasts carry a package: data URI, so they need their own filter
                    // with this scheme to match.
                    packageEventFilter.addDataScheme("package");
                    registerReceiver(systemEventReceiver, packageEventFilter);
                }
            }

            registerReceiver(systemEventReceiver, systemEventFilter);
        }

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // A null receiver only returns the current sticky battery intent, without registering
        // anything.
        Intent status = getBaseContext().registerReceiver(null, ifilter);
        int chargingState = BatteryManager.BATTERY_STATUS_UNKNOWN;

        if (status != null) {
            // A missing extra gives -1, which counts as not charging.
            chargingState = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }

        charging = ((chargingState == BatteryManager.BATTERY_STATUS_CHARGING) ||
            (chargingState == BatteryManager.BATTERY_STATUS_FULL));

        if (networkReceiver == null) {
            networkReceiver = new NetworkStateChangeReceiver();

            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // Refreshed on every call, even when the receivers were already registered.
        networkAvailable = connectivityMonitor.isConnected(getBaseContext());
    }

    private synchronized void unregisterReceivers() {
        // unregisterSafely tolerates a receiver that is not registered; the fields are nulled so
        // registerReceivers creates new ones.
        unregisterSafely(networkReceiver);
        unregisterSafely(systemEventReceiver);

        systemEventReceiver = null;
        networkReceiver = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // Writes a static field of ScanService, so the test flag is shared by every user of
            // that class.
            ScanService.initialized = intent.getBooleanExtra("extra_junit_test", false);
        }

        // While bound, onForegroundStopped will not stop the service.
        bound = true;

        busy = false;

        if (enabled || scheduleEnabled) {
            acquireLocks();
            registerReceivers();
        }

        manager.setRealtime(false);

        return manager.asBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // A RuntimeException from the engine constructor stops the service and is rethrown
            // wrapped, so onCreate fails.
            manager = new ScanService(getBaseContext(), this);
        } catch (RuntimeException certex) {
            stopSelf();
            throw new UltralightFatalInitializationException("Certificate configuration error.", certex);
        }

        settings = UltralightSettings.getInstance();
        // Changes to these two keys arrive in onSettingChanged.
        settings.addListener("ULSETT_a1", this);
        settings.addListener("ULSETT_a5", this);

        enabled = settings.getBoolean("ULSETT_a1");
        scheduleEnabled = settings.getBoolean("ULSETT_a5");

        if (enabled) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                if (enabled) {
                    manager.foregroundNotifier.startScanning();
                } else {
                    manager.foregroundNotifier.stopForeground();
                }
            }
        }

        AppLog.info("Ultralight", "Starting service.");

        /*
           A token server excludes a built-in app id and secret; without a
           server both of them are required.
         */
        boolean noServer = TextUtils.isEmpty("https://api.auth.example/v1/tokens");
        boolean hasId = !TextUtils.isEmpty(null);
        boolean hasSecret = !TextUtils.isEmpty(null);

        if (!noServer) {
            if (hasId || hasSecret) {
                throw new UltralightFatalInitializationException("Configuration error.", null);
            }
        } else if (!hasId || !hasSecret) {
            throw new UltralightFatalInitializationException("Configuration error.", null);
        }

        // Started before registerReceivers below reads connectivityMonitor.
        connectivityMonitor = ConnectionMonitor.getInstance();
        connectivityMonitor.beginCheck(this);

        // Created on onCreate's thread, the main thread, so every RepeatingTask runs there.
        handler = new Handler();
        periodicCheckTask = new PeriodicCheckTask();
        dailyCheckTask = new DailyCheckTask();

        if (enabled || scheduleEnabled) {
            acquireLocks();
            registerReceivers();
        }
    }

    @Override
    public void onDestroy() {
        // Leaves foreground only when no scan is running.
        if (isForeground() && !manager.isRunning()) {
            stopForegroundMode();
        }

        super.onDestroy();

        AppLog.info("Ultralight", "Stopping service.");

        connectivityMonitor.stopMonitoring();

        if (handler != null) {
            // A null token removes every pending task and message, including a pending delayed
            // check.
            handler.removeCallbacksAndMessages(null);
        }

        if ((wakeLock != null) && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // The scan is stopped first, then ShutdownThread receives the manager on a separate
        // thread.
        manager.stopScan();
        new ShutdownThread(manager).start();

        unregisterReceivers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // start false skips the foreground block; active true means work was queued, so the
        // service must not stop itself.
        boolean start = true;
        boolean active = false;
        // -2 marks a null intent, as on a sticky restart; an intent without the extra gives -1,
        // which falls to default.
        int action = -2;

        if (intent != null) {
            action = intent.getIntExtra("extra_data_starttype", -1);
        }

        switch (action) {
        case -10:
            scheduleDelayedCheck();
            break;
        // Types -9, -7 and -5 report beginSync's result as active; -8 and -6 still call it but
        // leave active false.
        case -9:
            active = beginSync();
            break;
        case -8:
            charging = false;
            beginSync();
            break;
        case -7:
            charging = true;
            active = beginSync();
            break;
        case -6:
            wifiRequired = false;
            beginSync();
            break;
        case -5:
            wifiRequired = true;
            active = beginSync();
            break;
        case -4: {
                // Every case except -2 is reachable only with a non-null intent, because a null
                // intent always yields -2.
                String mountPoint = intent.getStringExtra("extra_data_mountpoint");

                if (mountPoint != null) {
                    manager.queueFileTask(mountPoint, false, true);
                    active = true;
                }
            }
            break;
        case -3: {
                String packageName = intent.getStringExtra("extra_data_pkgname");

                if (packageName != null) {
                    manager.queueFileTask(packageName, true, false);
                    active = true;
                }
            }
            break;
        case -2:
            active = (intent == null);
            break;
        case 1: {
                busy = true;
                long lastStored = settings.getLong("ULSETT_z31");
                long lastSubmitted = settings.getLong("ULSETT_z30");

                // ULSETT_z31 older than ULSETT_z30 means a delayed check was scheduled but never
                // ran, e.g. z30 = 1000 and z31 = 900; a start within the first minute after boot
                // schedules it as well.
                if ((lastStored < lastSubmitted) || (SystemClock.elapsedRealtime() < 60000)) {
                    scheduleDelayedCheck();
                }

                synchronized (manager.lock) {
                    manager.cancelRequested = false;
                }
            }
            active = true;
            break;
        case 2: {
                String packageName = intent.getStringExtra("extra_data_pkgname");

                // Package scans run only while ULSETT_a1 is on.
                if ((packageName != null) && settings.getBoolean("ULSETT_a1")) {
                    boolean reinitialize = intent.getBooleanExtra("extra_data_is_update", false);

                    manager.scanOnWorker(packageName, true, reinitialize);
                    active = true;
                }
            }
            break;
        case 3: {
                String mountPoint = intent.getStringExtra("extra_data_mountpoint");

                if (mountPoint != null) {
                    // During the first minute after boot the mount point is not scanned; only the
                    // delayed check is scheduled and active stays false.
                    if ((SystemClock.elapsedRealtime() < 60000L)) {
                        scheduleDelayedCheck();
                    } else if (settings.getBoolean("ULSETT_a2")) {
                        manager.primaryWorker.scanPath(mountPoint, false, true, manager.modules);
                        active = true;
                    }
                }
            }
            break;
        default:
            start = false;
        }

        // On API 26+ every recognised start type enters foreground, since a service started with
        // startForegroundService must call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && start) {
            ScanNotifier notifier = manager.foregroundNotifier;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                UltralightSettings store = UltralightSettings.getInstance();
                int notificationId = store.getInt("ULSETT_z38");

                // Fallback id when none is configured.
                if (notificationId == 0) {
                    notificationId = 342424;
                }

                Notification notification = notifier.scanNotification;

                // Reuses the notifier's current notification, or builds one on the channel stored
                // under ULSETT_z39, using the notifier's default channel when that is empty.
                if (notification == null) {
                    String storedChannel = store.getString("ULSETT_z39");
                    String channelId = TextUtils.isEmpty(storedChannel) ? notifier.channelId : storedChannel;
                    Context context = notifier.context;

                    notification = notifier.buildNotification(notifier.label, new NotificationCompat.Builder(context, channelId));
                }

                notifier.service.startForeground(notificationId, notification);
            }

            // Foreground is dropped again at once when ULSETT_a1 is off and the engine is idle.
            if (!settings.getBoolean("ULSETT_a1") && manager.isIdle()) {
                stopForegroundMode();
            }
        }

        // With nothing queued and an idle engine the service tries to stop; START_NOT_STICKY is
        // returned once stopped is set, by this call or an earlier one.
        if (!active && manager.isIdle()) {
            onForegroundStopped();

            if (stopped) {
                return START_NOT_STICKY;
            }
        }

        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;

        // Receivers are dropped when a scan is still running at unbind.
        if (manager.isRunning()) {
            unregisterReceivers();
        }

        // Stopping is tried only when the wake lock is not held, that is, when no beginSync sync
        // holds it.
        if ((wakeLock == null) || !wakeLock.isHeld()) {
            onForegroundStopped();
        }

        // Returning false means onRebind is not called for later binds.
        return false;
    }

    @Override
    final protected void onForegroundStopped() {
        isForeground();

        // A foreground service is never stopped here.
        if (isForeground()) {
            return;
        }

        // Needs both bound and busy false; a SecurityException while releasing locks is printed
        // and the stop still goes ahead.
        if (!bound && !busy) {
            try {
                setWifiLockHeld(false);

                if ((wakeLock != null) && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (SecurityException badPermissionException) {
                badPermissionException.printStackTrace();
            }

            stopSelf();
            stopped = true;
        }
    }

    @Override
    public final void onSettingChanged(String key, Object value) {
        // The enable state before this change decides below whether locks and receivers are set up
        // or torn down.
        boolean thenEnabled = (enabled || scheduleEnabled);

        if ("ULSETT_a5".equals(key)) {
            // For these keys the value must be a Boolean; null or another type throws on the cast
            // or unboxing.
            scheduleEnabled = (Boolean)value;
        } else if ("ULSETT_a1".equals(key)) {
            enabled = (Boolean)value;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                if (enabled) {
                    manager.foregroundNotifier.startScanning();
                } else {
                    manager.foregroundNotifier.stopForeground();
                }
            }
        } else if ("ULSETT_a13".equals(key)) {
            // Turning ULSETT_a13 off calls removeExpiredCache with the current time.
            if (!(Boolean)value) {
                ThreatStore ts = ThreatStore.getInstance(ScanService.appContext);

                ts.removeExpiredCache(System.currentTimeMillis());
            }
        }

        // Off to on acquires locks and registers receivers; both off releases both locks and
        // unregisters the system event receiver, but leaves the network receiver registered.
        if (!thenEnabled && (enabled || scheduleEnabled)) {
            acquireLocks();
            registerReceivers();
        } else if (!enabled && !scheduleEnabled) {
            if ((wakeLock != null) && wakeLock.isHeld()) {
                wakeLock.release();
            }
            setWifiLockHeld(false);
            unregisterSafely(systemEventReceiver);
            systemEventReceiver = null;
        }
    }

    @SuppressLint("Wakelock")
    private boolean beginSync() {
        if (!enabled && !scheduleEnabled) {
            return false;
        }

        // periodicScanJobId is -1 until a periodic check has run a task.
        manager.cancelScan(periodicScanJobId);

        // Pending tasks are removed first, so the posts below never leave two copies queued.
        if ((handler != null) && (periodicCheckTask != null)) {
            handler.removeCallbacks(periodicCheckTask);
        }

        if ((handler != null) && (dailyCheckTask != null)) {
            handler.removeCallbacks(dailyCheckTask);
        }

        networkAvailable = connectivityMonitor.isConnected(getBaseContext());

        // Example: charging on Wi-Fi posts the periodic check after 5 minutes and the daily check
        // after 4; charging on mobile data posts them too, but releases the Wi-Fi lock and
        // acquires no wake lock.
        if (wifiRequired && charging && networkAvailable) {
            busy = true;

            boolean wifiAvailable = (connectivityMonitor.state == ConnectionMonitor.ConnectionState.WIFI_AVAILABLE);

            // wakeLock is used without a null check, so acquireLocks must have created it first.
            if (!wakeLock.isHeld() && wifiAvailable) {
                wakeLock.acquire();
                setWifiLockHeld(true);
            } else if (!wifiAvailable) {
                setWifiLockHeld(false);
            }

            if (enabled) {
                handler.postDelayed(periodicCheckTask, 5 * 60000);
            }

            if (scheduleEnabled) {
                handler.postDelayed(dailyCheckTask, 4 * 60000);
            }

            return true;
        } else if (wakeLock.isHeld()) {
            wakeLock.release();

            busy = false;
        }

        return false;
    }
}
