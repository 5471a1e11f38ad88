/*
 * Checks its arguments, runs HttpConnections.init, and hands everything to an AccessTokenClient.
 * The synchronized getters forward to that client, so calls on one instance run one at a time.
 */
package app.scan;

import android.content.Context;

public final class UltralightClient {

    public interface ErrorCallback {
        void onError();
    }

    private final AccessTokenClient engine;

    /**
     * A null argument throws a NullPointerException naming the check, and iccrUid and iccrSecret
     * are reported as clientUuid and clientPassword. sec2mobile is not checked and may be null.
     */
    public UltralightClient(Context context, String ccrUrl, String iccrUid, String iccrSecret, String sec2mobile, ErrorCallback callback)
    {
        if (context == null) {
            throw new NullPointerException("context");
        }

        if (ccrUrl == null) {
            throw new NullPointerException("ccrUrl");
        }

        if (iccrUid == null) {
            throw new NullPointerException("clientUuid");
        }

        if (iccrSecret == null) {
            throw new NullPointerException("clientPassword");
        }

        if (callback == null) {
            throw new NullPointerException("errorCallback");
        }

        HttpConnections.init();

        engine = new AccessTokenClient(context, ccrUrl, iccrUid, iccrSecret, sec2mobile, callback);
    }

    /**
     * getUrl returns the engine's access token, getSessionKey its client UUID, and getState the
     * int that fetchToken returns.
     */
    public final synchronized String getUrl() {
        return engine.getAccessToken();
    }

    public final synchronized String getSessionKey() {
        return engine.getClientUuid();
    }

    public final synchronized int getState() {
        return engine.fetchToken();
    }
}
