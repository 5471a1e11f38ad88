/*
 * Reads the last known fix of a location provider through LocationManager and logs exceptions as
 * one short line. lastFix starts as an empty LocationFix and is not updated by the methods here.
 */
package app.scan;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public final class LocationHelper {

    static final class LocationFix {
        long timestamp;
        boolean valid;
    }

    Context context;

    private LocationManager locationManager;

    static LocationHelper instance;

    LocationFix lastFix;

    LocationHelper(Context context, LocationManager locationManager) {
        this.lastFix = new LocationFix();
        this.context = context;
        this.locationManager = locationManager;
    }

    /**
     * Returns null when the provider is disabled, when no fix is known, or on any exception, such
     * as a missing location permission or the null manager left by the no-argument constructor.
     */
    final Location queryLocation(String providerType) {
        try {
            if (locationManager.isProviderEnabled(providerType)) {
                return locationManager.getLastKnownLocation(providerType);
            }
        } catch (Exception e) {
            // swallow exceptions, the caller gets null
        }
        return null;
    }

    /**
     * Logs "<exception> <SimpleClass>(<line>)" from the top stack frame, for example
     * "java.lang.IllegalStateException: bad MainActivity(42)". A class name without a dot is
     * logged as "unknown", and an empty stack trace logs nothing.
     */
    public static void logException(Exception ex) {
        StackTraceElement[] stackTraceElements = ex.getStackTrace();


        if (stackTraceElements.length > 0) {
            int lineNumber = stackTraceElements[0].getLineNumber();

            String exceptionString = ex.toString();

            String stackLine;
            StringBuilder logString = new StringBuilder(50);
            logString.append(exceptionString);
            logString.append(" ");

            String className = stackTraceElements[0].getClassName();
            if (className != null && className.contains(".")) {
                String classNameShort = className.substring(className.lastIndexOf(".") + 1);
                logString.append(classNameShort);
            } else {
                logString.append("unknown");
            }

            logString.append("(");
            logString.append(lineNumber);
            logString.append(")");
            stackLine = logString.toString();
            AppLog.info("Ultralight", stackLine);
        }
    }

    public LocationHelper() {
    }
}
