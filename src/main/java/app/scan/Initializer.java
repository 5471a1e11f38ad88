package app.scan;

import android.content.Context;

/**
 * Holds the token (doorman) configuration that every scan worker asks for service URLs, params
 * and headers. ScanService sets it up before it creates its workers.
 */
public final class Initializer {
    private static ScanRequestBuilder config;

    private Initializer() {
    }

    /**
     * The settings store is opened with the given context, so the configuration can read it.
     */
    public static synchronized void init(Context context, ScanRequestBuilder builder, RetryTimeouts timeouts) {
        SettingsStore4.initialize(context);
        config = builder;
    }

    public static synchronized ScanRequestBuilder getConfig() {
        return config;
    }
}
