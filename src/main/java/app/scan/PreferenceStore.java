/*
 * Provides a LogSink backed by a private SharedPreferences file. transform reads a string with a
 * fallback default, and log stores one. Both methods lock the instance.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore implements LogSink {

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("com.telteno.ups", Context.MODE_PRIVATE);
    }

    @Override
    public synchronized String transform(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    @Override
    public synchronized void log(String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate transform already sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}
