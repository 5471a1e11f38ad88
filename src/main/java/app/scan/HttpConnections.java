/*
 * Configures and opens HttpURLConnections with fixed timeouts and caching turned off. init sets a
 * process-wide system property, so it only affects connections opened after it runs.
 */
package app.scan;

import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the app's HTTP connections to its servers with the same timeouts.
 */
public final class HttpConnections {
    /**
     * Used for both the connect and the read timeout, 30 seconds each, so a stalled server fails
     * that phase after at most this long.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Turns off connection reuse where the platform's HttpURLConnection breaks on reused
     * connections (before Android 2.2).
     */
    public static void init() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Every response comes from the network, never from the HTTP response cache.
        connection.setUseCaches(false);
        return connection;
    }

    public static HttpURLConnection open(URL url, String userAgent) throws IOException {
        HttpURLConnection connection = open(url);
        // Set after the common settings from open; the header goes out when the connection
        // connects.
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }
}
