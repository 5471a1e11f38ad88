/*
 * Every line goes to logcat first and then, if one is set, to the attached ILogger. The sink is a
 * static field guarded by the class lock. write copies it under the lock and calls it outside the
 * lock, so a slow remote logger never blocks setSink or other writers.
 */
package app.scan;

import android.os.RemoteException;
import android.util.Log;

/**
 * Log of the scan engine. Lines go to logcat and, once a client attached one through
 * IScanManager.attachLogger, to that client's ILogger.
 */
public final class AppLog {
    private static ILogger sink;

    private AppLog() {
    }

    /**
     * Passing null detaches the client, and later lines go only to logcat.
     */
    public static synchronized void setSink(ILogger logger) {
        sink = logger;
    }

    public static void debug(String tag, String message) {
        // The android.util.Log priority constant is passed unchanged to both logcat and the
        // ILogger.
        write(Log.DEBUG, tag, message);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message);
    }

    private static void write(int priority, String tag, String message) {
        Log.println(priority, tag, message);
        ILogger logger;
        synchronized (AppLog.class) {
            logger = sink;
        }
        if (logger != null) {
            try {
                logger.log(priority, tag, message);
            } catch (RemoteException e) {
                // The client went away; logcat still has the line.
            }
        }
    }
}
