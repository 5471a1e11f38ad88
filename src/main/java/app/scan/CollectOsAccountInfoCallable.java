/*
 * Adds an "os_account" section to the sink, holding the account's analytics_id. When the account
 * has no analytics id, null is passed as the section instead.
 */
package app.scan;

import static app.scan.UpstreamLog.logError;

import android.util.Log;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

final class CollectOsAccountInfoCallable implements Callable<Object> {

    private final UpstreamSink sink;
    private final AccountInfo accountInfo;

    public CollectOsAccountInfoCallable(UpstreamSink sink, AccountInfo accountInfo) {
        this.sink = sink;
        this.accountInfo = new AccountInfo(accountInfo);
    }

    @Override
    public Object call() {
        try {
            // Remains null when analyticsId is null, so addSection receives null rather than an
            // empty object.
            JSONObject account = null;
            if (accountInfo.analyticsId != null) {
                account = new JSONObject();
                account.put("analytics_id", accountInfo.analyticsId);
            }

            sink.addSection("os_account", account);
        } catch (JSONException e) {
            logError(TAG , e.toString());
            logError(TAG , Log.getStackTraceString(e));
        }

        return null;
    }

    private static final String TAG = "Upstream." + CollectOsAccountInfoCallable.class.getSimpleName();

}
