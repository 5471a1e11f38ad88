/*
 * Maps a one-letter level to the matching android.util.Log call. Any other value, including a
 * lowercase letter, is logged as verbose.
 */
package app.scan;

import android.util.Log;

/**
 * The app's log lines; the level is a letter as in logcat: "E", "W", "I", "D", "V".
 */
public final class AppLogger {

    private AppLogger() {
    }

    public static void log(String level, String tag, String message) {
        // Switching on a null level throws NullPointerException.
        switch (level) {
        case "E":
            Log.e(tag, message);
            break;
        case "W":
            Log.w(tag, message);
            break;
        case "I":
            Log.i(tag, message);
            break;
        case "D":
            Log.d(tag, message);
            break;
        default:
            Log.v(tag, message);
        }
    }
}
