/*
 * Runs one background worker that handles license activation and update checks, promotion
 * refreshes, purchase queries and update downloads for a single client Handler. The client gets
 * the singleton, calls attach, then posts request 502, 503, 505 or 506 to handler. handleMessage
 * runs each request on the worker thread and answers with the same what code and a result in arg1:
 * 1 for success, a negative value for a failure. The update found by a 503 request stays in fields
 * for a later 506 download. When a reply finds no client attached, the worker thread is stopped,
 * and the next attach starts another.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.telteno.common.PackageUtility;
import com.telteno.core.GenericService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.UiHelper;
import com.telteno.promotionmessage.PromotionService;
import com.telteno.updater.UpdaterService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance receives client requests, purchase-flow completions and connectivity changes,
 * because it is also the purchase callback and a connectivity listener.
 */
public final class Events implements Handler.Callback, PurchaseFlow.PurchaseCallback, ConnectivityObserver.ConnectivityListener {
    /**
     * Created when the class loads, and also used as the lock object inside getInstance.
     */
    private static Events sInstance = new Events();
    /**
     * Worker-thread handler that clients post requests to. It is null before the first attach and
     * again after stopHandlerThread, so a client must attach before posting.
     */
    public Handler handler;
    private HandlerThread handlerThread;
    /**
     * The only target for replies and progress messages. It is read and written under this
     * instance's monitor because the worker thread reads it while other threads may attach or
     * detach.
     */
    private Handler clientHandler;
    private final Context context;
    private UpdateManagerHelper downloader = null;
    private final PurchaseFlow client;
    /**
     * Progress marker written by the worker thread and volatile so other threads see the latest
     * value; it is 0 only until the first getInstance call.
     */
    public volatile int state = 0;
    /**
     * Set by a successful 503 request when a newer version is available, and read by 506 to decide
     * whether to download. updateSize is the expected package length in bytes, which the download
     * is checked against.
     */
    private String updateVersion = null;
    private int updateSize = 0;
    private boolean updateMandatory = false;

