/*
 * create checks the server kind and returns an InAppProductQuery, which implements the product
 * list and purchase verification on top of sendRequest, the shared HTTP/JSON transport. The
 * connection settings are fixed at construction. Every request opens its own connection and closes
 * it before returning. productDetails is not set here.
 */
package app.scan;

import com.telteno.billing.v3.IabException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the in-app purchase server: the ids of the products on sale and the verification
 * of a purchase. Each endpoint is &lt;url&gt;/&lt;app id&gt;/&lt;endpoint&gt;; a request with a
 * JSON body is a POST, one without a GET, and the answer is a JSON object.
 */
public abstract class PaymentRequest {
    final String url;
    final String appId;
    final String authToken;
    final String uuid;

    /** Per product id: subscription_length, subscription_quota and subscription_type. */
    Map<String, Map<String, String>> productDetails;

    /**
     * The uuid stored here is not read by sendRequest, which takes the uuid to send as its own
     * parameter.
     */
    PaymentRequest(String url, String appId, String authToken, String uuid) {
        this.url = url;
        this.appId = appId;
        this.authToken = authToken;
        this.uuid = uuid;
    }

    /**
     * @param type 2 for the in-app product server, the only kind there is
     */
    public static PaymentRequest create(String url, int type, String appId, String authToken, String uuid) {
        // Any type other than 2 fails at once, so no other subclass can be built through this
        // factory.
        if (type != 2) {
            throw new IllegalArgumentException("Unknown payment request type " + type);
        }
        return new InAppProductQuery(url, appId, authToken, uuid);
    }

    /** The ids of the products on sale; runs on a worker thread. */
    protected abstract List<String> queryProductList() throws IabException;

    /** Has the server verify a purchase the store signed; runs on a worker thread. */
    protected abstract boolean verifyPurchase(String signedData, String signature, String developerPayload);

    /**
     * Sends one request. uuid (when not null) goes along as a query parameter. Any answer other
     * than 200 or one that is not a JSON object throws IabException (-2001 for the transport,
     * -2002 for the answer).
     */
    final JSONObject sendRequest(String endpoint, JSONObject body, String uuid) throws IabException {
        // With url U, app id A and endpoint E the address is U/A/E. The query string is added only
        // after this.
        String address = url + "/" + appId + "/" + endpoint;
        try {
            if (uuid != null) {
                // Encoded as a form value, so characters that would break the query string are
                // escaped.
                address += "?uuid=" + URLEncoder.encode(uuid, "UTF-8");
            }
            HttpURLConnection connection = HttpConnections.open(new URL(address));
            try {
                connection.setRequestProperty("Accept", "application/json");
                // Without a body the method stays at HttpURLConnection's default, GET, and nothing
                // is written.
                if (body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // The output stream is closed before getResponseCode is called, which
                    // completes the body before the answer is read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                }
                // Any status other than 200 is refused, including other 2xx codes such as 204.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IabException(-2001, endpoint + " request failed with HTTP " + status);
                }
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = in.read(chunk)) != -1) {
                        answer.write(chunk, 0, n);
                    }
                }
                // The whole answer is decoded as UTF-8. An array, an empty answer or other
                // non-object text raises JSONException, which becomes -2002.
                return new JSONObject(answer.toString("UTF-8"));
            } finally {
                // The connection is released both on success and when an exception leaves the
                // block.
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new IabException(-2001, e.toString());
        } catch (JSONException e) {
            throw new IabException(-2002, e.toString());
        }
    }
}
