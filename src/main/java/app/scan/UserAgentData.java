package app.scan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The client name the scan engine sends to its services, as User-Agent header and as client_name
 * of the token request: "package/version (Android release; model)".
 */
public final class UserAgentData {

    public static String getUserAgent(Context context) {
        String version = "na";
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (name != null) {
                version = name.replace(' ', '_');
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + ")";
    }
}
