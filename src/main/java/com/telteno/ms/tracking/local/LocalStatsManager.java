package com.telteno.ms.tracking.local;

/**
 * The protection statistics kept on the device only (never sent anywhere).
 */
public interface LocalStatsManager {

    /**
     * Drops the statistics collected so far; the statistics screen starts counting again.
     */
    void clear();
}
