/*
 * Registers a push device token with a server. registerDeviceToken posts the new token and the
 * last stored one as JSON to the endpoint's subscribe path through the HttpSender in transport. On
 * success it stores the new token in shared preferences and returns the response's pns_id to the
 * caller. transport is public and can be replaced before calls.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class PushRegistrar {
    public final SharedPreferences prefs;
    public final String endpointUrl;
    private final String appName;
    public HttpSender transport;

    public PushRegistrar(Context context, String str, String str2) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (str == null) {
            throw new NullPointerException("endpointUrl");
        }
        // Preferences are named after the package plus a fixed suffix; mode 0 is private to the
        // app.
        this.prefs = context.getSharedPreferences(context.getPackageName() + "FSPushSdkPrefs", 0);
        this.endpointUrl = str;
        this.appName = str2;
        this.transport = new HttpTransport(new ClientProvider());
    }

    public final void registerDeviceToken(String str, Callback2<String> callback2) {
        if (str == null) {
            throw new NullPointerException("deviceToken");
        }
        Map<String, String> map = new HashMap<>();
        map.put("device_token", str);
        // Empty on the first registration, when no token has been stored yet.
        map.put("old_device_token", this.prefs.getString("deviceToken", ""));
        map.put("platform", "GCM");
        map.put("name", this.appName);
        this.transport.send(RequestBuilder.buildJsonPost(RequestBuilder.appendPath(this.endpointUrl, "subscribe"), map), new Callback2() {
            @Override // app.scan.Callback2
            public final void onSuccess(Object httpResponse) {
                try {
                    // The new token is committed before the body is parsed. A response without
                    // pns_id, or with an unreadable body, still replaces the stored token while
                    // the caller gets onFailure.
                    SharedPreferences.Editor editor = PushRegistrar.this.prefs.edit();
                    editor.putString("deviceToken", str);
                    editor.commit();
                    callback2.onSuccess(new JSONObject(EntityUtils.toString(((HttpResponse) httpResponse).getEntity())).getString("pns_id"));
                } catch (Exception e) {
                    callback2.onFailure(e);
                }
            }

            @Override // app.scan.Callback2
            public final void onFailure(Throwable th) {
                callback2.onFailure(th);
            }
        });
    }
}
