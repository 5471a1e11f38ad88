/*
 * Submits one consent record in which only product_improvement comes from the caller. The tips and
 * offers flags are always sent as false.
 */
package app.scan;

import static app.scan.UpstreamLog.logError;

import android.util.Log;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

final class CollectConsentCallable implements Callable<Object> {

    private final UpstreamSink sink;
    private final boolean productImprovement;

    public CollectConsentCallable(UpstreamSink sink, boolean productImprovement) {
        this.sink = sink;
        this.productImprovement = productImprovement;
    }

    @Override
    public Object call() {
        // Builds {"consent": {...}} and submits it; a JSON error is logged and nothing is sent.
        try {
            JSONObject result = new JSONObject();
            JSONObject consent = new JSONObject();
            consent.put("product_improvement", productImprovement);
            consent.put("tips", false);
            consent.put("offers", false);
            result.put("consent", consent);

            sink.submit(result);
        } catch (JSONException e) {
            logError(TAG , e.toString());
            logError(TAG , Log.getStackTraceString(e));
        }
        return null;
    }

    private static final String TAG = "Upstream." + CollectConsentCallable.class.getSimpleName();
}
