/*
 * Captures Map<Integer, String> so Gson restores the settings file with Integer keys.
 */
package app.scan;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class SettingsMapType
        extends TypeToken<Map<Integer, String>> {
}
