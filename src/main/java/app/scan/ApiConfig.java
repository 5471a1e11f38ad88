/*
 * The answer is parsed once in the constructor, and only the allowed_apis object is kept. Each
 * getter looks up the api object and then the version object inside it. When either is missing,
 * the getter answers with 0, null or an empty map.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The token service's answer to a login: allowed_apis.&lt;api&gt;.&lt;version&gt; gives each
 * granted service's ttl (seconds), service_url, and the params and headers its requests carry.
 * An answer that is not such JSON grants nothing.
 */
public final class ApiConfig {
    private final JSONObject allowedApis;

    /**
     * Example: a non-JSON answer, or "{}" without allowed_apis, throws JSONException here. That
     * leaves an empty object, so every later lookup misses.
     */
    public ApiConfig(String response) {
        JSONObject apis;
        try {
            apis = new JSONObject(response).getJSONObject("allowed_apis");
        } catch (JSONException e) {
            apis = new JSONObject();
        }
        this.allowedApis = apis;
    }

    private JSONObject entry(String api, String version) {
        JSONObject versions = allowedApis.optJSONObject(api);
        return versions != null ? versions.optJSONObject(version) : null;
    }

    /** 0 for a service not granted. */
    public long getTtl(String api, String version) {
        JSONObject entry = entry(api, version);
        // optLong also gives 0 for a granted entry that has no ttl, so 0 does not by itself mean
        // the service is not granted.
        return entry != null ? entry.optLong("ttl") : 0;
    }

    /** Null for a service not granted. */
    public String getServiceUrl(String api, String version) {
        JSONObject entry = entry(api, version);
        // The null fallback makes a granted entry without service_url look the same as a service
        // that is not granted.
        return entry != null ? entry.optString("service_url", null) : null;
    }

    /** The entries of the service's "params" or "headers" object; empty when there are none. */
    public Map<String, String> getParams(String api, String version, String section) {
        // A new map is built on each call, so the caller can change it freely.
        Map<String, String> values = new HashMap<>();
        JSONObject entry = entry(api, version);
        JSONObject object = entry != null ? entry.optJSONObject(section) : null;
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns non-string values into their text, so a number 3 becomes "3".
                values.put(key, object.optString(key));
            }
        }
        return values;
    }
}
