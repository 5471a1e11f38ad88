/*
 * Posts an id to the "devices/me/analyticsId" endpoint under the base URL. It remembers, in a
 * SecureStorage area, the session key for which a post last succeeded, so a later call for the
 * same session returns 304 without touching the network. syncAnalyticsId decides whether to post
 * at all and handles retries. postAnalyticsId performs one POST; on a 200 it hands analytics_id
 * and an optional profile_name to the callback and then stores the session key.
 */
package app.scan;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public final class AnalyticsIdSync {

    /**
     * Keys for the SecureStorage area; CCR_UUID holds the session key of the last successful post.
     */
    enum  StoreKey implements CodeHolder {
        CCR_UUID;

        @Override
        public final int getKey() {
            // There is a single constant, so every key reports code 0.
            return 0;
        }
    }

    /**
     * Fixed storage-area name, so every instance reads and writes the same stored session key.
     */
    private static final String STORE_NAME = "b2b86d6d-ca48-415e-8af1-f523643688dd";

    private final String baseUrl;
    private final UltralightClient settings;
    private final SecureStorage<StoreKey> store;
    private final String userAgent;

    public AnalyticsIdSync(Context context, String baseUrl, UltralightClient settings, String userAgent) {
        this.baseUrl = baseUrl;
        this.settings = settings;
        this.userAgent = userAgent;
        store = new SecureStorage<>(context, STORE_NAME);
    }

    /**
     * Returns an HTTP-style code. It gives 304 when the stored key matches the current session
     * key, ignoring case ("abc" matches "ABC"). It gives settings.getState() when no bearer value
     * exists and that state isn't 200. Otherwise it gives the code of the last post.
     */
    public int syncAnalyticsId(String handshake, ResponseCallback callback) {
        if (settings.getSessionKey().equalsIgnoreCase(store.getString(StoreKey.CCR_UUID)))
            return 304;

        int code;
        // With no bearer value the settings state decides; a state of 200 still lets the post go
        // ahead.
        if (TextUtils.isEmpty(settings.getUrl()))
            code = settings.getState();
        else
            code = 200;

        if (200 != code)
            return code;

        StatusChecker retryPolicy = new ActivationCodeValidator();
        // Repeats until a 200 or until mayRetry() refuses. The IOException here can only come from
        // building the URL, and it maps to 400.
        do
        {
            try {
                code = postAnalyticsId(handshake, callback);
                // A 401 gets one immediate second post when the settings state reads 200. This
                // extra attempt is not counted by mayRetry().
                if (401 == code) {
                    if (200 != settings.getState())
                        return code;
                    code = postAnalyticsId(handshake, callback);
                }
            }
            catch (IOException e) {
                return 400;
            }
        } while (code != 200 && retryPolicy.mayRetry());


        return code;
    }

    /**
     * Sends {"pns_id": ...} built from the given string and returns the response status. It
     * returns 400 when no status can be obtained.
     */
    private int postAnalyticsId(String analyticsId, ResponseCallback callback) throws MalformedURLException {
        final String requestUrl = Uri.parse(baseUrl).buildUpon()
                .appendEncodedPath("devices/me/analyticsId").build().toString();
        final URL url = new URL(requestUrl);

        final String JSON_TEMPLATE = "{\"pns_id\": \"%1s\"}";
        final String JSON = String.format(JSON_TEMPLATE, analyticsId);

        int responseCode = 400;
        HttpURLConnection connection = null;
        OutputStreamWriter wr = null;
        try {
            connection = HttpConnections.open(url, userAgent);
            connection.setRequestProperty("Authorization", "Bearer " + settings.getUrl());
            connection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body streams without a
            // Content-Length header.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");

            wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            wr.write(JSON);
            wr.flush();

            responseCode = connection.getResponseCode();
            if (200 == responseCode) {
                String responseData = StreamReader.readStream(connection.getInputStream());
                JSONObject jsonObject = new JSONObject(responseData);
                callback.onAnalyticsId(jsonObject.getString("analytics_id"));
                String name = null;
                if (jsonObject.has("profile_name")) {
                    name = jsonObject.getString("profile_name");
                }
                if (name != null) {
                    callback.onProfileName(name);
                }
                // Written last, so the session key is stored only when parsing and both callbacks
                // finish without throwing.
                store.putString(StoreKey.CCR_UUID, settings.getSessionKey());
            }
        } catch (Exception ex) {
            // On any failure it falls back to whatever status the connection already holds, else
            // 400.
            responseCode = 400;
            try {
                responseCode = connection.getResponseCode();
            } catch (Exception ignore) { }
        } finally {
            if (connection != null) connection.disconnect();
            if (wr != null)
                try {
                    wr.close();
                } catch (IOException ignore) { }
        }

        return responseCode;
    }
}
