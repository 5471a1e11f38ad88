/*
 * Picks the main screen's first dialog from transient and stored state. It reads the push flag set
 * through setPushDialogPending, an extra of the launching intent, EULA versions and dates in
 * ApplicationSettings, the subscription state and the review manager. Several branches consume
 * their trigger as they return, so two calls for the same start can give different answers.
 */
package com.telteno.ms.engine;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;

import java.util.Arrays;
import java.util.Date;

import app.scan.SubscriptionManager;

/**
 * Decides what the main screen shows first when the user brings it up. The checks run in order
 * of importance and the first that applies wins; those meant to appear once record that they
 * were used.
 */
public final class ApplicationStartupDialogTypeProvider {
    /**
     * volatile, so a write from another thread is seen by the next read. getStartupDialogType
     * never clears it, so PushNotificationDialog wins every start until
     * setPushDialogPending(false) is called.
     */
    private static volatile boolean pushDialogPending;

    private ApplicationStartupDialogTypeProvider() {
    }

    /** A push message waits to be shown in a dialog. */
    public static void setPushDialogPending(boolean pending) {
        pushDialogPending = pending;
    }

    public static ApplicationStartupDialogType getStartupDialogType(Activity activity) {
        if (pushDialogPending) {
            return ApplicationStartupDialogType.PushNotificationDialog;
        }
        Intent intent = activity.getIntent();
        if (intent != null && intent.getBooleanExtra("intent_show_stats", false)) {
            // The extra is removed so that a later call with the same intent no longer returns
            // Statistics.
            intent.removeExtra("intent_show_stats");
            return ApplicationStartupDialogType.Statistics;
        }
        ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        String acceptedEula = settings.getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION);
        String latestEula = settings.getString(ApplicationSettings.Key.LATEST_EULA_VERSION);
        // Both versions must be non-empty, so with nothing accepted yet or no known latest
        // version, EulaUpdated is never returned. Example: accepted "3" and latest "4" gives
        // EulaUpdated; "4" and "4" falls through.
        if (!TextUtils.isEmpty(acceptedEula) && !TextUtils.isEmpty(latestEula) && !acceptedEula.equals(latestEula)) {
            return ApplicationStartupDialogType.EulaUpdated;
        }
        // A build that activates only through safe login needs a signed-in user.
        if (Arrays.asList(activity.getResources().getStringArray(com.telteno.ms.R.array.activation_types))
                .contains("ACTIVATION_TYPE_SAFE_LOGIN_ONLY")
                && TextUtils.isEmpty(settings.getString(ApplicationSettings.Key.SAFE_USER_UUID))) {
            return ApplicationStartupDialogType.SafeLoginRequired;
        }
        // An expired subscription leads to the subscription page once a day.
        if (SubscriptionManager.getInstance().getServiceState() == ServiceState.Expired) {
            Date lastShown = settings.getDate(ApplicationSettings.Key.EXPIRED_DIALOG_LAST_SHOWN_DATE);
            // Example: last shown yesterday evening and opened this morning, isToday is false, so
            // today's date is stored and Subscribe is returned. A second start the same day falls
            // through to the review check.
            if (lastShown == null || !DateUtils.isToday(lastShown.getTime())) {
                settings.putDate(ApplicationSettings.Key.EXPIRED_DIALOG_LAST_SHOWN_DATE, new Date());
                return ApplicationStartupDialogType.Subscribe;
            }
        }
        // This check comes last because takePendingRequest marks the request done when it returns
        // true. Checking it earlier would use the request up on a start that shows another dialog.
        if (RateAndReviewRequestManager.takePendingRequest()) {
            return ApplicationStartupDialogType.RateAndReviewRequest;
        }
        return ApplicationStartupDialogType.Home;
    }
}
