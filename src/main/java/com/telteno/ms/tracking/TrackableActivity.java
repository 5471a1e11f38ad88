/*
 * A base activity that reports each resume to TrackingHelper as event 0, with the activity itself
 * as the value, and lets UiHelper decide on a subscription state change whether to send the user
 * to setup.
 */
package com.telteno.ms.tracking;

import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.UiHelper;

import app.scan.SubscriptionInfo;

/**
 * An activity whose resumes are tracked as screen views (event 0) under its screen name.
 */
public abstract class TrackableActivity extends FragmentActivity {

    /**
     * Null leaves the screen untracked.
     */
    public String getScreenName() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingHelper.getInstance().trackEvent(0, this);
    }

    /**
     * After a subscription change (both may be null) the screen leaves for the setup, as on a
     * resume, once the licence state no longer lets the user in.
     */
    public void onStateChanged(ServiceState serviceState, SubscriptionInfo subscriptionInfo) {
        // Both parameters are ignored, so the decision rests only on what UiHelper reads itself.
        UiHelper.redirectToSetupIfNeeded(this);
    }
}
