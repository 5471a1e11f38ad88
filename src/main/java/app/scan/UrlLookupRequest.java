/*
 * Sends a single URL to the granted reputation service and returns the raw JSON answer, leaving
 * the outcome in the inherited status field for the caller to read after getBody.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One URL rating from the reputation service that the login granted: POST {"u1":url} to its
 * service URL with the apikey parameter and the granted headers; the answer is
 * {"u1":{"c":{category:score},"ttl":ms}}.
 */
public final class UrlLookupRequest extends BaseRequest {
    private final String apikey;
    private final String lookupUrl;

    public UrlLookupRequest(String apikey, String serviceUrl, String lookupUrl, String userAgent, Map<String, String> headers) {
        super(serviceUrl, userAgent, headers);
        this.apikey = apikey;
        this.lookupUrl = lookupUrl;
    }

    /**
     * The answer's body for status 1; otherwise the reason of the failure, with status 4 when the
     * service refused the key (HTTP 401 or 403) and 5 for anything else.
     */
    public String getBody() {
        // Status starts at 5, so every path that does not set it, including a thrown exception,
        // reports a general failure.
        this.status = 5;
        try {
            // The key is appended with '?' or '&' depending on whether the service URL already has
            // a query: a URL ending in "rate?v=2" gets "&apikey=", and one without a '?' gets
            // "?apikey=".
            String address = this.url + (this.url.indexOf('?') < 0 ? '?' : '&') + "apikey=" + URLEncoder.encode(this.apikey, "UTF-8");
            HttpRequest http = new HttpRequest(new URL(address), 10000, "application/json", this.headers, this.userAgent, false);
            JSONObject query = new JSONObject();
            query.put("u1", this.lookupUrl);
            int result = http.post(query.toString(), 0);
            // A result of 0 from post is the only success; the body is then returned as text
            // without being parsed.
            if (result == 0) {
                this.status = 1;
                return http.response.toString();
            }
            if (http.responseCode == 401 || http.responseCode == 403) {
                this.status = 4;
            }
            return "lookup failed: " + http.responseCode;
        } catch (IOException | JSONException e) {
            return "lookup failed: " + e;
        }
    }
}
