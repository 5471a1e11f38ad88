/*
 * Builds the os, sdk and app JSON objects that describe the client, and holds one AnalyticsIdSync
 * made from the given context, UPS URL, token client and user agent.
 */
package app.scan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the client in the samples and telemetry the scan engine sends: the operating system,
 * the scan engine component and the product around it. An instance is the client of the user
 * profile service (UPS) for one tenant URL and token client.
 */
public final class ClientInfo {
    public final AnalyticsIdSync upstream;

    public ClientInfo(Context context, String upsUrl, UltralightClient tokenClient, String userAgent) {
        this.upstream = new AnalyticsIdSync(context, upsUrl, tokenClient, userAgent);
    }

    public static JSONObject getOsInfo() throws JSONException {
        JSONObject os = new JSONObject();
        os.put("name", "Android");
        os.put("version", Build.VERSION.RELEASE);
        // api_level is the integer SDK level, while version is the release string.
        os.put("api_level", Build.VERSION.SDK_INT);
        return os;
    }

    public static JSONObject getSdkInfo() throws JSONException {
        JSONObject sdk = new JSONObject();
        sdk.put("name", "Ultralight");
        sdk.put("version", "1.6.270600");
        return sdk;
    }

    public static JSONObject getAppInfo(Context context) throws JSONException {
        JSONObject app = new JSONObject();
        app.put("name", context.getPackageName());
        // "na" is used only when the package can't be found.
        String version = "na";
        try {
            // A null versionName passes through unchanged, and org.json's put with a null value
            // removes the version key instead of writing "na".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        app.put("version", version);
        return app;
    }
}
