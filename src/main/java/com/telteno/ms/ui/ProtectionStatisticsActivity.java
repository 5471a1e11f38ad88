/*
 * Hosts StatisticsFragment as the whole content of a full-screen activity. The fragment is added
 * only on the first creation; after that it is left to the fragment manager.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

/**
 * Shows the protection statistics page (StatisticsFragment) on a screen of its own.
 */
public class ProtectionStatisticsActivity extends BaseFullScreenActivity {
    /** Boolean extra set by the opener; UiHelper.openProtectionStatistics passes false. */
    public static final String statisticsExtraKey = "protection_statistics.extra";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the page itself.
        if (savedInstanceState == null) {
            // replace rather than add leaves one fragment in android.R.id.content even if
            // something was already placed there.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new StatisticsFragment())
                    .commit();
        }
    }

    @Override
    protected final String resolveDialog(String dialogName) {
        return null;
    }

    @Override
    public final String getScreenName() {
        return "protection_statistics_activity";
    }
}
