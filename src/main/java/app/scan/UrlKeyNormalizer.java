/*
 * Builds one canonical key per address, so spellings that differ only in case, default port, query
 * or fragment share a reputation cache row.
 */
package app.scan;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Turns a URL into the key of its URL-reputation cache row.
 */
public final class UrlKeyNormalizer {
    /**
     * Lower-case scheme and host, no default port, no user info, query or fragment, and "/" for
     * an empty path: "HTTP://Example.com:80?q=1" gives "http://example.com/". Text that is not a
     * URI is returned as it is.
     */
    public static String normalize(String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            // Text that java.net.URI rejects, such as one containing a space, becomes its own key
            // unchanged, so the key stays stable.
            return url;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
        int port = uri.getPort();
        if ((port == 80 && scheme.equals("http")) || (port == 443 && scheme.equals("https"))) {
            port = -1;
        }
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        // Without a scheme the key starts with "://"; for example "example.com/a" has no host
        // either and gives "://example.com/a".
        return scheme + "://" + host + (port == -1 ? "" : ":" + port) + path;
    }
}
