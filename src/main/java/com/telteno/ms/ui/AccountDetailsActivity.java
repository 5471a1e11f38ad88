/*
 * Shows the subscription key read from FsmsUpdateInformation and adds a status line chosen by the
 * licence state. It also sets the saveToDb flag of the TrustedNumberFragment embedded in the
 * layout.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.telteno.ms.settings.FsmsUpdateInformation;

import app.scan.SubscriptionInfo;
import app.scan.SubscriptionManager;

/**
 * The subscription key and how long it is valid, and the email address to which a forgotten
 * security code is reset (TrustedNumberFragment, saved when the screen is left).
 */
public class AccountDetailsActivity extends BaseFullScreenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_details);

        ((TextView) findViewById(R.id.info_title)).setText(R.string.account_details);
        String key = FsmsUpdateInformation.getInstance(this).getSettingValue13();
        // A missing key is shown as an empty string rather than as the text null.
        StringBuilder text = new StringBuilder(getString(R.string.account_details_key, key == null ? "" : key));
        // Only the Expired and Valid statuses add a second line, and every other status shows the
        // key line alone.
        SubscriptionInfo.ActivationStatus status = UiHelper.getLicenseStatus();
        if (status == SubscriptionInfo.ActivationStatus.Expired) {
            text.append('\n').append(getString(R.string.subscription_status_expired_no_resubscription));
        } else if (status == SubscriptionInfo.ActivationStatus.Valid) {
            // The day count is read only in the Valid branch and passed as the format argument,
            // for example 12 when twelve days remain.
            long days = SubscriptionManager.getInstance().getSubscriptionInfo().daysRemaining();
            text.append('\n').append(getString(R.string.subscription_status_subscription_view, days));
        }
        ((TextView) findViewById(R.id.info_text)).setText(text);

        ((TrustedNumberFragment) getSupportFragmentManager().findFragmentById(R.id.trusted_number_fragment)).saveToDb = true;
    }

    @Override
    protected final String resolveDialog(String dialogName) {
        return null;
    }

    @Override
    public final String getScreenName() {
        return "account_details_activity";
    }
}
