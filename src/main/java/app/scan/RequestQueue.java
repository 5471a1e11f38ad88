/*
 * Opens HTTP connections through HttpConnections and records each one in a locked list. shutdown
 * can then disconnect every recorded connection from another thread. Connections are recorded
 * before any network work starts.
 */
package app.scan;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The connections an UpstreamClient has open; shutdown() drops them all, which ends a request that
 * is still waiting for its server.
 */
public final class RequestQueue {
    private final ArrayList<HttpURLConnection> connections = new ArrayList<>();

    /** A connected GET request. */
    public HttpURLConnection openConnection(URL url) throws IOException {
        // Recorded before connect, so a shutdown during the connect already covers it.
        HttpURLConnection connection = add(HttpConnections.open(url));
        connection.connect();
        return connection;
    }

    /** A POST request whose form-encoded body carries the given values. */
    public HttpURLConnection createRequest(URL url, Hashtable<String, String> data) throws IOException {
        HttpURLConnection connection = add(HttpConnections.open(url));
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written and the stream closed here, so the caller only has to read the
        // response.
        OutputStream out = connection.getOutputStream();
        try {
            out.write(ConfigStore.toQueryString(data).getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return connection;
    }

    public void shutdown() {
        ArrayList<HttpURLConnection> open;
        // The list is copied and cleared under the lock, and the disconnects run outside it, so a
        // slow disconnect does not hold up add.
        synchronized (connections) {
            open = new ArrayList<>(connections);
            connections.clear();
        }
        for (HttpURLConnection connection : open) {
            connection.disconnect();
        }
    }

    private HttpURLConnection add(HttpURLConnection connection) {
        synchronized (connections) {
            connections.add(connection);
        }
        return connection;
    }
}
