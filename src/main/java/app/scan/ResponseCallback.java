package app.scan;

/**
 * Receives the two values of an analytics id reply: onFailure gets the analytics id, onSuccess
 * the profile name when the reply has one.
 */
public interface ResponseCallback {
    void onFailure(String analyticsId);

    void onSuccess(String profileName);
}
