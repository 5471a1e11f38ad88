/*
 * Binds a settings interface whose one method reports the browsing-history flag and clears it in
 * the same call.
 */
package com.telteno.ms.settings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ApplicationSettingsService extends Service {

    private final IApplicationSettings.Stub binder = new IApplicationSettings.Stub() {
        @Override
        public final boolean isActive() {

            ApplicationSettings applicationSettings = ApplicationSettings.isBatchEditing();
            boolean should_clear_browsing_history = applicationSettings.getBoolean(ApplicationSettings.Key.SHOULD_CLEAR_BROWSING_HISTORY);

            // The flag is reset once it has been read
            if (should_clear_browsing_history) {
                // The reset is stored as the JSON text for false, produced by the store's Gson. A
                // second call therefore returns false until something sets the flag again.
                applicationSettings.storeValue(ApplicationSettings.Key.SHOULD_CLEAR_BROWSING_HISTORY,
                        applicationSettings.gson.toJson(false, Boolean.TYPE));
            }

            return should_clear_browsing_history;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
