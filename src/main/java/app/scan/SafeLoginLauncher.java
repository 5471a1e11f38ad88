/*
 * Chooses and starts the login-related screen from the activation and subscription state.
 * startLoginFlow checks whether a code is active or stored. If so, it either opens a
 * language-specific URL when CcrManager reports configured or starts the relogin screen. With no
 * code it opens SafeLoginActivity unless in-app purchase is offered and the service is subscribed;
 * only that last case returns false. startSwitchUser and startRelogin start the same activity in a
 * new task with different extras. The constructor fills parallel key and default arrays for
 * message list entries.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

/**
 * Helper class for opening the login flow depending on the current licence and subscription state.
 */
public final class SafeLoginLauncher {

    /**
     * Launch the Safe login flow as intent depending on the current state. If the in-app purchase
     * option is available and the service is subscribed we don't launch the login flow.
     *
     * @param context
     * @return true if login flow has been started false if login flow can't be started due to active subscription
     */
    public static boolean startLoginFlow(Context context) {
        ActivationState.getInstance();
        // TextUtils.isEmpty treats a null and an empty stored code alike, so either counts as no
        // code entered.
        final boolean hasEnteredCode = ActivationState.isEnabled() ||
                !TextUtils.isEmpty(ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
        if (hasEnteredCode) {
            CcrManager ccrManager = new CcrManager();
            ApplicationSettings.isBatchEditing();
            ActivationState.getInstance();
            boolean configured = ccrManager.configured;
            if (configured) {
                UiHelper.openUrl(context, UiHelper.buildUrlWithLanguage(""));
            } else {
                startRelogin(context);
            }
        } else if(!UiHelper.hasInAppPurchaseOption(context.getResources()) || SubscriptionManager.getInstance().getServiceState() != ServiceState.Subscribed) {
            context.startActivity(new Intent(MobileSecurityApplication.getInstance(), SafeLoginActivity.class));
        } else {
            return false;
        }
        return true;
    }

    public static void startSwitchUser(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SafeLoginActivity.class);
        // Both flags set to true put the activity in relogin and switch-user mode; tracking event
        // 48 is sent after the activity is started.
        intent.putExtra("safe.isrelogin", true);
        intent.putExtra("safe.switchuser", true);
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        TrackingHelper.getInstance().trackEvent(48);
    }

    private static void startRelogin(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SafeLoginActivity.class);
        intent.putExtra("safe.create.account", false);
        intent.putExtra("safe.start.main.on.back", false);
        // Relogin mode without account creation, and back does not start the main screen.
        intent.putExtra("safe.isrelogin", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * messageKeys[i] pairs with messageDefaults[i]; both hold 8 entries, and only index 4, the
     * frequency, defaults to "0".
     */
    public String[] messageKeys;
    public String[] messageDefaults;
    public SafeLoginLauncher()
    {
        this.messageKeys = new String[8];
        this.messageKeys[0] = "messagelist_message_content";
        this.messageKeys[1] = "messagelist_message_url";
        this.messageKeys[2] = "messagelist_message_startdate";
        this.messageKeys[3] = "messagelist_message_enddate";
        this.messageKeys[4] = "messagelist_message_frequency";
        this.messageKeys[5] = "messagelist_message_type";
        this.messageKeys[6] = "messagelist_message_showninclientat";
        this.messageKeys[7] = "messagelist_version";
        this.messageDefaults = new String[8];
        this.messageDefaults[0] = "";
        this.messageDefaults[1] = "";
        this.messageDefaults[2] = "";
        this.messageDefaults[3] = "";
        this.messageDefaults[4] = "0";
        this.messageDefaults[5] = "";
        this.messageDefaults[6] = "";
        this.messageDefaults[7] = "";
    }
}
