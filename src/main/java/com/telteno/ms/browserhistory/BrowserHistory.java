/*
 * Keeps up to two per-browser monitors in a static two-slot array, and slot 0 uses the stock
 * warning screen while slot 1 uses Chrome's. Each slot is filled only when its BrowserItem can be
 * created. Class-locked static methods pass enable, pause, clear and disable on to every live
 * instance, which creates, signals or tears down its BrowsingHistoryHandler. The handler asks the
 * instance's Requester to check URLs against the reputation service, which is bound when
 * notifyState first sees extra 2. Responses either launch a warning activity or go back to the
 * handler, and state changes reach registered binder callbacks and a permission-guarded broadcast.
 */
package com.telteno.ms.browserhistory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.telteno.ms.reputation.IRequestCallback;
import com.telteno.ms.reputation.IWebReputation;
import com.telteno.ms.reputation.RequestResponse;
import com.telteno.ms.reputation.WebReputationService;
import com.telteno.ms.ui.BrowsingWarningActivityAOSP;
import com.telteno.ms.ui.BrowsingWarningActivityChrome;
import com.telteno.ms.ui.toasts.FsmsToastService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.scan.DeviceIdentifier;

final class BrowserHistory {
    /**
     * Index 1 builds the Chrome warning intent and index 0 the AOSP one. onPackageChanged adds or
     * removes only index 1.
     */
    private static BrowserHistory[] histories = { null, null };
    /**
     * clearAll sets this to the slot count, and it is lowered for each empty slot and through
     * decrementActive. isRunning and notifyState read it.
     */
    private static int activeCount;
    final BrowserItem item;
    private final Context context;

    private final Intent warningIntent;
    private final Requester requester;
    private final ServiceConnection connection;

    /**
     * Volatile because Requester reads it on binder threads without holding any lock.
     */
    private volatile boolean handlerStarted;
    private BrowsingHistoryHandler handler;
    /**
     * Set and cleared only inside the ServiceConnection callbacks, and read by requestCheck under
     * the class lock.
     */
    private IWebReputation reputation; // lock: BrowserHistory.class

    /**
     * Replaced by a fresh latch on disconnect, so requestCheck waits again until the service
     * reconnects.
     */
    private CountDownLatch connectedLatch;

    private volatile boolean bound;
    /**
     * Remembers that enableAll ran, so a Chrome install or enable seen by onPackageChanged can
     * start the new handler at once.
     */
    private static volatile boolean enabled = false;

    private static final RemoteCallbackList<ISafeBrowsingServiceCallback> callbacks =
            new RemoteCallbackList<>();

