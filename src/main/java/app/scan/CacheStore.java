/*
 * Creates the single CacheDatabase lazily; the class lock on getInstance stops two concurrent
 * first calls from making two.
 */
package app.scan;

import android.content.Context;

/**
 * The process's one URL reputation cache.
 */
public final class CacheStore {
    private static CacheStore instance;
    public final CacheDatabase database;

    private CacheStore(Context context) {
        // Only the application context is kept, so an Activity passed in is not held.
        this.database = new CacheDatabase(context.getApplicationContext());
    }

    public static synchronized CacheStore getInstance(Context context) {
        if (instance == null) {
            instance = new CacheStore(context);
        }
        return instance;
    }
}
