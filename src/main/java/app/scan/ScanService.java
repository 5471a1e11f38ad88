/*
 * Implements the IScanManager binder interface. Construction starts three pooled ScanWorker
 * threads, a primary ScanWorker and a DnsChecker, after marking the previous run's ThreatStore t1
 * rows that have c2 set to 0 or 1. Start methods call validateCredentials and then queue work on
 * the primary worker, the least-loaded pool worker or the DnsChecker. Path, exclusion and ignore
 * requests go to a RemovalHandler that is created and started on first use. Each queueing step
 * adds the task to the handler's tasks and then clears idle under the handler's monitor. Cancel
 * and stop calls run on new threads, and the setting calls write ULSETT keys through
 * UltralightSettings.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteCallbackList;
import android.text.TextUtils;

import com.telteno.ufo.ScannerModuleInfo;
import com.telteno.ufo.SettingException;
import com.telteno.ufo.UltraLightServiceBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ScanService extends IScanManager.Stub
{
    @SuppressLint("StaticFieldLeak")
    public static Context                  appContext;
    /**
     * Passed to every ScanWorker; listeners goes to the RemovalHandler, and scanCallbacks goes to
     * the DnsChecker.
     */
    public RemoteCallbackList<IScanListener>   statusCallbacks;
    public RemoteCallbackList<IScanCallback>   listeners;
    public RemoteCallbackList<IScanReporter>   scanCallbacks;

    DnsChecker                          syncWorker;
    ScanWorker[]                          workers;
    public ScanWorker                            primaryWorker;

    /**
     * Written only by setRealtime and read by isRunning, both while holding lock.
     */
    public boolean                 running=false;
    // A cancel request; a type-1 start of UltralightService clears it.
    public boolean                 cancelRequested=false;
    public Object                  lock=new Object();
    /**
     * Stays null until the first path, exclusion, ignore or file-task request creates it.
     */
    private RemovalHandler          taskRunner;
    private UltralightSettings          settings;
    public final ScanNotifier      foregroundNotifier;
    public static boolean                  initialized;
    /**
     * init always leaves this null, so the start methods pass null modules to the workers.
     */
    public List<ScanEntry>                 modules;

    public ScanService(Context app_context, UltraLightServiceBase srv)
    {
        // Set before init, because init and the notifier both use appContext.
        ScanService.appContext = app_context;
        foregroundNotifier = new ScanNotifier(ScanService.appContext,srv);
        init();
    }

    /**
     * Throws before any work is queued when ULSETT_z36 is empty and either ULSETT_z13 or
     * ULSETT_z14 is empty. setCredentials sets the latter two and setBearerToken sets the first.
     */
    private void validateCredentials()
    {
        if (!TextUtils.isEmpty("https://api.scanner.example/v1/tokens"))
        {
            boolean emptyValues = settings.getString("ULSETT_z13")
                                          .equals("")
                  || settings.getString("ULSETT_z14").equals("");
            boolean noKey = settings.getString("ULSETT_z36").equals("");
            if (emptyValues && noKey)
            {
                throw new IllegalStateException("Username or " +
                "password for the service not set.", null);
            }
        }
    }

    private void init()
    {
        // DoormanConfig is initialised before the settings instance is fetched and before any
        // worker is created.
        DoormanConfig.init(appContext, AlertController.Builder.createTaskList(),new RetryTimeouts());
        settings = UltralightSettings.getInstance();
        statusCallbacks=new RemoteCallbackList<>();
        listeners=new RemoteCallbackList<>();
        scanCallbacks=new RemoteCallbackList<>();

        workers=new ScanWorker[3];
        // All pool workers share the same status callbacks, notifier and ThreatStore.
        for (int i=0;i<workers.length;i++)
        {
            workers[i]=new ScanWorker(statusCallbacks,
                                    foregroundNotifier,
                                    ThreatStore.getInstance(appContext));
        }
        this.primaryWorker=new ScanWorker(statusCallbacks,
                                        foregroundNotifier,
                                        ThreatStore.getInstance(appContext));
        this.syncWorker=new DnsChecker(foregroundNotifier,
                                       ThreatStore.getInstance(appContext),
                                       scanCallbacks);

        // mark jobs still pending or running from the previous service run as interrupted
        ThreatStore dbsec = ThreatStore.getInstance(appContext);
        ContentValues values = new ContentValues();
        values.put("c2", Integer.valueOf(3));
        values.put("c5", Integer.valueOf(100));
        StringBuilder where = new StringBuilder("c2 = 1 OR c2 = 0");
        int failed = dbsec.db.updateRows("t1", values, where.toString(), null);
        // Observers of itemUri are notified only when at least one row changed.
        if (failed > 0)
        {
            Uri uri = dbsec.itemUri;
            if (dbsec.resolver != null)
            {
                dbsec.resolver.notifyChange(uri, null);
            }
            // Locale.US keeps the count formatted with ASCII digits.
            String msg = String.format(Locale.US,
                    "%d jobs were not completed properly last time service was running.",
                    Integer.valueOf(failed));
            if (msg != null)
            {
                AppLog.warn("Ultralight", msg);
            }
        }
        List<ScanEntry> enabledScanModules=new ArrayList<>();
        if (enabledScanModules.size() == 0)
        {
            modules=null;
        }
        else
        {
            modules=enabledScanModules;
            enabledScanModules.size();
        }
        this.taskRunner=null;
        // Threads start only after every field they receive has been set up.
        for (ScanWorker worker : workers)
        {
            worker.thread.getId();
            worker.thread.start();
        }
        primaryWorker.thread.getId();
        primaryWorker.thread.start();
        syncWorker.thread.getId();
        syncWorker.thread.start();
    }

    /**
     * Queues a type-5 scan (CompositeScan: the installed apps, then external storage) on the
     * primary worker and returns its scan id.
     */
    @Override
    public long startAppsAndStorageScan(boolean stopOnError)
    {
        final long scanId;
        // An IllegalStateException from the check reaches the binder caller, and no scan id is
        // allocated.
        validateCredentials();
        scanId = primaryWorker.enqueueScanByType(5, stopOnError, false, modules);
        return scanId;
    }

    /**
     * Queues a DNS check (an ArchiveScanTask) on the sync worker, DnsChecker, and returns that
     * task's id.
     */
    @Override
    @Deprecated
    public long startDnsCheck()
    {
        validateCredentials();
        DnsChecker checker = syncWorker;
        // The id comes from the checker's own counter, so it is unique only among DNS checks.
        ScanTask task = new ArchiveScanTask(checker.counter.getAndIncrement());
        checker.tasks.add(task);
        // The task is added before idle is cleared, and idle is written under the checker's
        // monitor.
        synchronized (checker)
        {
            checker.idle = false;
        }
        return task.jobId;
    }

    /**
     * Queues a type-4 scan (ExternalStorageScan) on the primary worker and returns its job id.
     * stopOnError is stored in the job's stop_on_error column (c4) and ends the job on a plain
     * scan ERROR.
     */
    @Override
    public long startStorageScan(boolean stopOnError)
    {
        validateCredentials();
        return primaryWorker.enqueueScanByType(4, stopOnError, false, modules);
    }

    /**
     * Queues a type-3 scan (PackageEnumerationJob: the APKs of all installed packages), never
     * quick, and returns its id.
     */
    @Override
    public long startInstalledAppsScan()
    {
        validateCredentials();
        final long scanId;
        scanId = primaryWorker.enqueueScanByType(3, false, false, modules);
        return scanId;
    }

    @Override
    public void setRealtime(boolean real_time)
    {
        // Written under lock so that isRunning, which reads under the same lock, sees the latest
        // value.
        synchronized(lock) { this.running=real_time; }
    }

    @Override
    public boolean showNotification(Notification n, int id)
    {
        ScanNotifier notifier = foregroundNotifier;
        // A null notification or an id of 0 returns false and changes nothing.
        if (n != null && id != 0)
        {
            notifier.scanNotification = n;
            // ULSETT_z33 records that a caller-supplied notification is shown; resetScanner sets
            // it back to false.
            UltralightSettings.getInstance().setBoolean("ULSETT_z33", true);
            notifier.service.startForegroundMode(id, n);
            // Notification channels exist only from Android O, so the channel id is stored only
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                String ID = n.getChannelId();
                if (!TextUtils.isEmpty(ID) && id != 0)
                {
                    UltralightSettings store = UltralightSettings.getInstance();
                    store.setString("ULSETT_z39", ID);
                    // ULSETT_z38 is written directly through the prefs editor, and only when the
                    // key has a default and differs from id. Listeners hear of the change only if
                    // the commit succeeds.
                    if (store.defaults.containsKey("ULSETT_z38") && store.getInt("ULSETT_z38") != id)
                    {
                        SharedPreferences.Editor editor = store.prefs.edit();
                        editor.putInt("ULSETT_z38", id);
                        if (editor.commit())
                        {
                            store.notifyListeners("ULSETT_z38", Integer.valueOf(id));
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void resetScanner()
    {
        ScanNotifier notifier = foregroundNotifier;
        UltralightSettings.getInstance().setBoolean("ULSETT_z33", false);
        notifier.scanNotification = null;
        // While scanning, the service stays in the foreground showing the label notification;
        // otherwise it leaves the foreground.
        if (notifier.scanning)
        {
            Notification notification = notifier.buildNotification(notifier.label, notifier.channel);
            notifier.service.startForegroundMode(342424, notification);
            return;
        }
        notifier.service.stopForegroundMode();
    }

    @Override
    public boolean attachLogger(ILogger logger)
    {
        // A null logger is rejected and the current sink stays in place.
        if (logger == null)
        {
            return false;
        }
        AppLog.setSink(logger);
        return true;
    }

    @Override
    public boolean excludePaths(final List<String> paths)
    {
        // The handler is created and its thread started on first use; scanPaths,
        // setInfectionIgnored and queueFileTask do the same.
        if ( taskRunner == null)
        {
            taskRunner=new RemovalHandler(foregroundNotifier,
                                         ThreatStore.getInstance(appContext),
                                         listeners);
            taskRunner.thread.getId();
            taskRunner.thread.start();
        }
        RemovalHandler runner = taskRunner;
        ScanTask task;
        // Differs from scanPaths in the true flag and in not checking for a null or empty list.
        task=new PathScan(runner.nextId.getAndIncrement(), true, paths);
        runner.tasks.add(task);
        synchronized (runner)
        {
            runner.idle = false;
        }
        // True when the queued task has a positive job id.
        return task.jobId>0;
    }

    @Override
    public boolean scanPaths(final List<String> paths)
    {
        // Rejected before any handler is created.
        if (paths == null || paths.isEmpty())
            return false;

        if ( taskRunner == null)
        {
            taskRunner=new RemovalHandler(foregroundNotifier,
                                         ThreatStore.getInstance(appContext),
                                         listeners);
            taskRunner.thread.getId();
            taskRunner.thread.start();
        }
        RemovalHandler runner = taskRunner;
        ScanTask task;
        task=new PathScan(runner.nextId.getAndIncrement(), false, paths);
        runner.tasks.add(task);
        synchronized (runner)
        {
            runner.idle = false;
        }
        return task.jobId>0;
    }

    /**
     * Sets the intent that the scan notification opens when tapped (ScanNotifier.settingsIntent).
     */
    @Override
    public void setSettingsIntent(final Intent intent)
    {
        foregroundNotifier.settingsIntent = intent;
        // The intent is also saved as a URI string in ULSETT_z16; a null intent saves "".
        settings.setString("ULSETT_z16",
                           intent == null ? "" :
                           intent.toUri(0));
    }

    @Override
    @Deprecated
    public void cancelDnsCheck(long checkId)
    {
        // Negative ids are ignored.
        if (checkId < 0)
        {
            return;
        }

        final ScanService s=this;
        // Runs on a new thread so the binder call returns at once. An id of 0 is passed through,
        // whereas cancelScan ignores it.
        new Thread()
        {
            @Override
            public void run()
            {
                s.syncWorker.cancelScan(checkId);
            }
        }.start();
    }

    @Override
    public void stopScan()
    {
        final ScanService s=this;
        new Thread()
        {
            @Override
            public void run()
            {
                // Stops each pool worker and then the primary worker; the DnsChecker and the
                // RemovalHandler are not stopped.
                for (ScanWorker worker : workers)
                {
                    worker.stopScan();
                }
                s.primaryWorker.stopScan();
            }
        }.start();
    }

    /**
     * Cancels the scan job with this id on the pool and primary workers: a queued job is dropped,
     * a running one is cancelled.
     */
    @Override
    public void cancelScan(long scanId)
    {
        // Zero and negative ids are ignored.
        if (scanId <= 0)
        {
            return;
        }

        final ScanService s=this;
        final long jobId=scanId;
        new Thread()
        {
            @Override
            public void run()
            {
                // Every worker is asked, because the id does not say which worker holds the job.
                for (ScanWorker worker : workers)
                {
                    worker.cancelScan(jobId);
                }
                s.primaryWorker.cancelScan(jobId);
            }
        }.start();
    }

    @Override
    public void setInfectionIgnored(long infectionId, boolean ignored)
    {
        if (this.taskRunner == null)
        {
            this.taskRunner = new RemovalHandler(foregroundNotifier,
                                                 ThreatStore.getInstance(appContext),
                                                 listeners);
            taskRunner.thread.getId();
            taskRunner.thread.start();
        }
        RemovalHandler runner = this.taskRunner;
        // The task's id is not returned, so the caller cannot follow or cancel it.
        TimedScan task = new TimedScan(runner.nextId.getAndIncrement(), infectionId, ignored);
        runner.tasks.add(task);
        synchronized (runner)
        {
            runner.idle = false;
        }
    }

    public void queueFileTask(String path, boolean flag, boolean extraFlag)
    {
        // The handler is created even when path is null, but in that case nothing is queued.
        if (this.taskRunner == null)
        {
            this.taskRunner = new RemovalHandler(foregroundNotifier,
                                                 ThreatStore.getInstance(appContext),
                                                 listeners);
            taskRunner.thread.getId();
            taskRunner.thread.start();
        }
        RemovalHandler runner = this.taskRunner;
        if (path != null)
        {
            ScanPathRequest task = new ScanPathRequest(runner.nextId.getAndIncrement(), path, flag, extraFlag);
            runner.tasks.add(task);
            synchronized (runner)
            {
                runner.idle = false;
            }
        }
    }

    @Override
    public void removeListener(IScanListener listener)
    {
        if (listener != null)
        {
            statusCallbacks.unregister(listener);
        }
    }

    @Override
    public boolean addListener(IScanListener listener)
    {
        return listener != null && statusCallbacks.register(listener);
    }

    @Override
    public boolean registerCallback(IScanCallback scanCallback)
    {
        if (scanCallback != null)
        {
            boolean valid = listeners.register(scanCallback);
            if (valid)
            {
                // Totals are replayed to the new callback only when a handler already exists.
                if (this.taskRunner != null)
                {
                    this.taskRunner.replayTotal(scanCallback);
                }
            }
            return valid;
        }
        return false;
    }

    @Override
    public void unregisterCallback(IScanCallback scanCallback)
    {
        if (scanCallback != null)
        {
            listeners.unregister(scanCallback);
        }
    }

    @Override
    public boolean registerReporter(IScanReporter scanReporter)
    {
        return scanReporter != null && scanCallbacks.register(scanReporter);
    }

    @Override
    public void unregisterReporter(IScanReporter scanReporter)
    {
        if (scanReporter != null)
        {
            scanCallbacks.unregister(scanReporter);
        }
    }

    @Override
    public long startScanOf(String path, boolean stopOnError)
    {
        validateCredentials();
        final long scanId;
        // A null path returns 0 without queuing, but only after the credential check has passed.
        if (path != null)
        {
            scanId = primaryWorker.scanPath(path, stopOnError,false, modules);
        }
        else
        {
            scanId = 0L;
        }
        return scanId;
    }

    /**
     * Returns the id of the queued job, or 0 when nothing was queued.
     */
    @Override
    public long startPackageScan(String packageName)
    {
        validateCredentials();
        // Queues an InstalledAppScan of that package, neither quick nor exclusive.
        return scanOnWorker(packageName, false,false);
    }

    /**
     * The pool workers, the primary worker and the DnsChecker must all be idle; the RemovalHandler
     * is not checked.
     */
    public boolean isIdle()
    {
        boolean idle = true;
        for (ScanWorker worker : workers)
        {
            // Short-circuits, so workers after the first busy one are not asked.
            idle = idle && worker.isIdle();
        }
        idle = idle && primaryWorker.isIdle() && syncWorker.isIdle();
        return idle;
    }

    public boolean isRunning()
    {
        boolean result;
        synchronized(lock)
        {
            result = running;
        }
        return result;
    }

    /**
     * Stores how DoormanTokenCache authenticates to the token server (ULSETT_z27): 0 sends the
     * stored credentials as username/password_sha1, 1 as domain/id, 2 sends the bearer token.
     */
    @Override
    public boolean setAuthType(int authType)
    {
        // Any other value returns false without writing anything.
        if (authType == 0 || authType == 1 || authType == 2)
        {
            return settings.setLong("ULSETT_z27", authType);
        }
        return false;
    }
    /**
     * Stores which scan service the cloud lookups use (ULSETT_z29): 1 selects the "gen" entries
     * of the service settings, 0 the "fso" ones (see ScanUploader and AuthLookupTask).
     */
    @Override
    public boolean setScanServiceType(long serviceType)
    {
        // Because of short-circuiting, an invalid value is never written.
        return ((serviceType == 0 || serviceType == 1) && settings.setLong("ULSETT_z29", serviceType));
    }

    /**
     * Stores the OAuth2 bearer token (ULSETT_z36) that DoormanTokenCache sends as the
     * Authorization header, and selects that auth type (2 in ULSETT_z27).
     */
    @Override
    public boolean setBearerToken(String token)
    {
        if (TextUtils.isEmpty(token)) return false;
        // Stores 2 in ULSETT_z27 first; if that write fails, the token is not stored.
        return settings.setLong("ULSETT_z27", 2) && settings.setString("ULSETT_z36", token);
    }

    @Override
    public boolean isScanning(String path)
    {
        // Despite its name, this stores the path in ULSETT_z19 and returns whether that write
        // succeeded.
        return settings.setString("ULSETT_z19", path);
    }

    /**
     * Stores the cloud-scan client name (ULSETT_z13) and secret (ULSETT_z14) that DoormanTokenCache
     * sends to the token server.
     */
    @Override
    public boolean setCredentials(String clientName, String clientSecret)
    {
        if (TextUtils.isEmpty(clientName) || TextUtils.isEmpty(clientSecret)) return false;
        // If the name is stored but storing the secret fails, the name stays stored; a
        // SettingException returns false.
        try
        {
            return settings.setString("ULSETT_z13",clientName) &&
                   settings.setString("ULSETT_z14",clientSecret);
        }
        catch(SettingException e)
        {
            return false;
        }
    }

    /**
     * Stores the token server address (ULSETT_z37) that DoormanTokenCache and DoormanHelper use
     * instead of the built-in doorman tokens URL.
     */
    @Override
    public boolean setTokenEndpoint(String url)
    {
        if (TextUtils.isEmpty(url)) return false;
        return settings.setString("ULSETT_z37",url);
    }

    @Override
    public boolean enableModule(String moduleName, boolean enable)
    {
        if (moduleName == null)
        {
            return false;
        }

        // ULSETT_a4 can be toggled without credentials. For any other key, the check throws when
        // credentials are missing.
        if (!moduleName.equals("ULSETT_a4"))
        {
            validateCredentials();
        }

        return settings.setBoolean(moduleName, enable);
    }

    @Override
    public boolean isAllowed(String key)
    {
        try
        {
            // A SettingException from the lookup gives false.
            return settings.getBoolean(key);
        }
        catch(SettingException e)
        {
            return false;
        }
    }

    @Override
    public ScannerModuleInfo getModuleInfo()
    {
        return new ScannerModuleInfo("1.6.270600");
    }

    /**
     * Codes run from 1 to 13 in declaration order, and each label is the constant's name.
     */
    public enum ScanStatus
    {
        ERROR(1),
        UNKNOWN(2),
        CLEAN(3),
        INFECTED(4),
        INFECTED_PUA(5),
        CANCELLED(6),
        EXPIRED(7),
        UNKNOWN_PARTIAL(8),
        AUTHENTICATION_ERROR(9),
        USE_SKELETON(10),
        UNKNOWN_SKIPPED(11),
        IDLE_SCAN_SIZE_LIMIT_EXCEEDED(12),
        ERROR_NO_NETWORK(13);

        public final int code;
        public final String label;

        ScanStatus(int code)
        {
            this.code = code;
            this.label = name();
        }
    }

    /**
     * Sets no context and starts no threads; workers holds a single null slot.
     */
    protected ScanService()
    {
        settings=null;
        foregroundNotifier=null;
        workers=new ScanWorker[1];
        workers[0]=null;
        primaryWorker=null;
        syncWorker=null;
    }

    /**
     * A null package name returns 0. The first idle pool worker in array order takes the job.
     * Otherwise the worker with the fewest pending jobs takes it, and the strict < means the
     * earliest worker wins a tie: pending counts 4, 2, 2 pick index 1.
     */
    public long scanOnWorker(String packageName, boolean quickScan, boolean exclusive)
    {
        if (packageName==null) return 0L;
        final long[] re = new long[1];

        int less_loaded=0;
        int loaded=Integer.MAX_VALUE;
        for (int j=0;j<workers.length;j++)
        {
            if (workers[j].isIdle())
            {
                re[0] = workers[j].scanSingleFile(packageName, quickScan, exclusive);
                return re[0];
            }
            int c=workers[j].pendingCount();
            if (c<loaded)
            {
                less_loaded=j;
                loaded=c;
            }
        }
        return workers[less_loaded].scanSingleFile(packageName, quickScan, exclusive);
    }
}