    private BrowserHistory(Context ctx, int index) {
        // The application context is kept because instances live in a static array beyond any
        // caller's context.
        context = ctx.getApplicationContext();
        requester = new Requester();
        warningIntent = new Intent(context,
                index == 1 ? BrowsingWarningActivityChrome.class : BrowsingWarningActivityAOSP.class);
        warningIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                               Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        item = BrowserItem.Companion.create(ctx, index);
        connectedLatch = new CountDownLatch(1);
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                synchronized (BrowserHistory.class) {
                    if (histories == null) {
                        return;
                    }
                    reputation = IWebReputation.Stub.asInterface(service);
                    connectedLatch.countDown();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                synchronized (BrowserHistory.class) {
                    reputation = null;
                    // stopHandler also unbinds, so after a disconnect notifyState must see extra 2
                    // again to rebind.
                    stopHandler();
                    connectedLatch = new CountDownLatch(1);
                }
            }
        };
    }

    public static boolean isRunning() {
        return activeCount != 0;
    }

    static synchronized void initHistories(Context ctx) {
        // Only empty slots are filled, so repeated calls keep existing instances. A slot whose
        // item comes back null stays empty and is skipped by every fan-out method.
        for (int i = 0; i < histories.length; ++i) {
            if (histories[i] == null) {
                BrowserHistory h = new BrowserHistory(ctx, i);
                if (h.item != null) {
                    histories[i] = h;
                }
            }
        }
    }

    static boolean isSupportedBrowser(String pack) {
        return "com.android.chrome".equalsIgnoreCase(pack) ||
                "com.android.browser".equalsIgnoreCase(pack) ||
                "com.google.android.browser".equalsIgnoreCase(pack) ||
                "com.sec.android.app.sbrowser".equalsIgnoreCase(pack);
    }

    static synchronized void enableAll() {
        enabled = true;
        for (BrowserHistory h : histories) {
            if (h != null) {
                h.startHandler();
            }
        }
    }

    static synchronized void onPackageChanged(Context ctx, String pack) {
        // Only Chrome matters here because it is the sole browser held in the replaceable slot 1.
        if (!"com.android.chrome".equalsIgnoreCase(pack)) {
            return;
        }
        if (DeviceIdentifier.isPackageEnabled(ctx, pack)) {
            if (histories[1] == null) {
                BrowserHistory h = new BrowserHistory(ctx, 1);
                if (h.item != null) {
                    histories[1] = h;
                }
            }
            if (histories[1] != null && enabled) {
                histories[1].startHandler();
            }
        } else if (histories[1] != null) {
            // A disabled or removed Chrome has its handler stopped and its slot emptied, so a
            // later enable builds a fresh instance.
            histories[1].stopHandler();
            histories[1] = null;
        }
    }

    static synchronized void pauseAll() {
        for (BrowserHistory h : histories) {
            if (h != null) {
                h.pauseHandler();
            }
        }
    }

    static synchronized void clearAll() {
        // Counts down from the slot count. Example: slot 0 empty and slot 1 live gives 2, then 1
        // after the empty slot decrements, and isRunning stays true until decrementActive is
        // called again.
        activeCount = histories.length;
        for (BrowserHistory h : histories) {
            if (h != null) {
                h.resumeHandler();
            } else {
                decrementActive();
            }
        }
    }

    static synchronized void decrementActive() {
        --activeCount;
    }

    static synchronized void disableAll() {
        enabled = false;
        for (BrowserHistory h : histories) {
            if (h != null) {
                h.stopHandler();
            }
        }
        // Both slots are emptied after stopping, so the next initHistories builds new instances.
        histories[0] = null;
        histories[1] = null;
    }

    // callbacks

    static synchronized boolean registerCallback(ISafeBrowsingServiceCallback cb) {
        // A callback is kept only while slot 0 exists and its browser is monitored. Otherwise
        // false is returned and nothing is stored.
        BrowserHistory h = histories[0];
        if (h != null && h.item.getBrowser().isMonitored()) {
            return callbacks.register(cb);
        }
        return false;
    }

    static synchronized boolean unregisterCallback(ISafeBrowsingServiceCallback cb) {
        BrowserHistory h = histories[0];
        if (h != null && h.item.getBrowser().isMonitored()) {
            return callbacks.unregister(cb);
        }
        return false;
    }

    final void notifyState(int extra, int state) {
        synchronized (BrowserHistory.class) {
            // The bound flag makes the first extra-2 notification bind the reputation service only
            // once.
            if (!bound && extra == 2) {
                context.bindService(new Intent(context, WebReputationService.class), connection, Context.BIND_AUTO_CREATE);
                bound = true;
            }
            if (item.getBrowser().isMonitored()) {
                // Walks the callbacks from the last index down. A RemoteException from one
                // callback is dropped so the others are still reached.
                int i = callbacks.beginBroadcast();
                while (i > 0) {
                    try {
                        callbacks.getBroadcastItem(--i).onStateChanged(extra, state);
                    } catch (RemoteException ignored) {
                    }
                }
                callbacks.finishBroadcast();
            }
            // Example: extra 3 with activeCount 1 broadcasts state 1, and any extra with
            // activeCount 0 broadcasts state 2.
            if (extra == 3 || activeCount == 0) {
                broadcastState(context, activeCount != 0 ? 1 : 2);
            }
        }
    }

    static void broadcastState(Context ctx, int state) {
        Intent intent = new Intent("browsing_history_state_change");
        intent.putExtra("browsing_history_extra_state", state);
        ctx.sendBroadcast(intent, "com.telteno.ms.dc.permission.USE_OVER_IPC");
    }

    private synchronized void startHandler() {
        // The guard stops repeated enableAll calls from creating a second handler over the first.
        if (!handlerStarted) {
            handlerStarted = true;
            handler = new BrowsingHistoryHandler(context, requester, item, this);
        }
    }

    final synchronized void stopHandler() {
        // Cleared first so Requester callbacks arriving on binder threads return early. After that
        // the observer is removed, the handler is set to state 3, and the service is unbound.
        handlerStarted = false;
        if (handler != null) {
            handler.contentResolver.unregisterContentObserver(handler);
            handler.state.setState(3);
            handler = null;
        }
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }

    private synchronized void pauseHandler() {
        if (handler != null) {
            handler.state.setState(5);
        }
    }

    private synchronized void resumeHandler() {
        if (handler != null) {
            handler.state.setState(6);
        }
    }

    /**
     * Passed as the callback binder to checkUrl, so the reputation service answers through
     * onResponse.
     */
    final class Requester extends IRequestCallback.Stub implements BrowsingHistoryHandler.IRequester {
        private BrowserHistory owner;
        /**
         * Holds the details of the last successful banking response, and "" after any other
         * response.
         */
        private String lastUrl = "";

        Requester() {
            owner = BrowserHistory.this;
        }

        @Override
        public final boolean requestCheck(String title) {
            if (!handlerStarted) {
                return false;
            }
            if (reputation == null) {
                try {
                    // Waits at most ten seconds for onServiceConnected to count the latch down.
                    connectedLatch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            synchronized (BrowserHistory.class) {
                if (reputation != null) {
                    try {
                        reputation.checkUrl(this, title);
                        return true;
                    } catch (RemoteException ignored) {}
                }
            }
            return false;
        }

        @Override
        public final void onResponse(RequestResponse resp) {
            if (!handlerStarted) {
                return;
            }
            // Runs before the status check so every response, failed ones included, updates the
            // banking-toast memory.
            updateState(resp);
            if (resp.status == 0) {
                // True for every result other than 4, 5, 6 and 7.
                boolean isUnknown = resp.result != 4 &&
                        resp.result != 5 &&
                        resp.result != 6 &&
                        resp.result != 7;
                boolean warn = false;
                if (handlerStarted) {
                    if (handler != null) {
                        warn = handler.handleUrl(resp.url, isUnknown);
                    }
                    // The warning opens only when handleUrl returned true and isUnknown holds.
                    if (warn && isUnknown && warn) {
                        item.getBrowser().trackMalicious(context);
                        // The shared intent's extra is overwritten, so each launch carries only
                        // the current URL.
                        warningIntent.putExtra("extra_url", resp.url);
                        context.startActivity(warningIntent);
                    }
                }
            } else if (handler != null) {
                // A failed lookup is still reported to the handler, with true as its second
                // argument.
                handler.handleUrl(resp.url, true);
            }
        }

        // show first banking toast
        private synchronized void updateState(RequestResponse resp) {
            if (!item.getBrowser().isEnabled()) {
                return;
            }
            Context ctx = context;
            boolean banking = resp.result == 7;
            boolean newUrl = resp.status == 0 && banking &&
                    !lastUrl.equals(resp.details);
            if (newUrl) {
                FsmsToastService.startBankingToast(ctx);
                item.getBrowser().trackSafeBankingToast(ctx);
            }
            // store it only for a successful banking response
            lastUrl = resp.status == 0 && resp.details != null && banking
                    ? resp.details : "";
        }
    }
}
