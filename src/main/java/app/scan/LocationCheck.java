/*
 * Decides whether a location fix can be expected by checking permission first and only then asking
 * LocationManager about its providers. A call returns true only when both checks pass.
 */
package app.scan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

/**
 * Tells whether the device can be located: the app holds a location permission and the GPS or
 * network location provider is switched on.
 */
public final class LocationCheck {
    public final Context context;

    public LocationCheck(Context context) {
        this.context = context;
    }

    public final boolean isLocationAvailable() {
        // Either the fine or the coarse permission is enough; the check stops here only when both
        // are denied.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as unavailable; otherwise one enabled provider out of
        // the two is enough.
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
