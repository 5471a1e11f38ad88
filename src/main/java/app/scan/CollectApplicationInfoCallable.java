/*
 * Builds one JSON record from an ApiResults built from the constructor's argument, adds an
 * "application" object with the app label, version name, package name and a language, and submits
 * it to the sink. Each call builds and submits a fresh record, and call() always returns null.
 */
package app.scan;

import static app.scan.UpstreamLog.logError;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

final class CollectApplicationInfoCallable implements Callable<Object> {

    private final UpstreamSink sink;
    private final Context context;
    private final ApiResults results;

    public CollectApplicationInfoCallable(UpstreamSink sink, Context context, ApiResults results) {
        this.sink = sink;
        this.context = context;
        this.results = new ApiResults(results);
    }

    @Override
    public Object call() {
        // The five generic ApiResults slots map, in order, to source, tenant id, language, brand
        // key and base tenant id.
        String source = results.primary;
        String tenantId = results.secondary;
        String language = results.tertiary;
        String brandKey = results.quaternary;
        String baseTenantId = results.quinary;

        // A JSONException is logged and nothing is submitted for that call.
        try {
            JSONObject result = new JSONObject();
            result.put("source", source);
            result.put("format", "base-v2-client");

            result.put("tenant_id", tenantId);
            result.put("base_tenant_id", baseTenantId);
            result.put("brand_key", brandKey);

            result.put("application", buildApplicationInfo(context, language));

            sink.submit(result);
        } catch (JSONException e) {
            logError(TAG , e.toString());
            logError(TAG , Log.getStackTraceString(e));
        }

        return null;
    }

    /**
     * A null context yields an object holding only the language. If the package lookup fails,
     * name, version and package_name are left out but language is still added.
     */
    private static JSONObject buildApplicationInfo(Context context, String language)
            throws JSONException {
        JSONObject result = new JSONObject();

        if (null != context) {
            String packageName = context.getPackageName();

            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(packageName, 0);
                // The label comes from the PackageManager, so it follows the app's resources and
                // locale rather than the package name.
                result.put("name", context.getPackageManager().getApplicationLabel(info.applicationInfo));
                result.put("version", info.versionName);
                result.put("package_name", packageName);
            } catch (PackageManager.NameNotFoundException nnfe) {
                logError(TAG , nnfe.toString());
                logError(TAG , Log.getStackTraceString(nnfe));
            }
        }

        // JSONObject.put with a null value removes the key, so a null language leaves "language"
        // out entirely.
        result.put("language", language);
        return result;
    }

    private static final String TAG = "Upstream." + CollectApplicationInfoCallable.class.getSimpleName();
}
