package app.scan;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Handles access token requests and storage
 */
final class AccessTokenClient {

    /**
     * The codes are the keys the values are stored under.
     */
    enum TokenKey implements CodeHolder {
        ACCESS_TOKEN(0),
        CCR_CREDENTIAL_HASH(1);

        private final int code;

        TokenKey(int code) {
            this.code = code;
        }

        @Override
        public final int getKey() {
            return code;
        }
    }

    private final String url;
    private final String clientUuid;
    private final String clientPassword;
    private final String userAgent;
    private final SecureStorage<TokenKey> store;
    private final UltralightClient.ErrorCallback callback;

    /**
     * Set by requestToken from a 429 response, then consumed and reset by shouldRetry.
     */
    private int retryAfterSeconds;

    public AccessTokenClient(Context context, String url, String clientUuid, String clientPassword,
                             String userAgent, UltralightClient.ErrorCallback callback) {
        this.url = url;
        this.clientUuid = clientUuid;
        this.clientPassword = clientPassword;
        this.userAgent = userAgent;
        this.callback = callback;
        this.store = new SecureStorage<>(context, "d69554d2-ba4a-4615-8d00-aba1f67a663f");

        // A change of credentials clears the stored token, so a token issued for other credentials
        // is never returned. The hash is rewritten on every construction.
        final String existingHash = this.store.getString(TokenKey.CCR_CREDENTIAL_HASH);
        final String newHash = DigestUtils.digestHex(DigestUtils.HashAlgorithm.SHA256,
                this.clientUuid + clientPassword);
        if (newHash != null && !newHash.equals(existingHash)) {
            //invalidate the existing token
            this.store.storeValue(TokenKey.ACCESS_TOKEN, "");
        }
        this.store.storeValue(TokenKey.CCR_CREDENTIAL_HASH, newHash);
    }

    public synchronized String getAccessToken() {
        return this.store.getString(TokenKey.ACCESS_TOKEN);
    }

    public synchronized String getClientUuid() {
        return this.clientUuid;
    }

    /**
     * Fetches a token, retrying while the server response allows it.
     *
     * @return the int response code
     */
    public synchronized int fetchToken() {
        final StatusChecker policy = new ActivationCodeValidator();

        int statusCode;
        int retryStatusCode;

        do {
            try {
                statusCode = this.requestToken();
            } catch (final IOException e) {
                // Reached only when the URL cannot be parsed, and reported as 400.
                return HttpURLConnection.HTTP_BAD_REQUEST;
            }
            // 200 and any 4xx other than 429 are final, while 429, 5xx and any other code may be
            // retried. A Retry-After wait is checked first, and policy.mayRetry() is consulted only
            // when none applied.
            retryStatusCode = (statusCode == 200 || (statusCode >= 400 &&
                    statusCode < 500 && statusCode != 429)) ? 0 : 1;

        } while (retryStatusCode != 0 && (this.shouldRetry(statusCode) || policy.mayRetry()));

        if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            this.callback.onError();
        }
        return statusCode;
    }

    /**
     * Sends a HTTP POST request to the authorization endpoint and fetches a token if available.
     *
     * @return the status code of the response
     * @throws MalformedURLException if the url is malformed
     */
    private int requestToken() throws MalformedURLException {
        URL postUrl = new URL(this.url);
        // JSONObject.quote adds the surrounding quotes and escapes the value, so neither value can
        // end the JSON string early.
        String authPayload = String
                .format("{\"client_uuid\": %1$s, \"client_password\": %2$s}",
                        JSONObject.quote(this.clientUuid), JSONObject.quote(this.clientPassword));
        HttpURLConnection conn = null;
        OutputStreamWriter writer = null;
        // stays -1 unless a response code could be read
        int code = -1;

        try {
            conn = HttpConnections.open(postUrl, this.userAgent);
            conn.setRequestProperty("Content-Type", "application/json");

            conn.setDoOutput(true);
            // Streams the body in chunks of the default size instead of sizing it for a
            // Content-Length.
            conn.setChunkedStreamingMode(0);

            writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(authPayload);
            writer.flush();

            code = conn.getResponseCode();

            if (code == 200) {
                String response = StreamReader.readStream(conn.getInputStream());

                JSONObject json = new JSONObject(response);
                String token = json.getString("access_token");
                this.store.storeValue(TokenKey.ACCESS_TOKEN, token);

            } else if (code == 429) {
                String retrySeconds = conn.getHeaderField("Retry-After");

                if (!TextUtils.isEmpty(retrySeconds)) {
                    // A non-numeric Retry-After, such as an HTTP date, throws here and is caught
                    // below, so no wait is set.
                    this.retryAfterSeconds = Integer.valueOf(retrySeconds);
                }

            } else {
                if (code >= 400) {
                    StreamReader.readStream(conn.getErrorStream());
                }
            }

        } catch (Exception ex) {
            // a failure while handling the response keeps the status code already read, except
            // that a 200 whose token could not be stored is reported as -1
            if (code == HttpURLConnection.HTTP_OK) {
                code = -1;
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }

            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }

        return code;
    }

    /**
     * Sleeps on the calling thread while fetchToken holds the lock. An interrupted sleep still
     * counts as a retry.
     */
    private boolean shouldRetry(int responseCode) {
        boolean shouldRetry = false;

        // if the code is a status 429, back off for the time given in Retry-After
        if (responseCode == 429 && this.retryAfterSeconds > 0) {
            try {
                Thread.sleep(this.retryAfterSeconds * 1000);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
            shouldRetry = true;
        }

        this.retryAfterSeconds = 0;

        return shouldRetry;
    }
}
