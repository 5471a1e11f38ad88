/*
 * Tracks the subscription status and tells registered listeners when it changes. A single eagerly
 * created instance reads the stored update information. From it, getServiceState derives a raw
 * ServiceState and getSubscriptionInfo derives a finer status (not activated, free, valid,
 * expiring soon or very soon, expired), both judged against server time or NTP time. refresh
 * compares these with cached copies, notifies StateListeners on a change, and starts
 * ProtectionService on unchanged refreshes where the status is near expiry. Refreshes run when
 * message 101 reaches the main-looper handler, and once in the constructor when a stored state
 * exists.
 */
package app.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import java.util.Date;
import java.util.LinkedList;

public final class SubscriptionManager implements Handler.Callback {

    public interface StateListener {

        void onStateChanged(ServiceState newState, SubscriptionInfo subInfo);
    }

    /**
     * The constructor may already call refresh, but no listener can be registered at that point,
     * so a change found there is only cached.
     */
    private static final SubscriptionManager instance = new SubscriptionManager();

    private final Context context;

    private final LinkedList<StateListener> listeners;

    /**
     * Last state seen by refresh; it starts as Undefined, so the refresh in the constructor, which
     * runs only for a stored state other than Undefined, always counts as a change.
     */
    private ServiceState state = ServiceState.Undefined;

    public FsmsUpdateInformation updateInformation = null;

    public final Handler handler;

    /**
     * Cached copy that refresh compares against; only its status and expiry date are rewritten,
     * and this same object is what listeners receive.
     */
    private final SubscriptionInfo subscriptionInfo = new SubscriptionInfo();

    private SubscriptionManager() {
        context = MobileSecurityApplication.getInstance();
        this.updateInformation = FsmsUpdateInformation.getInstance(this.context);
        this.listeners = new LinkedList<>();
        // Bound to the main looper with this object as the callback, so refresh requests sent as
        // message 101 run on the main thread.
        this.handler = new Handler(Looper.getMainLooper(), this);
        if (this.updateInformation.getServiceState() != ServiceState.Undefined) {
            this.refresh();
        }
    }

    public static final SubscriptionManager getInstance() {
        return instance;
    }

    /**
     * Get service state from the update information; reports Expired once the expiry date has passed and time is synced.
     */
    public final ServiceState getServiceState() {
        final FsmsUpdateInformation local = updateInformation;

            final Date expTime = local.getDate();

            ServiceState updateServiceState = local.getServiceState();

            // -1000L means no fixed time is set; the device clock is used then
            final ServerTimeClock clock = ServerTimeClock.getInstance();
            final Date currTime = clock.timeOffset != -1000L
                    ? new Date(clock.timeOffset) : NtpTimeClock.getInstance(context).getCurrentDate();

            // Undefined and Free never expire here; a passed date counts only once the clock is
            // synced, so an unsynced device keeps its stored state.
            if (updateServiceState != ServiceState.Undefined
                    && updateServiceState != ServiceState.Free
                    && currTime.getTime() > expTime.getTime() && ServerTimeClock.isTimeSynced(context)) {
                return ServiceState.Expired;
            } else {
                return updateServiceState;
            }

    }

