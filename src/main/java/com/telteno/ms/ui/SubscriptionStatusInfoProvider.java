/*
 * Computes the status string and icon resource for the subscription shown in a given view, once,
 * in the constructor, from SubscriptionManager's current SubscriptionInfo and service state. The
 * branches are tested in a fixed order: expired, last day, last-but-one day, a year or more,
 * expiring soon, and otherwise a dated or day-count message. The first match wins. Results go into
 * the package-visible statusText and iconResId fields, so a new instance is needed to pick up
 * later subscription changes.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.Resources;

import com.telteno.ms.settings.ServiceState;

import java.text.DateFormat;
import java.util.Date;

import app.scan.ActivationState;
import app.scan.SubscriptionInfo;
import app.scan.SubscriptionInfo.ActivationStatus;
import app.scan.SubscriptionManager;

/**
 * Resolves the subscription status text and icon shown in the given view.
 */
public final class SubscriptionStatusInfoProvider
{
    /**
     * Selects which wording the expired and normal day-count branches use; the other branches
     * ignore it.
     */
    public enum SubscriptionStatusClient
    {
        HOME_VIEW,
        SUBSCRIPTION_VIEW,
        UPGRADE_VIEW
    }

    private final SubscriptionStatusClient viewClient;
    private final SubscriptionManager subscriptionManager;
    private final Resources resources;

    int iconResId;
    String statusText;

    public SubscriptionStatusInfoProvider(final Context context, final SubscriptionStatusClient viewClient )
    {
        resources = context.getResources();
        this.subscriptionManager = SubscriptionManager.getInstance();
        this.viewClient = viewClient;

        final SubscriptionInfo subscriptionInfo = this.subscriptionManager.getSubscriptionInfo();

        final long daysRemaining = subscriptionInfo.daysRemaining();
        // Negative days and the Expired, Undefined and Free statuses all count as expired, so a
        // Free status with days still remaining takes this branch.
        final boolean expired = daysRemaining < 0 ||
                subscriptionInfo.status == ActivationStatus.Expired ||
                subscriptionInfo.status == ActivationStatus.Undefined ||
                subscriptionInfo.status == ActivationStatus.Free;
        final boolean cancellable = subscriptionInfo.status == ActivationStatus.ExpiresVerySoon || subscriptionInfo.status == ActivationStatus.ExpiresSoon;
        // Example: 364 days remaining gives 364 + 1 = 365, which counts as a year. A Subscribed
        // service state also qualifies, except when 0 or 1 days remain, because those branches are
        // tested first.
        final boolean subscriptionStatusMoreThanYear = daysRemaining + 1 >= 365 || subscriptionManager.getServiceState() == ServiceState.Subscribed;

        // The warning background is the default. Only the plain expired case switches to danger,
        // and the year-or-more and normal cases set a different icon id.
        int icon = R.drawable.bg_warning;
        String status = null;

        if (expired) {
            // An enabled activation state takes precedence over the Free status check and keeps
            // the warning icon.
            if(ActivationState.getInstance().isEnabled()) {
                status = resources.getString(R.string.subscription_status_expired_signed_in, "Example Portal");
            }
            else if (subscriptionInfo.status == ActivationStatus.Free) {
                status = resources.getString(R.string.subscription_status_expired_no_resubscription);
            } else {
                switch (viewClient) {
                case UPGRADE_VIEW:
                case HOME_VIEW:
                    status = resources.getString(R.string.subscription_status_expired);
                    break;
                case SUBSCRIPTION_VIEW:
                    status = resources.getString(R.string.expired_status_warning);
                    break;
                default:
                    break;
                }
                icon = R.drawable.bg_danger;
            }
        } else if (daysRemaining == 0) {
            // Zero remaining days means the last day and one means the day before; both are tested
            // before the year and expiring-soon checks.
            status = resources.getString(R.string.subscription_status_last_day);
        } else if (daysRemaining == 1) {
            status = resources.getString(R.string.subscription_status_last_but_one_day);
        } else if (subscriptionStatusMoreThanYear) {
            status = resources.getString(R.string.restrict_subscription_status_resign_view);
            icon = 2131165565;
        } else if (cancellable) {
            status = resources.getString(R.string.subscription_status_expires_soon);
        } else {
            String formattedDate = "";
            // A Resigned service state wins over the view-specific wording and shows the day count
            // alone.
            if (subscriptionManager.getServiceState() == ServiceState.Resigned) {
                status = resources.getString(R.string.subscription_status_resigned, daysRemaining);
            } else {
                // Re-reads the subscription info from the manager instead of reusing the
                // daysRemaining computed above.
                final long remainingDays = subscriptionManager.getSubscriptionInfo().daysRemaining();
                switch (viewClient) {
                    case HOME_VIEW:
                        final Date expiryDate = subscriptionManager.getSubscriptionInfo().expiryDate;
                        formattedDate = DateFormat.getDateInstance().format(expiryDate);
                        status = resources.getString(R.string.subscription_status_home_view, formattedDate, remainingDays);
                        break;
                    case UPGRADE_VIEW:
                        status = resources.getString(R.string.subscription_status_upgrade_view,remainingDays);
                        break;
                    case SUBSCRIPTION_VIEW:
                        status = resources.getString(R.string.subscription_status_subscription_view, remainingDays);
                        break;
                    default:
                        break;
                }
            }
            icon = 2131165565;
        }

        this.statusText = status;
        this.iconResId = icon;
    }

}
