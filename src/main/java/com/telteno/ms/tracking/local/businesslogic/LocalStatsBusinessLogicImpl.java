/*
 * Stores the local statistics in the private local_stats preferences file, which clear empties.
 */
package com.telteno.ms.tracking.local.businesslogic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the local statistics in a private preferences file of their own.
 */
public final class LocalStatsBusinessLogicImpl implements LocalStatsBusinessLogic {

    private final SharedPreferences preferences;

    public LocalStatsBusinessLogicImpl(Context context) {
        preferences = context.getSharedPreferences("local_stats", Context.MODE_PRIVATE);
    }

    @Override
    public void clear() {
        // apply writes the cleared file in the background, so clear returns before the disk is
        // updated.
        preferences.edit().clear().apply();
    }
}