    public final SubscriptionInfo getSubscriptionInfo() {
        final ServerTimeClock timer = ServerTimeClock.getInstance();

        final FsmsUpdateInformation local = updateInformation;

        ServiceState serviceState = local.getServiceState();
        Date subscriptionDate = local.getDate();
        // Both thresholds are compared against whole days left; they are read from the retry count
        // and max retries fields as they stand.
        int validDaysLeftThreshold = local.getRetryCount();
        int veryRecentThreshold = local.getMaxRetries();

        SubscriptionInfo resultStruct = new SubscriptionInfo(
                SubscriptionInfo.ActivationStatus.Undefined,
                subscriptionDate
        );

        // Undefined and Free return before any time is read, so no expiry judgement is made for
        // them.
        if (serviceState == ServiceState.Undefined) {
            resultStruct.status = SubscriptionInfo.ActivationStatus.NotActivated;
            return resultStruct;
        } else if (serviceState == ServiceState.Free) {
            ActivationState.getInstance();
            resultStruct.status = SubscriptionInfo.ActivationStatus.Free;

            return resultStruct;
        }

        final Date currTime;
        if (timer.timeOffset != -1000L) {
            currTime = new Date(timer.timeOffset);
        } else {
            currTime = NtpTimeClock.getInstance(context).getCurrentDate();
        }

        boolean expired = currTime.after(resultStruct.expiryDate);
        // Subscribed is Valid whatever the date; other states except Expired stay Valid while the
        // date is ahead or while the time is not synced.
        if (serviceState == ServiceState.Subscribed
                || (serviceState != ServiceState.Expired && (!expired || !ServerTimeClock.isTimeSynced(context)))) {
            resultStruct.status = SubscriptionInfo.ActivationStatus.Valid;

            ActivationState.getInstance();

            if (serviceState != ServiceState.Subscribed) {
                // Integer division truncates. With 3.5 days left and thresholds of 1 and 7, days
                // left is 3, giving ExpiresSoon. A date half a day past with unsynced time gives 0
                // days, and so ExpiresVerySoon for any threshold of zero or more.
                final TimeSpan timeLeft = new TimeSpan(resultStruct.expiryDate.getTime() - currTime.getTime());

                    /* Whole days left compared against the thresholds */
                if ((timeLeft.milliseconds / (1000 * 60 * 60 * 24)) <= veryRecentThreshold) {
                    resultStruct.status = SubscriptionInfo.ActivationStatus.ExpiresVerySoon;
                } else if ((timeLeft.milliseconds / (1000 * 60 * 60 * 24)) <= validDaysLeftThreshold) {
                    resultStruct.status = SubscriptionInfo.ActivationStatus.ExpiresSoon;
                }
            }
        } else if (serviceState == ServiceState.Expired || expired) {
            // Reached for a stored Expired state, or for a passed date with synced time.
            resultStruct.status = SubscriptionInfo.ActivationStatus.Expired;
        }

        return resultStruct;
    }

    public final synchronized boolean addListener(final StateListener listener) {
        // Duplicates are found with contains, that is by equals, so adding the same listener again
        // returns false.
        if (listener == null || this.listeners == null || this.listeners.contains(listener)) {
            return false;
        }
        return this.listeners.add(listener);
    }

    public final synchronized boolean removeListener(final StateListener listener) {
        if (this.listeners != null) {
            return this.listeners.remove(listener);
        }
        return false;
    }

    /**
     * Called from handleMessage on the main looper and from the constructor; refresh itself is not
     * synchronized, and only the notification step takes the lock.
     */
    private void refresh() {
        ServiceState serviceState = this.getServiceState();
        boolean stateChanged = false;
        SubscriptionInfo newSubInfo = this.getSubscriptionInfo();

        if (serviceState != this.state) {
            this.state = serviceState;
            stateChanged = true;
        }

        if (newSubInfo.status != this.subscriptionInfo.status) {
            this.subscriptionInfo.status = newSubInfo.status;
            // Cloned so that later changes to the Date from getSubscriptionInfo leave the cache
            // alone; the expiry date is updated only when the status changes.
            this.subscriptionInfo.expiryDate = newSubInfo.expiryDate == null ? null : (Date) newSubInfo.expiryDate.clone();
            stateChanged = true;
        }

        if (stateChanged) {
            this.notifyListeners(this.state, this.subscriptionInfo);
        }

        // Starts the protection service on every refresh that finds no change while the status is
        // ExpiresSoon or ExpiresVerySoon.
        if (!stateChanged
                && (newSubInfo.status == SubscriptionInfo.ActivationStatus.ExpiresSoon || newSubInfo.status == SubscriptionInfo.ActivationStatus.ExpiresVerySoon)) {
            ProtectionService.start(this.context);
        }
    }

    /**
     * Runs under the instance lock and iterates the LinkedList directly, so a listener must not
     * add or remove listeners inside onStateChanged, or the iterator throws
     * ConcurrentModificationException.
     */
    private synchronized void notifyListeners(final ServiceState serviceState, final SubscriptionInfo updateInformation) {
        if (this.listeners == null) {
            return;
        }

        for (final StateListener listener : this.listeners) {
            if (listener != null) {
                listener.onStateChanged(serviceState, updateInformation);
            }
        }
    }

    /*========================================================================*/
    //    Handler.Callback

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Only what 101 is handled; returning false for other messages lets the Handler fall
            // back to its own handleMessage.
            case 101:
                this.refresh();
                return true;

            default:
                break;
        }
        return false;
    }
}
