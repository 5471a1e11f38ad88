/*
 * Builds the requests PushRegistrar sends. One method turns a string map into a UTF-8 JSON POST,
 * and the other adds a path segment to a URL while keeping its query.
 */
package app.scan;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class RequestBuilder {
    /**
     * Matches any run of slashes at the end of the path, so no doubled slash appears when a
     * segment is added.
     */
    private static final Pattern TRAILING_SLASHES = Pattern.compile("/*$");

    /**
     * Each map entry becomes a string field of one JSON object; the body is UTF-8 and labelled
     * application/json.
     */
    public static HttpPost buildJsonPost(String url, Map<String, String> fields) {
        if (url == null) {
            throw new NullPointerException("url");
        }
        HttpPost httpPost = new HttpPost(url);
        JSONObject json = new JSONObject(fields);
        StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);
        return httpPost;
    }

    public static String appendPath(String address, String segment) {
        String portPart;
        if (address == null) {
            throw new NullPointerException("url");
        }
        if (address.isEmpty()) {
            throw new IllegalArgumentException("Empty url");
        }
        // An empty segment returns the address as it is, without parsing it.
        if (segment.isEmpty()) {
            return address;
        }
        try {
            URL url = new URL(address);
            String path = TRAILING_SLASHES.matcher(url.getPath()).replaceFirst("");
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(path);
            pathBuilder.append('/');
            pathBuilder.append(segment);
            String newPath = pathBuilder.toString();
            StringBuilder result = new StringBuilder();
            result.append(url.getProtocol());
            result.append("://");
            result.append(url.getHost());
            // Port -1 means none was given, so none is written.
            if (url.getPort() != -1) {
                StringBuilder portBuilder = new StringBuilder();
                portBuilder.append(":");
                portBuilder.append(url.getPort());
                portPart = portBuilder.toString();
            } else {
                portPart = "";
            }
            result.append(portPart);
            result.append(newPath);
            String query = url.getQuery();
            if (query != null && !query.isEmpty()) {
                result.append('?');
                result.append(query);
            }
            return result.toString();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid url", e);
        }
    }
}
