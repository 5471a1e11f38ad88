/*
 * Builds the client identification string from the package manager and build info, and wraps an
 * app data block with its format version as one JSON object.
 */
package app.scan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client name the scan engine sends to its services, as User-Agent header and as client_name
 * of the token request: "package/version (Android release; model)". An instance carries the app data
 * block that DataPipeline.setViewListener hands to the analytics events.
 */
public final class UserAgentData {

    /**
     * The app's own data block for the analytics events (UpstreamApi.setAppData): the data format
     * version and the data.
     */
    JSONObject json;

    public UserAgentData(String version, JSONObject data) {
        json = new JSONObject();
        // A failed put is only logged, so json may lack the entry that failed.
        try {
            json.put("version", version);
            json.put("data", data);
        } catch (JSONException e) {
            UpstreamLog.logError("Upstream.UserAgentData", e.toString());
        }
    }

    public static String getUserAgent(Context context) {
        // The version stays "na" when the package info is missing or has no version name.
        String version = "na";
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (name != null) {
                // Spaces become underscores so the version stays one token: "5.2 beta" gives
                // "5.2_beta".
                version = name.replace(' ', '_');
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + ")";
    }
}
