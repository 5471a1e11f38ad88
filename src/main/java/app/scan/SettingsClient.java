/*
 * Builds its ConfigSync once in the constructor and exposes it as api; the secure store is opened
 * under a fixed name, so every instance uses the same store name.
 */
package app.scan;

import android.content.Context;

/**
 * The client of the cloud settings service (Cosmos) for one node URL and token client. The ETag
 * and the last registered push id are kept in their own secure store.
 */
public final class SettingsClient {
    public final ConfigSync api;

    public SettingsClient(Context context, String cosmosUrl, UltralightClient tokenClient, String userAgent) {
        this.api = new ConfigSync(cosmosUrl, tokenClient,
                new SecureStorage<ConfigSync.Key>(context, "cd0ec01f-3d84-4a55-bc43-cdae375d6465"), userAgent);
    }
}
