/*
 * Stores one ScanRequestBuilder in a static field and passes the same builder to ClientProvider.
 * Both happen under the class lock, so getInstance cannot return a builder while init is still
 * running.
 */
package app.scan;

import android.content.Context;

/**
 * Holds the doorman configuration (service URLs, parameters and tokens) that every scanner of the
 * scan service shares. The scan service sets it up before it creates its workers.
 */
public final class DoormanConfig {
    private static ScanRequestBuilder config;

    /**
     * The context and retry timeouts go to the obus client (telemetry and sample reports), which
     * posts with the same configuration; the configuration fetches its tokens with its own retry
     * state.
     */
    public static synchronized void init(Context context, ScanRequestBuilder scanRequestBuilder, RetryTimeouts retryTimeouts) {
        config = scanRequestBuilder;
        // A later init replaces the stored builder and calls ClientProvider.initialize again.
        ClientProvider.initialize(context, scanRequestBuilder, retryTimeouts);
    }

    /**
     * Null until init has run.
     */
    public static synchronized ScanRequestBuilder getInstance() {
        return config;
    }
}
