/*
 * Runs the app's protection lifecycle as a single process-wide instance. start() moves the state
 * from not-ready to installing and runs a setup task, either inline on the calling thread or on a
 * new thread. That task enables the available features through applyFeatureState and ends in ready
 * or configuration-failed: when the scan service client reports back, or at once if anti-virus is
 * unavailable. Registered listeners hear each state change, subscription changes re-apply every
 * feature's state, and reset() tears everything down and returns to not-ready so start() can run
 * again. Feature toggles come in through sendFeatureMessage and are handled directly or posted to
 * a main-looper Handler.
 */
package app.scan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.applicationcontrol.ApplicationControlService;
import com.telteno.core.OnBootReceiver;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.browserhistory.SafeBrowsingService;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.cosmos.CosmosManager;
import com.telteno.ms.dis.DisManager;
import com.telteno.ms.doorman.DoormanHelper;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.MspPushReceivedHandler;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.tracking.local.LocalStatsManager;
import com.telteno.ms.tracking.local.businesslogic.LocalStatsBusinessLogic;
import com.telteno.ms.tracking.local.businesslogic.LocalStatsBusinessLogicImpl;
import com.telteno.ms.ui.ScanStateHandler;
import com.telteno.ms.ups.UpsManager;
import com.telteno.parentalcontrol.ParentalControlSettings;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Serves as the callback for subscription state changes, scan service connection results, settings
 * key changes, and an error that triggers a full reset.
 */
