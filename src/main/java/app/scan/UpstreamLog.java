/*
 * Provides a static logging front that forwards every call to one replaceable Logger. By default a
 * NoOpLogger discards everything until setLogger is called. logDebug and logError pass a Log
 * priority to log(), while logMessage uses write().
 */
package app.scan;

import android.util.Log;

public final class UpstreamLog {

	public interface Logger {
		void log(int priority, String tag, String message);
		void write(String tag, String message);
	}

	static final class NoOpLogger implements Logger {
		@Override
		public void log(int priority, String tag, String message) {
		}

		@Override
		public void write(String tag, String message) {
		}
	}

	private static Logger logger = new NoOpLogger();

	/**
	 * Replaces the logger for every later call made through this class in the process.
	 */
	public static void setLogger(Logger l) {
		logger = l;
	}

	public static void logDebug(String tag, String message) {
		logger.log(Log.DEBUG, tag, message);
	}

	public static void logError(String tag, String message) {
		logger.log(Log.ERROR, tag, message);
	}

	public static void logMessage(String tag, String msg) {
		logger.write(tag, msg);
	}
}
