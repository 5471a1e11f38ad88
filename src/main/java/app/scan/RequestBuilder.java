package app.scan;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Builds push registration requests: JSON POST bodies and endpoint URLs.
 */
public final class RequestBuilder {
    /**
     * Matches the trailing run of slashes, possibly empty, at the end of a path.
     */
    private static final Pattern TRAILING_SLASHES = Pattern.compile("/*$");

    /**
     * The map becomes one JSON object sent as the body with type application/json.
     */
    public static HttpPost buildJsonPost(String str, Map<String, String> map) {
        if (str == null) {
            throw new NullPointerException("url");
        }
        HttpPost httpPost = new HttpPost(str);
        JSONObject json = new JSONObject(map);
        StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);
        return httpPost;
    }

    public static String appendPath(String str, String str2) {
        String portPart;
        if (str == null) {
            throw new NullPointerException("url");
        }
        if (str.isEmpty()) {
            throw new IllegalArgumentException("Empty url");
        }
        // An empty segment returns the URL as is, without parsing it.
        if (str2.isEmpty()) {
            return str;
        }
        try {
            URL url = new URL(str);
            String path = TRAILING_SLASHES.matcher(url.getPath()).replaceFirst("");
            StringBuilder sb = new StringBuilder();
            sb.append(path);
            sb.append('/');
            sb.append(str2);
            String string = sb.toString();
            StringBuilder sb2 = new StringBuilder();
            sb2.append(url.getProtocol());
            sb2.append("://");
            sb2.append(url.getHost());
            // The port is kept only when the URL states one; user info and fragment are dropped.
            if (url.getPort() != -1) {
                StringBuilder sb3 = new StringBuilder();
                sb3.append(":");
                sb3.append(url.getPort());
                portPart = sb3.toString();
            } else {
                portPart = "";
            }
            sb2.append(portPart);
            sb2.append(string);
            String query = url.getQuery();
            if (query != null && !query.isEmpty()) {
                sb2.append('?');
                sb2.append(query);
            }
            return sb2.toString();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid url", e);
        }
    }
}
