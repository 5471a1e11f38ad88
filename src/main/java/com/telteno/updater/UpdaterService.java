/*
 * Runs one update pass as an Android service, driven by a step machine and by the events an
 * UpdaterManagerClient reports back. onStartCommand lets only one run proceed at a time. It claims
 * the client, registers as its listener and, when the network check passes, calls runStep. Each
 * step either hands work to the client and waits for the next event, or advances at once by
 * calling runStep again. handleEvent maps each event code to advancing, rescheduling or ending the
 * run, and release unregisters, frees the claim and stops the service.
 */
package com.telteno.updater;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.common.PackageUtility;
import com.telteno.common.SoftwareUpdatePackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.updater.UpdaterManagerClient;

import app.scan.ActivationState;
import app.scan.ConnectivityObserver;
import app.scan.EventListener;
import app.scan.Events;
import app.scan.UpdateInfo;
import app.scan.NetworkState;
import app.scan.NotificationHelper;
import app.scan.ProtectionManager;
import app.scan.ScanVerdict;
import app.scan.SecureStorage;
import app.scan.SubscriptionManager;
import app.scan.UpdateScheduler;

public class UpdaterService extends Service implements EventListener {

    private static final String BUNDLE_SERVICE_TYPE_NAME = "com.telteno.updater.UpdaterService.SERVICE_TYPE";

    /**
     * Starts the service with the given type in the intent extras; a type of 0 makes
     * onStartCommand end the run at once.
     */
    public static synchronized void launch(final int serviceType) {
        final Context ctx = MobileSecurityApplication.getInstance();
        final Intent i = new Intent(ctx, UpdaterService.class);
        i.putExtra(BUNDLE_SERVICE_TYPE_NAME, serviceType);
        ctx.startService(i);
    }
    
    /**
     * Returns null, so the service cannot be bound and is only driven through startService.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Filled from the UpdateInfo of event 1 in handleEvents and reset at each run start;
     * prepareUpdate and checkDownloadComplete only treat a download as present when the URL is
     * non-empty and the size is positive.
     */
    private String updateUrl;

    private int downloadSize;
    private boolean resumable;
    private boolean ready = false;

