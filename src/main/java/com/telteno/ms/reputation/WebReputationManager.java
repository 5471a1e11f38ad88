/*
 * Serves URL reputation checks over Binder and runs the ORSP connection's lifecycle on the main
 * thread. start, licence changes and settings listeners post REFRESH, INITIATE, START or CLEANUP
 * to a main-looper handler; START registers listeners and an init observer, onInitFinished binds
 * the connector, and onConnected starts the OrspRequester worker with the current categories.
 * checkUrl answers at once when suspended, when updates are not allowed or when the licence is
 * unusable, and otherwise queues a request for the worker. CLEANUP stops the worker, fails every
 * queued or active request with one result code and unbinds.
 */
package com.telteno.ms.reputation;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.reputation.OrspCommon.OrspCategory;
import com.telteno.ms.reputation.orsp.IOrspAdapter;
import com.telteno.ms.reputation.orsp.OrspConnector;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.UiHelper;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.scan.ActivationState;
import app.scan.ChangeListener;
import app.scan.ExploitationProtectionController;
import app.scan.SubscriptionInfo;
import app.scan.SubscriptionManager;

public final class WebReputationManager extends IWebReputation.Stub
    implements MobileSecurityApplication.IApplicationInitObserver, ChangeListener,
    SubscriptionManager.StateListener, Handler.Callback {

    /**
     * Message codes for handleMessage; they are only ever posted, so their work runs on the main
     * looper.
     */
    private static final int REFRESH = 3000;
    private static final int INITIATE = 3001;
    private static final int START = 3002;
    private static final int CLEANUP = 3004;

    private final Handler handler;

    private final OrspRequester requester;

    private final ParentalControlSettingsChangedListener
            settingsListener = new ParentalControlSettingsChangedListener();

    private final OrspConnector connector = new OrspConnector() {
        @Override
        public final void onConnected(IOrspAdapter adapter) {
            synchronized (WebReputationManager.this) {
                // The licence is read again on connect, so a licence lost while binding leads to
                // CLEANUP instead of starting the worker.
                if (getActivationState() == -9) {
                    requester.start(adapter, collectCategories());
                } else {
                    // An empty message carries no Integer, so CLEANUP falls back to arg1, 0, as
                    // the result given to drained requests.
                    handler.sendEmptyMessage(CLEANUP);
                }
            }
        }

        @Override
        public final void onDisconnected() {
            synchronized (WebReputationManager.this) {
                handler.sendEmptyMessage(CLEANUP);
            }
        }
    };

    /**
     * connected tracks whether connector.bind succeeded; suspended is true until start and again
     * after stop, and while set checkUrl answers every call with status -3.
     */
    private volatile boolean connected = false;
    private volatile boolean suspended = true;
    /**
     * Cleared when initialisation reports -100, after which checkUrl answers with status -6; start
     * and the service's update action set it back.
     */
    boolean allowUpdates = true;

    private Context context;
    /**
     * Last value from getActivationState; -9 is the only state in which requests are queued or the
     * worker is started.
     */
    private volatile int reputationState;

    class ParentalControlSettingsChangedListener implements ChangeListener {
        private WebReputationManager manager = null;

        public ParentalControlSettingsChangedListener() {
            manager = WebReputationManager.this;
        }

        @Override
        public void onChanged(Object param) {
            // Other settings are ignored; these three post REFRESH, which reopens the session only
            // if the collected categories differ.
            if (((ParentalControlSettings.Setting) param) == ParentalControlSettings.Setting.PARENTAL_CONTROL_ENABLED ||
                    ((ParentalControlSettings.Setting) param) == ParentalControlSettings.Setting.CATEGORY_SETTINGS ||
                    ((ParentalControlSettings.Setting) param) == ParentalControlSettings.Setting.CATEGORY_CONTROL_ENABLED) {
                manager.handler.sendEmptyMessage(REFRESH);
            }
        }//onChanged
    }

    @Override
    public void onChanged(Object param) {
        if (((ApplicationSettings.Key) param) == ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION) {
            handler.sendEmptyMessage(REFRESH);
        }
    }//onChanged

    WebReputationManager(Context cxt) {
        // The application context is kept because onInitFinished and START cast it to
        // MobileSecurityApplication.
        this.context = cxt.getApplicationContext();

        // Messages are handled on the main thread by handleMessage, which this class implements as
        // Handler.Callback.
        handler = new Handler(Looper.getMainLooper(), this);
        requester = new OrspRequester();
    }

    /**
     * Collects the enabled categories, returns null if no update has been done yet.
     */
    private static final Collection<String> collectCategories() {

        // Returns null when the last update date is unset or equals EPOCH; buildRuleSets then
        // yields no rules and matchesCategories matches only an empty set.
        boolean done = false;

        Date lastUpdate = ApplicationSettings.isBatchEditing().getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);

        if (lastUpdate == null || ApplicationSettings.EPOCH.equals(lastUpdate)) {
            done = true;
        }

        if (done) {
            return null;
        }

        Collection<String> result = new ArrayList<String>();
        ParentalControlSettings settings = ParentalControlSettings.loadFromFile();

        // Signed-in mode adds the safe browsing label and the other mode its code, because
        // OrspRuleHelper resolves names through a different map in each mode. With batch editing
        // on, safe browsing is added along with the names from endBatchEdit; otherwise only
        // ENABLE_BROWSING_PROTECTION adds it, and an empty list results when it is off.
        if(ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)){
            if (settings.isBatchEditing()) {
                ActivationState.getInstance();
                result.add(OrspCategory.SAFEBROWSING.getLabel());
                result.addAll(settings.endBatchEdit());
            } else if (ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)) {
                result.add(OrspCategory.SAFEBROWSING.getLabel());
            }

        }
        else {
            if (settings.isBatchEditing()) {
                result.add(OrspCategory.SAFEBROWSING.code);
                result.addAll(settings.endBatchEdit());
            } else if (ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)) {
                result.add(OrspCategory.SAFEBROWSING.code);
            }
        }
        return result;
    }



    /**
     * Starts listening for licensing changes and schedules start when the
     * feature is available
     */
    final synchronized void start() {

        // suspended is cleared before the licence check so checkUrl stops refusing calls, and
        // START is posted only when the licence state is -9.
        suspended = false;

        SubscriptionManager.getInstance().addListener(this);
        reputationState = getActivationState();
        allowUpdates = true;

        if (reputationState == -9) {
            handler.sendEmptyMessage(START);
        }
    }

    final synchronized void stop() {
        suspended = true;

        SubscriptionManager.getInstance().removeListener(this);

        // CLEANUP with -3 fails every pending and active request with result -3.
        Message msg = handler.obtainMessage(CLEANUP,
                Integer.valueOf(-3));
        handler.sendMessage(msg);
    }

    final synchronized void scheduleRefresh() {
        handler.sendEmptyMessage(REFRESH);
    }

    @Override
    public final synchronized void checkUrl(IRequestCallback ircb, String url)
            throws RemoteException {
        // Checks run in this order, so a suspended manager answers -3 even without a licence; each
        // refusal replies with result 5 and the reason as status, and an empty url gets no reply
        // at all.
        if (suspended) {
            ircb.onResponse(new RequestResponse(
                    5, -3, url,
                    null));
        } else if (!allowUpdates) {
            ircb.onResponse(new RequestResponse(
                    5, -6,
                    url, null));
        } else if (reputationState != -9) {
            ircb.onResponse(new RequestResponse(
                    5, reputationState, url, null));
        } else if (!TextUtils.isEmpty(url)) {
            OrspRequest request = new OrspRequest(requester, ircb, url);
            // Added under requester.lock because resubmit and CLEANUP move requests between the
            // queues under the same lock.
            synchronized (requester.lock) {
                requester.pendingQueue.add(request);
            }
        }
    }

    @Override
    public final synchronized void onInitFinished(int callerFlags, Object param) {
        ((MobileSecurityApplication) context).removeInitObserver(this);
        // Binding is tried only for flags 1, -101 and -100 while not yet connected and not
        // suspended; every other case falls through to stop.
        if (callerFlags == 1
                || callerFlags == -101 ||
                callerFlags == -100) {
            // -100 still binds but disables updates, so checkUrl then refuses with status -6.
            allowUpdates = !(callerFlags == -100);
            if (!connected && !suspended) {
                connected = connector.bind();
                if (connected) {
                    return;
                }
            }
        }
        // stops unless the connection was just established
        stop();
    }

    /**
     * Listener for state changes in licensing
     */
    @Override
    public final synchronized void onStateChanged(ServiceState state,
                                                  SubscriptionInfo info) {
        // Ignored while suspended; the broadcast goes out only when the licence state changed, but
        // INITIATE is posted on every notification.
        if (!suspended) {
            int lastState = reputationState;
            reputationState = getActivationState();
            if (lastState != reputationState)
                context.sendBroadcast(new Intent("com.telteno.browser.feature.enabled"));
            handler.sendEmptyMessage(INITIATE);
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {

        switch (msg.what) {
            case INITIATE:
                // With a usable licence the rules are rebuilt and START re-registers listeners;
                // otherwise CLEANUP drains requests with the licence state, -7 or -8, as their
                // result, which classify turns into 5.
                if (reputationState == -9) {
                    /*
                     * change of licensing state? post start to queue and
                     * reinitiate current rules
                     */
                    if(requester != null)
                        requester.refreshRules(collectCategories());
                    handler.sendEmptyMessage(START);
                } else {
                    handler.sendMessage(handler.obtainMessage(CLEANUP, Integer.valueOf(reputationState)));
                }
                break;

            case START:
                // Listeners added here are removed in CLEANUP; the init observer is added only
                // while not connected, and its onInitFinished call does the binding.
                ApplicationSettings.isBatchEditing().addListener(this);
                ExploitationProtectionController.getInstance();
                ExploitationProtectionController.getSettings().addListener(settingsListener);
                if (!connected) {
                    ((MobileSecurityApplication) context).addInitObserver(this);
                }

                break;

            case REFRESH:
                if (requester != null) {
                    // matchesCategories compares against the categories behind the current
                    // session, so the session is reopened only when they differ.
                    Collection<String> latestCategories = collectCategories();
                    OrspRuleHelper ruleHelper = OrspRuleHelper.getInstance();
                    boolean matches = ruleHelper.matchesCategories(latestCategories);
                    if (!matches) {
                        requester.refreshRules(collectCategories());
                    }
                }

                break;

            case CLEANUP:
                ApplicationSettings.isBatchEditing().removeListener(this);
                ExploitationProtectionController.getInstance();
                ExploitationProtectionController.getSettings().removeListener(settingsListener);
                OrspRequester r = requester;
                // the result is sent as the message object
                int defResult = msg.obj instanceof Integer ? (Integer) msg.obj : msg.arg1;
                boolean stopped;
                // Locks the requester itself, the monitor its synchronized start and refreshRules
                // use, so no worker is started or resubmitted during teardown.
                synchronized (r) {
                    if (r.worker != null) {
                        OrspRequester.OrspWorkerTask task = r.worker;
                        // running is cleared before the sentinel is queued, so the worker's loop
                        // ends once take returns the sentinel instead of waiting for another
                        // request.
                        task.running = false;
                        ArrayList<OrspRequest> remaining = new ArrayList<>();
                        // the sentinel wakes up the worker waiting for pending requests
                        synchronized (r.lock) {
                            remaining.addAll(r.pendingQueue);
                            r.pendingQueue.clear();
                            r.pendingQueue.add(r.sentinelRequest);
                        }
                        try {
                            // Waits at most 4 seconds; teardown continues whether or not the
                            // worker has finished.
                            task.finished.await(4, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                        }
                        synchronized (r.lock) {
                            // Collected after the wait, so requests the worker already removed and
                            // answered in the meantime are left out.
                            remaining.addAll(r.activeQueue);
                            r.activeQueue.clear();
                        }
                        for (OrspRequest request : remaining) {
                            request.result = defResult;
                            OrspRequester.dispatchResult(request);
                        }
                        synchronized (r.lock) {
                            // The sentinel is still queued if the worker never reached take;
                            // removing it keeps it out of a later worker's queue.
                            r.pendingQueue.remove(r.sentinelRequest);
                        }
                        if (task.handle != -1) {
                            try {
                                task.adapter.closeSession(task.handle);
                            } catch (RemoteException e) {
                            }
                        }
                        r.worker = null;
                        stopped = true;
                    } else {
                        stopped = false;
                    }
                    // Runs even when no worker exists, so a lone executor is shut down too.
                    if (r.executor != null) {
                        r.executor.shutdown();
                        r.executor = null;
                    }
                }
                // Without a worker, requests queued by checkUrl are answered here with defResult
                // while holding requester.lock.
                if (!stopped) {
                    synchronized (r.lock) {
                        for (OrspRequest request : r.pendingQueue) {
                            request.result = defResult;
                            OrspRequester.dispatchResult(request);
                        }
                        r.pendingQueue.clear();
                    }
                }
                if (connected) {
                    connector.unbind();
                    connected = false;
                }

                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * Only NotActivated (-7) and Expired (-8) count as unusable; every other licence status maps
     * to -9.
     */
    public static int getActivationState() {
        SubscriptionInfo.ActivationStatus status = UiHelper.getLicenseStatus();

        switch (status) {
            case NotActivated:
                return -7;
            case Expired:
                return -8;
            default:
                return -9;
        }
    }//getActivationState
}