    /**
     * Builds the purchase flow only when the app resources offer in-app purchases. Otherwise
     * client stays null and every 502 request replies at once.
     */
    private Events()
    {
        context = MobileSecurityApplication.getInstance();
        if (UiHelper.hasInAppPurchaseOption(context.getResources())) {
            client = new PurchaseFlow(context,
                    "https://iaps.sp.vendor.example/inapp/v1/app",
                    "IAP_APP_ID_PLACEHOLDER",
                    this,
                    ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.SAFE_USER_UUID));
        } else {
            client = null;
        }
    }

    /**
     * Returns the shared instance. The first call also resets it: notifications are cancelled, any
     * leftover download.tmp is deleted, the update fields are cleared and state moves from 0 to
     * 61, so the reset never repeats. The downloader helper is created lazily under the same lock.
     */
    public static final Events getInstance()
    {
        synchronized (sInstance)
        {
            // Reset the update state on first use
            if (sInstance.state == 0)
            {
                final Events events = sInstance;
                events.cancelNotifications();
                events.context.getFileStreamPath("download.tmp").delete();
                events.updateVersion = null;
                events.updateSize = 0;
                events.updateMandatory = false;
                events.state = 61;
            }
            if (sInstance.downloader == null)
            {
                sInstance.downloader = new UpdateManagerHelper(sInstance.context);
            }
        }
        return sInstance;
    }

    /**
     * Starts the worker thread only when none is running, then makes listener the reply target,
     * replacing any earlier client. After the thread has been stopped, the next call brings up a
     * new thread and handler.
     */
    public final synchronized void attach(Handler listener) {
        if (handler == null) {
            handlerThread = new HandlerThread("UpdateManagerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);
        }
        clientHandler = listener;
    }

    /**
     * Clears the reply target only when the caller is the current client, so a late detach from an
     * old client cannot cut off a newer one. The thread keeps running until its next reply finds
     * no client.
     */
    public final synchronized void detach(Handler listener) {
        if (listener == clientHandler) {
            clientHandler = null;
        }
    }

    @Override
    public final boolean handleMessage(android.os.Message msg) {
        switch (msg.what) {
            // Purchase-query request. If a purchase flow exists and the version string is
            // non-empty, an idle flow is moved to QUERY_PRODUCT_IDS and started with that version
            // as its pending SKU. If either is missing, requestUpdateQuery replies at once.
            case 502: {
                state = 62;
                final String sku = FsmsUpdateInformation.getInstance(context).getVersionString();
                if (client != null && sku.length() != 0) {
                    final PurchaseFlow purchaseFlow = client;
                    final String version = FsmsUpdateInformation.getInstance(context).getVersionString();
                    // A running purchase query completes the request right away
                    if (purchaseFlow.state != PurchaseFlow.PurchaseState.IDLE) {
                        purchaseFlow.listener.onComplete(null);
                    } else {
                        purchaseFlow.state = PurchaseFlow.PurchaseState.QUERY_PRODUCT_IDS;
                        purchaseFlow.pendingSku = version;
                        purchaseFlow.helper.start();
                    }
                } else {
                    requestUpdateQuery();
                }
                break;
            }
            // Activation or update request: obj carries the activation code, where null means a
            // plain update check, and arg1 1 selects long-key activation. The update fields are
            // cleared first, so a failed request never leaves an earlier update offer behind.
            case 503: {
                final String activationCode = (String) msg.obj;
                final boolean longKey = msg.arg1 == 1;
                state = 64;
                cancelNotifications();
                updateVersion = null;
                updateSize = 0;
                updateMandatory = false;
                final int result = activateLicense(activationCode, longKey);
                // Only a successful activation does the following: records the update date, sends
                // 101 to the subscription handler, provisions the tenant once and looks for a
                // newer version.
                if (result == 1) {
                    final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
                    final ServerTimeClock clock = ServerTimeClock.getInstance();
                    // -1000 means that no server time is known
                    final Date date = clock.timeOffset != -1000L
                            ? new Date(clock.timeOffset)
                            : NtpTimeClock.getInstance(context).getCurrentDate();
                    settings.putDate(ApplicationSettings.Key.LAST_UPDATE_DATE, date);
                    final SubscriptionManager statusUpdater = SubscriptionManager.getInstance();
                    final Message statusMessage = statusUpdater.handler.obtainMessage(101);
                    statusUpdater.handler.sendMessage(statusMessage);
                    // Provisioning runs once: the flag is cleared even when the tenant value is
                    // empty, and in that case the stored TENANT_ID is left unchanged.
                    if (settings.getBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED)) {
                        final String tenantId = FsmsUpdateInformation.getInstance(context).getInfoXmlValue(34);
                        if (!TextUtils.isEmpty(tenantId)) {
                            settings.putString(ApplicationSettings.Key.TENANT_ID, tenantId);
                        }
                        settings.putBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED, false);
                        PushUtils.initFirebase(context);
                        // Fetch the FCM token
                        FirebaseMessaging.getInstance().getToken()
                                .addOnCompleteListener(new TokenFetchListener());
                    }
                    updateVersion = null;
                    updateSize = 0;
                    updateMandatory = false;
                    final FsmsUpdateInformation information = FsmsUpdateInformation.getInstance(context);
                    final String availableVersion = information.getInfoXmlValue(9);
                    // A version name that cannot be parsed counts as 0.0.0, so any parseable
                    // available version above it is offered.
                    Version installed = Version.parse(PackageUtility.getVersionName(context));
                    if (installed == null) {
                        installed = Version.parse("0.0.0");
                    }
                    final Version available = Version.parse(availableVersion);
                    if (available != null) {
                        // Compare the available version with the installed one
                        final int difference;
                        // The parts are compared in order and the first one that differs decides.
                        // Installed 2.3.9 against available 2.4.0 gives minor 4 - 3 = 1, so an
                        // update is offered. Available 2.3.8 gives patch 8 - 9 = -1, so none is
                        // offered.
                        if (available.major != installed.major) {
                            difference = available.major - installed.major;
                        } else if (available.minor != installed.minor) {
                            difference = available.minor - installed.minor;
                        } else if (available.patch == installed.patch) {
                            difference = 0;
                        } else {
                            difference = available.patch - installed.patch;
                        }
                        if (difference > 0) {
                            updateVersion = availableVersion;
                            // The mandatory flag is read only when an update is actually offered.
                            updateMandatory = information.isFlagEnabled21();
                        }
                    }
                    if (updateVersion != null) {
                        // The size value must be a decimal integer, or Integer.parseInt throws
                        // NumberFormatException. A size of 0 later makes 506 skip the download.
                        updateSize = Integer.parseInt(information.getInfoXmlValue(10));
                    }
                }
                // The EULA check runs whatever the activation result was. An earlier initial
                // acceptance is migrated when no accepted version is recorded yet, and a
                // notification appears when a newer EULA exists.
                if (!TextUtils.isEmpty(EulaVersionManager.fetchLatestEulaVersion(context))) {
                    if (TextUtils.isEmpty(ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION))
                            && ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED)) {
                        EulaVersionManager.migrateEulaAcceptance();
                    }
                    if (EulaVersionManager.hasNewEula()) {
                        new NotificationHelper(context).showNotification(-51, new Object[0]);
                    }
                }
                state = 65;
                ActivationState.getInstance();
                // The reply carries the result code in arg1 and the update offer in obj; the
                // offer's version may be null. With no client attached, the worker thread is
                // stopped instead.
                synchronized (this) {
                    if (clientHandler != null) {
                        final Message message = clientHandler.obtainMessage(
                                503, result, 0, new UpdateInfo(updateVersion, updateSize, updateMandatory));
                        clientHandler.sendMessage(message);
                    } else {
                        stopHandlerThread();
                    }
                }
                break;
            }
            // Promotion refresh request, run through clearPromotionIfNeeded and answered with code
            // 505.
            case 505: {
                state = 68;
                int status = clearPromotionIfNeeded();
                // Promotion failures are not reported to the client
                if (status != 1) {
                    status = 1;
                }
                state = 69;
                synchronized (this) {
                    if (clientHandler != null) {
                        clientHandler.sendMessage(clientHandler.obtainMessage(505, status, 0));
                    } else {
                        stopHandlerThread();
                    }
                }
                break;
            }
            // Download request. It downloads only when an earlier 503 found an update with a
            // positive size; otherwise there is nothing to fetch and 1 is reported. On success the
            // final package path is saved in settings.
            case 506: {
                state = 70;
                final String version = updateVersion;
                int result;
                if (version != null && version.length() > 0 && updateSize > 0) {
                    final StringBuilder packagePath = new StringBuilder();
                    result = downloadUpdatePackage("update.apk", packagePath);
                    if (result == 1) {
                        final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
                        settings.putString(ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH, packagePath.toString());
                    }
                } else {
                    result = 1;
                }
                state = 71;
                synchronized (this) {
                    if (clientHandler != null) {
                        clientHandler.sendMessage(clientHandler.obtainMessage(506, result, 0));
                    } else {
                        stopHandlerThread();
                    }
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * Quits the worker Looper and drops both references, so the next attach builds a new thread.
     * It is synchronized with attach so stopping and creating the thread cannot interleave.
     */
    private synchronized void stopHandlerThread() {
        if (handlerThread != null) {
            handler.removeMessages(0, null);
            handler = null;
            handlerThread.getLooper().quit();
            handlerThread = null;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        try {
            if (handlerThread != null) {
                handler.removeMessages(0, null);
                handlerThread.getLooper().quit();
                handlerThread = null;
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public final void onComplete(String forceJsonVersion) {
        requestUpdateQuery();
    }

    /**
     * Sets state 63 and replies 502 with arg1 1, or stops the worker thread when no client is
     * attached.
     */
    private void requestUpdateQuery() {
        state = 63;
        synchronized (this) {
            if (clientHandler != null) {
                clientHandler.sendMessage(clientHandler.obtainMessage(502, 1, 0));
            } else {
                stopHandlerThread();
            }
        }
    }

    /**
     * Returns 1 on success or a negative code. A non-empty short-key code that fails the local
     * validator gets -19 before any network call. An empty string skips that check but is still
     * sent as an activation, because only null selects an update request.
     */
    private int activateLicense(String ac, boolean longKey) {
        if (ac != null && !ac.equals("") && !longKey && !ActivationCodeValidator.isValid(ac)) {
            return -19;
        }
        InputStream response = null;
        final boolean updateRequest = ac == null;
        int result;

        try {
            final UpdateManagerHelper helper = downloader;
            // Task type 1 carries the action in input and the code, possibly null, in extra. A
            // null response is turned into a result through the last HTTP status.
            final UpdateManagerHelper.RemoteTask task = new UpdateManagerHelper.RemoteTask(1);
            final UpdateAction requestType;
            if (updateRequest) {
                final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
                final String clientUuid = settings.getString(ApplicationSettings.Key.CCR_CLIENT_UUID);
                final String clientPassword = settings.getString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD);
                ActivationState.getInstance();
                if (!TextUtils.isEmpty(clientUuid)) {
                    TextUtils.isEmpty(clientPassword);
                }
                requestType = UpdateAction.mmtUpdate;
            } else {
                requestType = longKey ? UpdateAction.mmtLongKeyActivate : UpdateAction.mmtActivate;
            }
            task.input = requestType;
            task.extra = ac;
            response = helper.runTask(task);
            if (response == null) {
                result = mapHttpStatus();
            } else {
                result = 1;
            }
        } catch (IOException e) {
            Throwable tmp;
            // Walks to the deepest cause, so certificate-date and peer-verification errors wrapped
            // in an IOException still give -27; other I/O errors give -5.
            for (tmp = e; tmp.getCause() != null; tmp = tmp.getCause());
            if (tmp instanceof CertificateNotYetValidException
                            || tmp instanceof CertificateExpiredException
                            || tmp instanceof SSLPeerUnverifiedException) {
                result = -27;
            } else {
                result = -5;
            }
        }
        if (result == 1) {
            // Key acceptance is sent only for activation requests. The first response stream is
            // closed below in every case.
            result = processActivationResponse(!updateRequest, response);
        }
        if (response != null) {
            try {
                response.close();
            } catch (IOException e) {
                e.getMessage();
            }
        }
        return result;
    }

    /**
     * Parses the activation response into key/value pairs, sends the key acceptance with them, and
     * stores them only when that request maps to 1 (HTTP 200). It returns -6 for unparsable or
     * empty XML, -8 if storing fails, -7 if the acceptance request throws, or otherwise the mapped
     * status.
     */
    private int processActivationResponse(boolean acceptLicense, InputStream response) {
        final Hashtable<String, String> info;
        try {
            XmlInfoParser parser = new XmlInfoParser(response);
            info = parser.values;
            if (info == null || info.isEmpty()) {
                return -6;
            }
        } catch (IOException | XmlPullParserException e) {
            return -6;
        }
        int result;
        try {
            // The parameter is reused for the acceptance response, so the original stream is left
            // for activateLicense to close.
            response = downloader.fetchKeyAccept(acceptLicense, info);
            if (response != null) {
                try {
                    // Reads the whole body as one token so it is fully consumed before closing; an
                    // empty body throws NoSuchElementException, which is ignored.
                    new Scanner(response).useDelimiter("\\A").next();
                } catch (NoSuchElementException e) {
                }
                try {
                    response.close();
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            result = mapHttpStatus();
            if (result == 1) {
                final FsmsUpdateInformation fsmsUpdateInformation = FsmsUpdateInformation.getInstance(context);
                final String previousVersion = fsmsUpdateInformation.getVersionString();
                if (!fsmsUpdateInformation.storeInfoXml(info)) {
                    result = -8;
                } else {
                    final String newVersion = fsmsUpdateInformation.getVersionString();
                    // The token is re-registered with force when the version string changed or
                    // flag 33 is off. An unchanged version with flag 33 on gives false.
                    final boolean tokenChanges = !newVersion.equals(previousVersion) || !fsmsUpdateInformation.isFlagEnabled33();
                    PushUtils.initFirebase(context);
                    // Fetch the FCM token
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new InfoXmlTokenFetchListener(tokenChanges));
                }
            }
        } catch (IOException e) {
            result = -7;
        }
        return result;
    }

    /**
     * Translates the status of the downloader's most recent request, so it must be called right
     * after that request. 200 gives 1, 401 gives -20, 402 gives -21, 403 gives -22, 406 gives -23,
     * 503 gives -24, and any other status gives -25.
     */
    private int mapHttpStatus() {

        switch (downloader.updateClient.statusCode) {
        case HttpURLConnection.HTTP_OK: {
            return 1;
        }
        case HttpURLConnection.HTTP_PAYMENT_REQUIRED: {
            return -21;
        }
        case HttpURLConnection.HTTP_NOT_ACCEPTABLE: {
            return -23;
        }
        case HttpURLConnection.HTTP_FORBIDDEN: {
            return -22;
        }
        case HttpURLConnection.HTTP_UNAUTHORIZED: {
            return -20;
        }
        case HttpURLConnection.HTTP_UNAVAILABLE: {
            return -24;
        }
        default: {
            return -25;
        }
        }
    }

    /**
     * Refreshes promotion messages only when the latest promotion value in the stored info differs
     * from the committed one. Equal values, including both null, change nothing and return 1. A
     * non-empty latest value is downloaded and stored, while an empty one clears the messages;
     * either way the schedule is reset and rescheduled. A download failure returns -10 and skips
     * the rescheduling; a store failure returns -11.
     */
    private int clearPromotionIfNeeded() {
        final SubscriptionPlaceholders ph = new SubscriptionPlaceholders(context);

        final StringBuilder promotionUrl = new StringBuilder();

        int status = 1;

        final FsmsUpdateInformation information = FsmsUpdateInformation.getInstance(ph.context);
        final String latest = information.getInfoXmlValue(22);
        final String committed = information.getPromotionMessage(7);
        promotionUrl.setLength(0);
        if (latest != null && latest.length() > 0) {
            promotionUrl.append(latest);
        }
        if (!TextUtils.equals(latest, committed)) {
            if (promotionUrl.toString().length() > 0) {
                InputStream response = null;

                try {
                    // Task type 4 with input "1" fetches the messages. The stream is closed after
                    // storing whether or not storing succeeded.
                    final UpdateManagerHelper.RemoteTask task = new UpdateManagerHelper.RemoteTask(4);
                    task.input = "1";
                    response = downloader.runTask(task);
                    if (response == null) {
                        mapHttpStatus();
                        return -10;
                    }
                } catch (IOException e) {
                    if (response != null) {
                        try {
                            response.close();
                        } catch (IOException e1) {
                            e1.getMessage();
                        }
                    }
                    return -10;
                }
                if (!FsmsUpdateInformation.getInstance(context).storePromotionMessages(response)) {
                    status = -11;
                }
                try {
                    response.close();
                } catch (IOException e) {
                    e.getMessage();
                }
            } else {
                FsmsUpdateInformation.getInstance(ph.context).clearPromotionMessages();
            }

            final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
            // The epoch date clears the scheduled time, and the launched flag is reset before
            // rescheduling.
            settings.putDate(ApplicationSettings.Key.SCHEDULED_PROMOTION_TIME, new Date(0L));
            settings.putBoolean(ApplicationSettings.Key.PROMOTION_MESSAGE_URL_LAUNCHED, false);
            PromotionService.schedule(context);
        }

        return status;
    }

    /**
     * Downloads into download.tmp, checks its length against updateSize, renames it to fileName in
     * the same directory and writes the final path into packagePath. Results: 1 on success; -15 if
     * the temp file cannot be opened; -12 on a download I/O error; -18 on a copy error; -14 on any
     * size mismatch; -16 if the rename fails; or a mapped HTTP status.
     */
    private int downloadUpdatePackage(String fileName, StringBuilder packagePath) {
        final StringBuilder saved = new StringBuilder();
        int result;
        final FileOutputStream out = openDownloadFile("download.tmp", saved);
        if (out == null) {
            result = -15;
        } else {
            InputStream in = null;
            try {
                in = downloader.runTask(new UpdateManagerHelper.RemoteTask(5));
                if (in == null) {
                    result = mapHttpStatus();
                } else {
                    result = 1;
                }
                if (result == 1) {
                    result = copyWithProgress(in, out, updateSize);
                }
            } catch (IOException e) {
                result = -12;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.getMessage();
                    }
                }
            }
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (result != 1) {
                    result = -16;
                }
            }
        }
        if (result == 1) {
            final String tmpPath = saved.toString();
            final int expectedSize = updateSize;
            final File downloaded = new File(tmpPath);
            // Checks the length again on disk. With updateSize 1000 and a 998-byte file, the
            // result becomes -17, which is reported as -14.
            if (downloaded.exists() && downloaded.isFile() && downloaded.length() == expectedSize) {
                result = 1;
            } else {
                result = -17;
            }
            if (result == 1) {
                // Rename the temporary file to its final name
                final File source = new File(tmpPath);
                File target;
                if (source.exists() && source.isFile()) {
                    target = new File(source.getParent(), fileName);
                    // An existing target is deleted first. If that delete or the rename fails,
                    // target becomes null and the result is -16.
                    if (target.exists() && target.isFile() && !target.delete() || !source.renameTo(target)) {
                        target = null;
                    }
                } else {
                    target = null;
                }
                if (target != null) {
                    packagePath.setLength(0);
                    packagePath.append(target.getPath());
                } else {
                    result = -16;
                }
            }
        }
        // -17 is used only inside the size checks and reaches the caller as -14.
        return result == -17 ? -14 : result;
    }

    /**
     * Opens the file in app-private storage, replacing earlier contents, and records its path in
     * saved. It returns null, with saved left empty, if the file cannot be opened.
     */
    private FileOutputStream openDownloadFile(String fileName, StringBuilder saved) {
        final FileOutputStream out;
        saved.setLength(0);
        try {
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        } catch (IOException e) {
            return null;
        }
        if (out != null) {
            saved.append(context.getFileStreamPath(fileName).getPath());
        }
        return out;
    }

    /**
     * Copies chunk by chunk until copyStream returns -1, posting a 507 progress message with the
     * running total and the estimate after each chunk. With a positive estimate, it returns -17 as
     * soon as the total exceeds the estimate, and again at the end if the total falls short. For
     * example, chunks of 300 and 300 against 500 stop after the second chunk. An estimate of 0
     * disables both checks.
     */
    private int copyWithProgress(InputStream in, OutputStream out, int estimate) {
        int bufferSize = 0;
        int size;

        do {
            try {
                size = downloader.copyStream(in, out);
            } catch (IOException e) {
                e.printStackTrace();
                return -18;
            }
            if (size != -1) {
                bufferSize += size;
                if (estimate > 0 && bufferSize > estimate) {
                    return -17;
                }

                final int status = state;
                synchronized (this) {
                    if (clientHandler != null) {
                        clientHandler.sendMessage(clientHandler.obtainMessage(
                                507, new ScanVerdict(bufferSize, estimate)));
                    }
                }
            }
        } while (size != -1);

        if (estimate > 0 && bufferSize != estimate) {
            return -17;
        }
        return 1;
    }

    /**
     * Cancels the fixed notification ids -20, -2, -3, -4 and -19; called on the first reset and
     * before each activation request.
     */
    private void cancelNotifications() {
        final NotificationHelper notifications = new NotificationHelper(context);

        notifications.notificationManager.cancel(-20);
        notifications.notificationManager.cancel(-2);
        notifications.notificationManager.cancel(-3);
        notifications.notificationManager.cancel(-4);
        notifications.notificationManager.cancel(-19);
    }

    @Override
    public final void onConnectivityChanged(int connectionState) {
        if (NetworkState.checkAvailability(context, 105) == 1) {
            ServerTimeClock.getInstance();
            if (!ServerTimeClock.isTimeSynced(context)) {
                // Synchronize the clock over NTP
                final Intent intent = new Intent(context, GenericService.class);
                intent.setAction("get_ntp_time");
                GenericService.enqueueNtpSync(context, intent);
            }

            // Lets start app updates which wasn't started previously
            final int pendingUpdate = ApplicationSettings.isBatchEditing()
                    .getInt(ApplicationSettings.Key.PENDING_UPDATE);
            if (pendingUpdate != 0) {
                UpdaterService.launch(pendingUpdate);
            }

            ConnectivityObserver.getInstance().removeListener(this);
        }
    }

    /**
     * Hands a fetched token on without forcing a refresh; it is used after tenant provisioning. A
     * failed fetch is only logged.
     */
    static final class TokenFetchListener implements OnCompleteListener<String> {
        @Override
        public final void onComplete(Task<String> fetch) {
            if (!fetch.isSuccessful()) {
                AppLogger.log("E", "UpdateManager", "Fetching FCM token failed");
            } else {
                final String token = fetch.getResult();
                ProtectionManager.getInstance();
                ProtectionManager.log(false, token);
            }
        }
    }

    /**
     * Like TokenFetchListener, but passes on the force decision computed when the stored info was
     * updated.
     */
    static final class InfoXmlTokenFetchListener implements OnCompleteListener<String> {
        private boolean forceRefresh;

        InfoXmlTokenFetchListener(boolean force) {
            forceRefresh = force;
        }

        @Override
        public final void onComplete(Task<String> fetch) {
            if (!fetch.isSuccessful()) {
                AppLogger.log("E", "UpdateManager", "Fetching FCM token failed");
            } else {
                final String token = fetch.getResult();
                ProtectionManager.getInstance();
                ProtectionManager.log(forceRefresh, token);
            }
        }
    }
}
