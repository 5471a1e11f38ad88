package com.telteno.ms.tracking;

import androidx.fragment.app.FragmentActivity;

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
}