    @Override
    public void onCreate() {
        super.onCreate();
        ActivationState.getInstance();
        // A build with in-app purchase verifies the purchase first (502) and is updated through
        // its store: it neither downloads update packages nor shows the update notification.
        ready = UiHelper.hasInAppPurchaseOption(getResources());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Created anew for each run that passes the claim; prepareUpdate and the -22 and -29 event
     * paths show notifications through it.
     */
    private NotificationHelper handler = null;
    private int serviceType = 0;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        ProtectionManager.getInstance();
        // A nonzero lastStartId means a run is already in progress, so this start only records its
        // id and asks for the default schedule. Keeping the newest id matters because release
        // passes it to stopSelfResult, which stops the service only for the latest start id.
        synchronized (lastStartId) {
            if (lastStartId != 0) {
                lastStartId = startId;
                UpdateScheduler.getInstance().scheduleDefault();
                return Service.START_NOT_STICKY;
            }
            lastStartId = startId;
            started = true;
        }

        if (SoftwareUpdatePackageUtility.isInstallHelperActive()) {
            // The install helper is busy, so the run ends and a retry is scheduled in 30 minutes
            // (30 * 60 * 1000 = 1,800,000 ms).
            UpdateScheduler.getInstance().scheduleUpdate(30 * 60 * 1000);
            release();
            return Service.START_NOT_STICKY;
        }

        // A null intent yields type 1, while an intent without the extra yields 0, which ends the
        // run.
        serviceType = 1;
        if (intent != null) {
            serviceType = intent.getIntExtra(BUNDLE_SERVICE_TYPE_NAME, 0);
        }

        if (serviceType == 0) {
            release();
            return Service.START_NOT_STICKY;
        }


        // Clears any pending update type, stored as the JSON of 0, before trying to claim the
        // updater client.
        final SecureStorage store = ApplicationSettings.isBatchEditing();
        store.storeValue(ApplicationSettings.Key.PENDING_UPDATE,
                store.gson.toJson(Integer.valueOf(0), int.class));

        
        // If the claim fails, no listener is added and the run ends with a retry in 30 minutes.
        boolean valid = UpdaterManagerClient.getInstance().claim(this);
        if (valid) {
            UpdaterManagerClient.getInstance().addListener(this);
        }
        if (!valid) {
            UpdateScheduler.getInstance().scheduleUpdate(30 * 60 * 1000);
            release();
            return Service.START_NOT_STICKY;
        }

        // Resets the step and the download data so that values from an earlier run are not reused
        // in this one.
        step = STEP_START;
        updateUrl = null;
        downloadSize = 0;
        resumable = false;
        handler = new NotificationHelper(MobileSecurityApplication.getInstance());

        final SecureStorage pendingStore = ApplicationSettings.isBatchEditing();
        pendingStore.storeValue(ApplicationSettings.Key.PENDING_UPDATE,
                pendingStore.gson.toJson(Integer.valueOf(0), int.class));
        // The run goes on only when the availability check with code 105 returns 1 and the
        // subscription service state is not Undefined.
        valid = NetworkState.checkAvailability(this, 105) == 1 &&
                SubscriptionManager.getInstance().getServiceState() != ServiceState.Undefined;
        if (valid) {
            runStep();
        }
        if (!valid) {
            // Otherwise the service type is kept as pending, the connectivity observer gets the
            // Events listener, and a retry is scheduled in 60000 ms, which is one minute.
            store.storeValue(ApplicationSettings.Key.PENDING_UPDATE,
                    store.gson.toJson(Integer.valueOf(serviceType), int.class));
            ConnectivityObserver.getInstance().addListener(Events.getInstance());
            UpdateScheduler.getInstance().scheduleUpdate(60000);
            release();
            return Service.START_NOT_STICKY;
        }
        // START_REDELIVER_INTENT is returned while a run waits for client events, so the system
        // redelivers this intent if the process dies.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * The step field holds the step whose action runs on the next runStep call. STEP_IDLE means no
     * run is active, and runStep throws if it is called in that step.
     */
    private static final int STEP_IDLE = 100;
    private static final int STEP_START = 101;
    private static final int STEP_CHECK_CONDITIONS = 102;
    private static final int STEP_CHECK_CTYPE = 103;
    private static final int STEP_CHECK_COMPLETED = 105;
    private static final int STEP_DOWNLOAD_COMPLETED = 106;
    private static final int STEP_REMOVE_SCHEDULE = 107;

    private int step = STEP_IDLE;
    /**
     * Holds the start id of the active run, or 0 when none is active; release resets it to 0.
     */
    private Integer lastStartId = Integer.valueOf(0);
    private static volatile boolean started = false;

    /**
     * True while a run (activation check, update, download) is active.
     */
    public static boolean isStarted() {
        return started;
    }

    /**
     * Ends the run but keeps the stored scheduled update time, unlike cancelScheduled.
     */
    private boolean abort() {
        step = STEP_IDLE;
        release();
        return true;
    }

    /**
     * Ends the run after clearing the stored scheduled update time and asking UpdateScheduler for
     * its default schedule.
     */
    private boolean cancelScheduled() {
        step = STEP_IDLE;
        ApplicationSettings.isBatchEditing().storeValue(ApplicationSettings.Key.SCHEDULED_UPDATE_TIME, (String) null);
        UpdateScheduler.getInstance().scheduleDefault();
        release();
        return true;
    }

    /**
     * Steps that hand work to the client return and wait for handleEvent to call runStep again.
     * The other steps advance by calling runStep recursively within the same call.
     */
    private boolean runStep() {
        boolean result = true;
        switch (step) {
        // Without ready, CHECK_CONDITIONS runs at once; with ready, notifyStart is sent and the
        // next step waits for an event.
        case STEP_START: {
            step = STEP_CHECK_CONDITIONS;
            if (ready) {
                UpdaterManagerClient.getInstance().notifyStart();
            } else {
                result = runStep();
            }
            break;
        }

        case STEP_CHECK_CONDITIONS: {
            step = STEP_CHECK_CTYPE;
            UpdaterManagerClient.getInstance().notifyUpdate(null, false);
            break;
        }

        // If the availability check with code 104 returns 1, the client is told to finish and the
        // run waits in CHECK_COMPLETED. Otherwise the update notice is prepared and the run ends
        // at REMOVE_SCHEDULE without the download check.
        case STEP_CHECK_CTYPE: {
            if (NetworkState.checkAvailability(this, 104) == 1) {
                step = STEP_CHECK_COMPLETED;
                UpdaterManagerClient.getInstance().notifyFinish();
            } else {
                step = STEP_REMOVE_SCHEDULE;
                prepareUpdate();
                result = runStep();
            }
            break;
        }

        case STEP_CHECK_COMPLETED: {
            result = checkDownloadComplete();
            break;
        }

        case STEP_DOWNLOAD_COMPLETED: {
            step = STEP_REMOVE_SCHEDULE;
            prepareUpdate();
            result = runStep();
            break;
        }

        // This is the final step: it clears the scheduled time, ends the run and tracks event 6 as
        // a success.
        case STEP_REMOVE_SCHEDULE: {
            result = cancelScheduled();
            TrackingHelper.getInstance().trackEvent(6, "automatic", Boolean.TRUE);
            break;
        }

        default:
            throw new IllegalArgumentException("unhandled step: " + step);
        }

        if (!result) {
            cancelScheduled();
            TrackingHelper.getInstance().trackEvent(6, "automatic", Boolean.FALSE);
        }
        return result;
    }

    /**
     * Sets DOWNLOAD_COMPLETED first, so both paths lead there. With no download data, with ready
     * set, or when the download is not resumable, it finishes at once; for example, a size of 0 or
     * a null URL goes straight on to REMOVE_SCHEDULE. Otherwise it calls notifyError on the client
     * and waits for the next event to run that step.
     */
    private boolean checkDownloadComplete() {
        step = STEP_DOWNLOAD_COMPLETED;
        if (downloadSize <= 0 || updateUrl == null || updateUrl.length() <= 0 || ready || !resumable) {
            return runStep();
        }

        UpdaterManagerClient.getInstance().notifyError();
        return true;
    }

    // Reacts to an event code reported by the updater.
    private void handleEvent(final int code) {
        
        switch (code) {

        // Codes -11 and 1 advance the run to its next step.
        case -11:
        case 1: {
            runStep();
            break;
        }

        // These codes end the run and clear the scheduled update time.
        case -28:
        case -27:
        case -26:
        case -25:
        case -24:
        case -21:
        case -18:
        case -17:
        case -16:
        case -15:
        case -14:
        case -13:
        case -12:
        case -10:
        case -9:
        case -8:
        case -7:
        case -6:
        case -5:
        case -1: {
            cancelScheduled();
            break;
        }

        // Clears the stored update info and promotion messages, shows notification -22, cleans the
        // update package and ends the run while keeping the scheduled time.
        case -29: {
            final Context ctx = getApplicationContext();
            final FsmsUpdateInformation managerObject = FsmsUpdateInformation.getInstance(ctx);
            managerObject.clearInfoXml();
            managerObject.clearPromotionMessages();
            handler.showNotification(-22);
            SoftwareUpdatePackageUtility.checkAndCleanPackage(ctx);
            abort();
            break;
        }

        // Resets protection and ends the run at once. Notification -43 is shown from a separate
        // thread 10 seconds later, after release has already run.
        case -22: {
            ProtectionManager.getInstance().reset(MobileSecurityApplication.getInstance());

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.showNotification(-43);
                }

            }).start();

            abort();

            break;
        }

