/*
 * Groups what an update request needs: a ConfigStore built from the context, a RequestQueue, and
 * the last HTTP status, which openStream updates on every call.
 */
package app.scan;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Client of the update server: the request addresses (configStore), the open connections
 * (requestQueue) and the HTTP status of the latest reply.
 */
public final class UpstreamClient {
    public final ConfigStore configStore;
    public final RequestQueue requestQueue = new RequestQueue();
    /**
     * -1 until the first reply; volatile so a status written on a network thread is seen by other
     * threads.
     */
    public volatile int statusCode = -1;

    public UpstreamClient(Context context) {
        configStore = new ConfigStore(context);
    }

    public static String buildUrl(String baseUrl, String query) {
        if (query == null || query.length() == 0) {
            return baseUrl;
        }
        // Base "/p" with query "a=1" gives "/p?a=1", while base "/p?x=2" gives "/p?x=2&a=1". The
        // query is appended as given, without encoding.
        return baseUrl + (baseUrl.indexOf('?') < 0 ? '?' : '&') + query;
    }

    /**
     * The reply body when the server answered 200, else null; statusCode holds the status either
     * way.
     */
    public InputStream openStream(HttpURLConnection connection) throws IOException {
        // getResponseCode sends the request if it has not been sent yet, and can throw IOException
        // before statusCode is updated.
        statusCode = connection.getResponseCode();
        if (statusCode == HttpURLConnection.HTTP_OK) {
            return connection.getInputStream();
        }
        // On any non-200 status the connection is closed here, so callers only need to close the
        // stream they get on success.
        connection.disconnect();
        return null;
    }
}