public final class ProtectionManager implements Handler.Callback, SubscriptionManager.StateListener,
        ScanServiceClient.Callback, ChangeListener, UltralightClient.ErrorCallback {
    /**
     * Created lazily and guarded by the class lock in getInstance, so each process has at most one
     * manager.
     */
    private static ProtectionManager instance = null;
    /**
     * The two negative states are never pushed to a newly added listener. The two positive ones
     * are the only values updateState ever delivers.
     */
    private static final int STATE_INSTALLING = -1;
    private static final int STATE_NOT_READY = -2;
    private static final int STATE_CONFIGURATION_FAILED = 1;
    private static final int STATE_READY = 64;
    /**
     * Codes for messages handled by handleMessage. Any other code is reported back to the Handler
     * as unhandled.
     */
    private static final int MSG_FEATURE_STATE = 2;
    private static final int MSG_SETTINGS_CHANGED = 3;
    /**
     * True only while start() runs its setup task inline. During that time sendFeatureMessage
     * handles feature changes synchronously instead of posting them.
     */
    boolean sequentialExecutionFlag = false;
    /**
     * Bound to the main looper with this object as callback, so posted messages run handleMessage
     * on the main thread whichever thread built the manager.
     */
    private final Handler handler;
    /**
     * Volatile so that threads reading it without the lock see the latest value. It is written by
     * start, updateState, reset and markReady.
     */
    public volatile int state = STATE_NOT_READY;
    /**
     * updateState iterates over a copy of this list, so a listener may add or remove listeners
     * from inside its callback.
     */
    private LinkedList<StateListener> stateListeners = new LinkedList<>();
    private SettingsStore engine;
    private ScheduledScanner helper = null;
    private ScanStateHandler scanStateHandler = null;
    public InfectionMonitor tracker = null;
    /**
     * Set by onReady and cleared by onFailed. While it is null, applyFeatureState drops anti-virus
     * changes.
     */
    public ScanServiceClient featureController = null;
    /**
     * Registered when parental control is switched on and unregistered and nulled when it is
     * switched off, so at most one instance is registered.
     */
    private PackageChangeReceiver packageReceiver;
    public final LocalStatsBusinessLogic localStats;
    /**
     * Created on the first registerReceiver call and set back to null when the last receiver is
     * removed. It holds at most one receiver per task type.
     */
    private Map<TaskType, GuardedReceiver> receivers;

    private ProtectionManager() {
        tracker = new InfectionMonitor();
        Context appContext = MobileSecurityApplication.getInstance();
        // The main looper is passed explicitly, so the Handler works even when getInstance is
        // first called from a background thread.
        handler = new Handler(Looper.getMainLooper(), this);
        localStats = new LocalStatsBusinessLogicImpl(appContext);

    }

    /**
     * Synchronized so that concurrent first calls cannot build two managers.
     */
    public synchronized static ProtectionManager getInstance() {
        if (instance == null) {
            instance = new ProtectionManager();
        }
        return instance;
    }

    /**
     * Builds the AppControlManager on first use with the application context. Later calls,
     * including from reset, reuse the same object.
     */
    public synchronized SettingsStore getEngine() {
        if (engine == null) {
            Context context = MobileSecurityApplication.getInstance();
            engine = new AppControlManager(context);
        }
        return engine;
    }

    /**
     * Lazily creates the scheduled scanner under the manager's lock. start's setup task uses it to
     * register the push handler.
     */
    public synchronized ScheduledScanner getHelper() {
        if (helper == null) {
            helper = new ScheduledScanner(MobileSecurityApplication.getInstance());
        }
        return helper;
    }

    /**
     * Undoes start(): clears notifications, device admin, network and connectivity monitoring,
     * subscription callbacks and anti-theft. It then switches every feature off, wipes stored
     * settings and returns to not-ready. Only the accessibility flag survives the wipe.
     */
    public synchronized void reset(Context context) {
        NotificationHelper notificationHelper = new NotificationHelper(MobileSecurityApplication.getInstance());
        notificationHelper.notificationManager.cancelAll();

        DeviceAdminHelper dh = DeviceAdminHelper.getInstance();
        // Removing the admin can throw SecurityException. It is swallowed so the rest of the
        // teardown still runs.
        if (dh.isAdminEnabled()) {
            try {
                dh.policyManager.removeActiveAdmin(dh.adminComponent);
            } catch (SecurityException ignore) {
                // ignored
            }
        }

        NetworkState networkState = NetworkState.getInstance();
        if (networkState.isStarted()) {
            networkState.stop();
        }

        ConnectivityObserver observer = ConnectivityObserver.getInstance();
        // The listeners and receiver are cleared under the observer's shared lock. The receiver is
        // unregistered only if present and then nulled, so a second reset does not unregister it
        // again.
        synchronized (ConnectivityObserver.lock) {
            if (observer.listeners != null) {
                observer.listeners.clear();
                if (observer.receiver != null) {
                    final Context appContext = MobileSecurityApplication.getInstance();
                    appContext.unregisterReceiver(observer.receiver);
                    observer.receiver = null;
                }
            }
        }

        SubscriptionManager subscriptions = SubscriptionManager.getInstance();
        // Subscription callbacks stop first, so onStateChanged cannot re-apply feature states
        // while they are being switched off below.
        subscriptions.removeListener(this);
        // Obtained before the wipe and cleared only after the feature and settings teardown below.
        SecureStorage storage = ApplicationSettings.isBatchEditing();
        AntiTheftManager at = AntiTheftManager.getInstance();
        at.disableProtection();

        // connectService is true, so the off state is written into each feature's settings and
        // passed to the scan client. disableActionIgnored is false, so parental control still
        // sends its broadcast.
        applyFeatureState(FeatureFlag.ANTI_VIRUS.ordinal(), false, true, false);
        applyFeatureState(FeatureFlag.BROWSING_PROTECTION.ordinal(), false, true, false);
        applyFeatureState(FeatureFlag.BANKING_PROTECTION.ordinal(), false, true, false);
        applyFeatureState(FeatureFlag.FINDER.ordinal(), false, true, false);
        applyFeatureState(FeatureFlag.APPLICATION_PRIVACY.ordinal(), false, true, false);
        applyFeatureState(FeatureFlag.PARENTAL_CONTROL.ordinal(), false, true, false);

        // Read before any settings are cleared, so the value can be written back once the wipe is
        // done.
        boolean accessibilityEnablerShown = ApplicationSettings.isBatchEditing().getBoolean(
                ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE);

        AntiTheftManager.getInstance().getSettings().clearAll();
        getEngine().reset();
        ParentalControlSettings.loadFromFile().clearAll();
        SecureStorage.clearSettingsDir(context);
        FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(context);
        info.clearInfoXml();
        info.clearPromotionMessages();

        // Dropped so that getScanStateHandler builds a fresh handler after the reset.
        scanStateHandler = null;
        storage.clearAll();
        // Set directly without notifying listeners. start() accepts only this state, so this makes
        // a new start possible.
        state = STATE_NOT_READY;
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        // Queues message 101 on the subscription manager's handler rather than calling into it
        // inline.
        Message message = subscriptionManager.handler.obtainMessage(101);
        subscriptionManager.handler.sendMessage(message);

        // Writes the flag back as JSON true, the same encoding storeValue receives elsewhere in
        // this class.
        if (accessibilityEnablerShown) {
            SecureStorage settingsStorage = ApplicationSettings.isBatchEditing();
            settingsStorage.storeValue(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE,
                    settingsStorage.gson.toJson(Boolean.TRUE, boolean.class));
        }
    }

    /**
     * Duplicate registrations are ignored. A new listener receives the current state at once
     * unless it is installing or not-ready, so a listener added after startup still learns of
     * ready or failed.
     */
    public synchronized void addStateListener(StateListener listener) {
        if (stateListeners.contains(listener)) {
            return;
        }
        stateListeners.add(listener);
        if (state != STATE_INSTALLING && state != STATE_NOT_READY) {
            listener.onStateChanged(state);
        }
    }

    public synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Called only from the setup task and the scan client callbacks, with ready or
     * configuration-failed. Notification channels are created on every switch to ready.
     */
    private synchronized void updateState(int newState) {
        state = newState;
        if (newState == STATE_READY) {
            NotificationHelper.createChannels(MobileSecurityApplication.getInstance(), true);
        }
        LinkedList<StateListener> listeners;
        listeners = new LinkedList<>(stateListeners);
        for (StateListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Runs only from not-ready. Any call while installing, ready or failed returns at once, and
     * setting installing under the lock blocks re-entry. snoozeFcmToken is handed through to the
     * FCM token registration.
     */
    public synchronized void start(boolean isMainProcess, boolean snoozeFcmToken) {
        if (state != STATE_NOT_READY) {
            return;
        }

        sequentialExecutionFlag = isMainProcess;
        state = STATE_INSTALLING;
        // ProtectionService is started here only on API 26 and later, before the setup task runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ProtectionService.start(MobileSecurityApplication.getInstance(), true);
        }
        final Runnable task = new Runnable() {
            // Captured when the task is created, so the task never has to look up the application
            // instance again.
            private final Context context = MobileSecurityApplication.getInstance();

            @Override
            public void run() {
                getHelper().registerPushHandler(new MspPushReceivedHandler());
                NtpTimeClock.getInstance(context).requestNtpTimeIfNeeded();

                SubscriptionManager subManager = SubscriptionManager.getInstance();
                ServiceState serviceState = subManager.getServiceState();
                // Expired touches the activation state singleton. The anti-theft allowance is
                // false for Expired and Undefined and true otherwise, Free included. For example,
                // Free gives true, so finder and parental control settings are written.
                final boolean isExpired = serviceState == ServiceState.Expired;
                if (isExpired) {
                    ActivationState.getInstance();
                }
                boolean atAllowedForSubscription =
                        !isExpired && serviceState != ServiceState.Undefined;

                // make sure the boot receiver is enabled
                ComponentName bootReceiver = new ComponentName(context, OnBootReceiver.class);
                PackageManager packageManager = context.getPackageManager();
                // The setting is written only when it differs. DONT_KILL_APP keeps the running
                // process alive while the component state changes.
                if (packageManager.getComponentEnabledSetting(bootReceiver)
                        != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    packageManager.setComponentEnabledSetting(bootReceiver,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                }

                PushUtils.initFirebase(context);

                // A failed token fetch is logged and skipped without affecting the rest of
                // start().
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                        new OnCompleteListener<String>() {
                            @Override
                            public final void onComplete(Task<String> completedTask) {
                                if (!completedTask.isSuccessful()) {
                                    AppLogger.log("E", "RuntimeEngine",
                                            "Fetching FCM token failed");
                                    return;
                                }

                                String token = completedTask.getResult();
                                // The snooze flag from start() is applied to the newly fetched
                                // token.
                                PushUtils.registerFcmToken(snoozeFcmToken, token);
                            }
                        });

                // Banking is considered only inside the browsing check, so it is skipped when
                // browsing is unavailable. connectService is false, so stored values are not
                // rewritten during start. disableActionIgnored is true, so no enabled broadcast is
                // sent.
                if (isFeatureAvailable(context, FeatureFlag.BROWSING_PROTECTION)) {
                    applyFeatureState(FeatureFlag.BROWSING_PROTECTION.ordinal(),
                            FeatureFlag.BROWSING_PROTECTION.isActive(context), false, true);
                    if (isFeatureAvailable(context, FeatureFlag.BANKING_PROTECTION)) {
                        applyFeatureState(FeatureFlag.BANKING_PROTECTION.ordinal(),
                                FeatureFlag.BANKING_PROTECTION.isActive(context), false, true);
                    }
                }

                // Anti-theft protection is enabled whether or not the finder feature is available.
                AntiTheftManager.getInstance().enableProtection();
                if (isFeatureAvailable(context, FeatureFlag.FINDER)) {
                    applyFeatureState(FeatureFlag.FINDER.ordinal(),
                            FeatureFlag.FINDER.isActive(context),
                            atAllowedForSubscription, true);
                    // The remote anti-theft check starts only when the subscription allows it: not
                    // expired and not undefined.
                    if (atAllowedForSubscription) {
                        Intent checkIntent = new Intent(context, RemoteATService.class);
                        checkIntent.setAction("com.telteno.ms.remote.at.CHECK");
                        context.startService(checkIntent);
                    }
                }

                // Subscription callbacks begin only after the initial feature states are applied.
                // From then on, each change re-applies all features through onStateChanged.
                SubscriptionManager.getInstance().addListener(ProtectionManager.this);
                NetworkState.getInstance().start();

                if (isFeatureAvailable(context, FeatureFlag.PARENTAL_CONTROL)) {
                    applyFeatureState(FeatureFlag.PARENTAL_CONTROL.ordinal(),
                            FeatureFlag.PARENTAL_CONTROL.isActive(context),
                            atAllowedForSubscription, true);
                }

                // The default update schedule is set up only when the task runs inline. On the
                // background-thread path the flag is already false.
                if (sequentialExecutionFlag) {
                    UpdateScheduler.getInstance().scheduleDefault();
                }

                // With anti-virus, readiness waits for the scan client to call onReady or
                // onFailed. Without it, the state becomes ready here. Either way the steps below
                // still run.
                if (isFeatureAvailable(context, FeatureFlag.ANTI_VIRUS)) {
                    ScanServiceClient client = new ScanServiceClient(ProtectionManager.this,
                            context);
                    client.connect();
                } else {
                    updateState(STATE_READY);
                }

                CosmosManager.init();
                UpsManager.getInstance();
                DisManager.init();
                if (DisManager.isDisAvailable()) {
                    DisManager.triggerPendingCheck();
                }

                PushUtils.enableAntiTheft(context);
            }
        };

        // The flag is cleared only after the inline run finishes. Feature messages sent during the
        // run are therefore handled synchronously on this thread.
        if (sequentialExecutionFlag) {
            task.run();
            sequentialExecutionFlag = false;
        } else {
            new Thread(task).start();
        }
    }

    @Override
    public void onReady(ScanServiceClient client) {
        // Stored first, so anti-virus changes applied after ready reach the scan client.
        featureController = client;
        // Fetches the service addresses (analytics among them) for the listeners, now that the
        // scan service has stored the token service's address and credentials.
        DoormanHelper.getInstance().client.refresh();
        updateState(STATE_READY);
    }

    @Override
    public void onFailed() {
        // Cleared so later anti-virus changes are dropped instead of reaching a client that failed
        // to configure.
        featureController = null;
        updateState(STATE_CONFIGURATION_FAILED);
    }

    @Override
    public void onChanged(Object value) {
        // The value must be an ApplicationSettings.Key or the cast throws. Only the three keys
        // below post a message, and all other keys are ignored.
        ApplicationSettings.Key key = (ApplicationSettings.Key) value;
        // listen changes in CCR or signed-in to Remote App Control
        if (key == ApplicationSettings.Key.CCR_CLIENT_UUID
                || key == ApplicationSettings.Key.CCR_CLIENT_PASSWORD
                || key == ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL) {
            handler.sendEmptyMessage(MSG_SETTINGS_CHANGED);
        }
    }

    /**
     * Encodes the request into a Message. For example, enabling FINDER gives arg1 as FINDER's
     * ordinal and arg2 as 1. That becomes applyFeatureState with connectService true and
     * disableActionIgnored false.
     */
    public void sendFeatureMessage(int feature, boolean isEnabled) {
        Message msg = Message.obtain();
        msg.arg1 = feature;
        msg.arg2 = isEnabled ? 1 : 0;
        msg.what = MSG_FEATURE_STATE;
        // Handled inline while start() runs synchronously, otherwise queued for the main thread.
        if (sequentialExecutionFlag) {
            handleMessage(msg);
        } else {
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns true only for the two known codes, so the Handler treats any other message as
     * unhandled.
     */
    @Override
    public boolean handleMessage(Message message) {
        int messageId = message.what;
        if (messageId == MSG_FEATURE_STATE) {
            applyFeatureState(message.arg1, message.arg2 == 1, true, false);

        } else if (messageId == MSG_SETTINGS_CHANGED) {

            new CcrManager();
            ActivationState.getInstance();
            MobileSecurityApplication.getInstance();

        } else {
            return false;
        }

        return true;
    }

    /**
     * feature is a FeatureFlag ordinal. connectService controls whether the value is persisted
     * (browsing, parental control) and is passed to the scan client. disableActionIgnored
     * suppresses the enabled broadcast. An unknown ordinal reaches only the shared password check
     * at the end.
     */
    void applyFeatureState(final int feature, boolean isEnabled, boolean connectService,
            boolean disableActionIgnored) {
        final Context context = MobileSecurityApplication.getInstance();
        final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        if (feature == FeatureFlag.ANTI_VIRUS.ordinal()) {
            ScanServiceClient client;
            client = featureController;
            // Until onReady has run, or after onFailed, anti-virus changes are not applied
            // anywhere.
            if (client != null) {
                client.applySettings(isEnabled, connectService);
            }
        } else if (feature == FeatureFlag.BROWSING_PROTECTION.ordinal()) {
            if (connectService) {
                settings.storeValue(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION,
                        settings.gson.toJson(Boolean.valueOf(isEnabled), boolean.class));
            }

            // The enabled broadcast goes out only when switching on and not suppressed. Switching
            // off never sends it.
            if (isEnabled && !disableActionIgnored) {
                Intent activatedIntent = new Intent("com.telteno.browser.feature.enabled");
                context.sendBroadcast(activatedIntent);
            }

            // Below API 23, the safe browsing service is configured directly with the new value.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                configureSafeBrowsing(context, isEnabled);
            }

            ProtectionService.refresh(context);
        } else if (feature == FeatureFlag.BANKING_PROTECTION.ordinal()) {
            // nothing to configure for banking protection
        } else if (feature == FeatureFlag.FINDER.ordinal()) {
            AntiTheftManager at = AntiTheftManager.getInstance();
            // The finder feature maps only to the SD card receiver's enabled state.
            at.setSdCardReceiverEnabled(isEnabled);
        } else if (feature == FeatureFlag.PARENTAL_CONTROL.ordinal()) {
            // Persisted only when connectService is true. Otherwise the component, receiver and
            // services below still follow isEnabled.
            if (connectService) {
                ParentalControlSettings.loadFromFile().setParentalControlEnabled(isEnabled);
                getEngine().setAppControlEnabled(isEnabled);
            }

            // enable or disable the application control service component
            ComponentName screenObserver = new ComponentName(context,
                    ApplicationControlService.class);
            PackageManager packageManager = context.getPackageManager();
            // This local holds a component setting and hides the manager's state field inside this
            // branch.
            final int state = isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            if (packageManager.getComponentEnabledSetting(screenObserver) != state) {
                packageManager.setComponentEnabledSetting(screenObserver, state,
                        PackageManager.DONT_KILL_APP);
            }

            // Registers at most once. Repeated enables keep the existing receiver, and a disable
            // unregisters it and nulls the field so the next enable registers again.
            if ((packageReceiver == null) && isEnabled) {
                packageReceiver = new PackageChangeReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addDataScheme("package");
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                context.registerReceiver(packageReceiver, filter);
            } else if (!isEnabled && packageReceiver != null) {
                context.unregisterReceiver(packageReceiver);
                packageReceiver = null;
            }
            if (isEnabled) {
                Intent startIntent = new Intent(context, ApplicationControlService.class);
                ApplicationControlService.start(context, startIntent);
            }
            // start/stop protection if needed
            ExploitationProtectionController exploitationProtection = ExploitationProtectionController.getInstance();
            // Exploit protection and consent follow the parental control switch in both
            // directions.
            exploitationProtection.setExploitationProtection(isEnabled);
            getEngine().confirmConsent(isEnabled);

            // The activity monitor reads the persisted parental control state, not isEnabled. When
            // connectService is false, it sees whatever value is stored.
            startActivityMonitor(context);
            // Unlike browsing protection, this broadcast is not gated on isEnabled, so switching
            // off sends it too.
            if (!disableActionIgnored) {
                Intent parentalBroadcast = new Intent("com.telteno.browser.feature.enabled");
                context.sendBroadcast(parentalBroadcast);
            }

            ProtectionService.refresh(context);
        }

        // Runs for every feature. With parental control off, the shared master password is
        // cleared, except when anti-theft is enabled and the finder feature is available.
        if (!ParentalControlSettings.loadFromFile().isBatchEditing()) {
            if (AntiTheftManager.getInstance().getSettings().isBatchEditing()
                    && isFeatureAvailable(context, FeatureFlag.FINDER)) {
                return;
            }
            if (settings.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD) != null) {
                FSMSPasswordUtility.setMasterPassword(null, null);
            }
        }
    }

    /**
     * A feature counts as available if either of its two boolean resources is true. The resources
     * are read on every call.
     */
    private static boolean isFeatureAvailable(Context context, FeatureFlag feature) {
        return context.getResources().getBoolean(feature.labelResId)
                || context.getResources().getBoolean(feature.summaryResId);
    }

    /**
     * Always starts the monitor, passing the stored parental control state as the secure browser
     * enforcement extra.
     */
    private static void startActivityMonitor(Context context) {
        boolean isEnabled = FeatureFlag.PARENTAL_CONTROL.isActive(context);
        Intent intent = new Intent(context, ActivityControlService.class);
        intent.putExtra("com.telteno.activitymonitor.extra.EnableSecureBrowserEnforcement",
                isEnabled);
        context.startService(intent);
    }


    /**
     * Sends the enabled value to the safe browsing service as an extra on a configure action.
     */
    private static void configureSafeBrowsing(Context context, boolean isEnabled) {
        Intent intent = new Intent(context, SafeBrowsingService.class);
        intent.setAction("com.telteno.ms.browserhistory.action.CONFIGURE");
        intent.putExtra("settings.is.enabled", isEnabled);
        context.startService(intent);
    }

    /**
     * Sets ready without notifying listeners or creating notification channels, unlike
     * updateState.
     */
    public synchronized void markReady() {
        state = STATE_READY;
    }

    @Override
    public void onStateChanged(ServiceState state, SubscriptionInfo info) {
        Context context = MobileSecurityApplication.getInstance();
        boolean isSubscriptionActive = (ServiceState.Undefined != state) &&
                (ServiceState.Expired != state) &&
                (ServiceState.Free != state);

        applyFeatureState(FeatureFlag.ANTI_VIRUS.ordinal(),
                FeatureFlag.ANTI_VIRUS.isActive(context),
                isSubscriptionActive, false);
        applyFeatureState(FeatureFlag.FINDER.ordinal(),
                FeatureFlag.FINDER.isActive(context),
                isSubscriptionActive, false);
        applyFeatureState(FeatureFlag.PARENTAL_CONTROL.ordinal(),
                FeatureFlag.PARENTAL_CONTROL.isActive(context),
                isSubscriptionActive, false);
        applyFeatureState(FeatureFlag.BROWSING_PROTECTION.ordinal(),
                FeatureFlag.BROWSING_PROTECTION.isActive(context),
                isSubscriptionActive, false);
        applyFeatureState(FeatureFlag.BANKING_PROTECTION.ordinal(),
                FeatureFlag.BANKING_PROTECTION.isActive(context),
                isSubscriptionActive, false);

        SecureStorage storage = ApplicationSettings.isBatchEditing();
        // Each subscription state change resets the expiration launch count to zero before any
        // notification is shown.
        storage.storeValue(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT,
                storage.gson.toJson(Integer.valueOf(0), int.class));

        // The subscription notifications: expired (-20), or the days left when it expires soon (-2).
        if (state == ServiceState.Expired) {
            new NotificationHelper(context).showNotification(-20);
        } else if (info.status == SubscriptionInfo.ActivationStatus.ExpiresSoon
                || info.status == SubscriptionInfo.ActivationStatus.ExpiresVerySoon) {
            new NotificationHelper(context).showNotification(-2);
        }
    }

    /**
     * Created lazily. reset nulls it, so the next call builds a new one.
     */
    public synchronized ScanStateHandler getScanStateHandler() {
        if (scanStateHandler == null) {
            scanStateHandler = new ScanStateHandler();
        }
        return scanStateHandler;
    }

    /**
     * Passes both arguments straight to PushUtils.registerFcmToken.
     */
    public static void log(boolean isMainProcess, String s) {
        PushUtils.registerFcmToken(isMainProcess, s);
    }

    public static void resetBrowserHistory() {
        // Sends a reset only below API 23, and only when browsing protection is active.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Context context = MobileSecurityApplication.getInstance();
            if (FeatureFlag.BROWSING_PROTECTION.isActive(context)) {
                Intent intent = new Intent(context, SafeBrowsingService.class);
                intent.setAction("com.telteno.ms.browserhistory.action.RESET");
                context.startService(intent);
            }
        }
    }

    @Override
    public void onError() {
        // Any reported error triggers a full reset with the application context.
        reset(MobileSecurityApplication.getInstance());
    }

    /*
     * Local stats
     */

    public static LocalStatsManager getLocalStatsManager() {
        // Calling this creates the manager if it does not exist yet.
        return getInstance().localStats;
    }

    /**
     *
     * @param context - context used to register the receiver.
     * @param guardedReceiver - receiver to be registered
     * @param taskType - key to unregister receiver later, and priority for broadcasts to receive
     * @return true for successful registration
     */
    public boolean registerReceiver(Context context, GuardedReceiver guardedReceiver,
            TaskType taskType) {
        // The map is recreated here after unregisterReceiver has nulled it.
        if (receivers == null) {
            receivers = new HashMap<>();
        }
        // Allows one receiver per task type. A second registration returns false and registers
        // nothing.
        if (receivers.get(taskType) != null) {
            Object[] os = {String.valueOf(taskType)};
            return false;
        }
        Object[] os = {String.valueOf(taskType), guardedReceiver.getClass().getName()};
        // priority of registered receiver equals to task type
        IntentFilter intentFilter = new IntentFilter("98dfjkhf a97");
        // The priority equals the task type's ordinal, and higher priorities receive ordered
        // broadcasts first. For example, ordinal 3 gets priority 3 and runs before ordinal 0.
        intentFilter.setPriority(taskType.ordinal());
        // Only the app itself sends this action, so the receiver is not exported (required for
        // apps targeting API 34).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(guardedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(guardedReceiver, intentFilter);
        }
        // Recorded only after a successful registration, so unregisterReceiver can look the
        // receiver up by task type.
        receivers.put(taskType, guardedReceiver);
        return true;
    }

    /**
     * An unknown task type returns silently. The map is nulled once empty, so the next
     * registration starts a new map.
     */
    public void unregisterReceiver(Context context, TaskType taskType) {
        if (receivers == null) {
            return;
        }
        GuardedReceiver receiver = receivers.remove(taskType);
        if (receiver == null) {
            Object[] os = {String.valueOf(taskType)};
            return;
        }
        context.unregisterReceiver(receiver);
        if (receivers.isEmpty()) {
            receivers = null;
        }
        Object[] os = {String.valueOf(taskType),
                receiver.getClass().getName()};
    }

    /**
     * Listeners receive only the configuration-failed and ready values, because updateState is
     * never called with the negative states.
     */
    public interface StateListener {
        void onStateChanged(int i);
    }
}
