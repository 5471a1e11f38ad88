/*
 * On the first getInstance, one process-wide instance is created lazily from the application
 * object. The static checks then either read its initialized flag or compare a subscription status
 * and a service state.
 */
package app.scan;

import android.content.Context;
import android.content.res.Resources;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;

/**
 * Activation context of the application: its context and resources, and whether the operator
 * (managed service provider) activated the licence automatically, which LanguageSetter sets from
 * the provisioning broadcast. Such a licence is managed in the operator's portal.
 */
public final class ActivationState {

    private static ActivationState instance;

    public final Context context;

    public final Resources resources;

    /**
     * Public and unsynchronized. It is false after creation until other code sets it.
     */
    public boolean initialized;

    private ActivationState(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    /**
     * Synchronized so that two threads calling first at the same time cannot create two instances.
     */
    public static synchronized ActivationState getInstance() {
        if (instance == null) {
            // The application object serves as the context, so the instance outlives any activity.
            instance = new ActivationState(MobileSecurityApplication.getInstance());
        }
        return instance;
    }

    /**
     * True when the licence was activated automatically by the operator, so it is a portal
     * licence.
     */
    public static boolean isEnabled() {
        return getInstance().initialized;
    }

    /**
     * The subscription page needs an activated licence.
     */
    public static boolean isAccessGranted(SubscriptionInfo info, ServiceState state) {
        // Both conditions must hold. An Undefined service state refuses access even for an
        // activated subscription, and a NotActivated status refuses access in any state.
        return state != ServiceState.Undefined
                && info.status != SubscriptionInfo.ActivationStatus.NotActivated;
    }
}