        // Resets protection as for -22, but then clears the scheduled time instead of keeping it.
        case -23:
        case -20:
        case -3: {
            ProtectionManager.getInstance().reset(MobileSecurityApplication.getInstance());
            cancelScheduled();
            break;
        }

        // Keeps the scheduled time and retries in 900000 ms, which is 15 minutes.
        case -4:
        case -2: {
            step = STEP_IDLE;
            // self scheduling
            UpdateScheduler.getInstance().scheduleUpdate(900000L);
            release();
            break;
        }

        // Any other code ends the run and keeps the scheduled time.
        default: {   
            abort();
        }
        }
    }

    /**
     * Unregisters from and frees the client before stopping. Resetting lastStartId to 0 and
     * started to false lets the next onStartCommand begin a new run.
     */
    private void release() {
        UpdaterManagerClient.getInstance().removeListener(this);
        UpdaterManagerClient.getInstance().release(this);
        synchronized (lastStartId) {
            stopSelfResult(lastStartId);
            lastStartId = 0;
            started = false;
        }
    }

    /**
     * Cleans the update package. When event 1 supplied a download and ready is false, it shows
     * notification -3 with the URL and the size divided by 1024; for example, 2,097,152 gives
     * 2048.
     */
    private void prepareUpdate() {

        final FsmsUpdateInformation container = FsmsUpdateInformation.getInstance(this);

        container.getSettingValue9();

        SoftwareUpdatePackageUtility.checkAndCleanPackage(this);

        if (downloadSize > 0 && updateUrl != null
                && updateUrl.length() > 0 && !ready) {
            handler.showNotification(-3, updateUrl, downloadSize / 1024);
        }

    }

    /**
     * Only event 1 carries download data. The label becomes the URL, code becomes the size and
     * enabled becomes the resumable flag, all read later by checkDownloadComplete and
     * prepareUpdate.
     */
    private void handleEvents(final int code, final UpdateInfo info) {
        if (code == 1) {
            updateUrl = info.label;
            downloadSize = info.code;
            resumable = info.enabled;
        }
        handleEvent(code);
    }

    /**
     * The three state callbacks pass their code straight to handleEvent; only onItem also passes
     * an UpdateInfo.
     */
    @Override
    public final void onStateA(final int event) {
        handleEvent(event);
    }

    @Override
    public final void onItem(final int event, final UpdateInfo info) {
        handleEvents(event, info);
    }

    @Override
    public final void onStateB(final int event) {
        handleEvent(event);
    }

    @Override
    public final void onStateC(final int event) {
        handleEvent(event);
    }

    /**
     * Scan verdicts are ignored by this service.
     */
    @Override
    public final void onResult(final ScanVerdict evt) {
    }
}
