/*
 * Callback pair for an analytics id reply. onProfileName is called only when the reply names a
 * profile.
 */
package app.scan;

/**
 * Receives the two values of an analytics id reply: onAnalyticsId gets the analytics id,
 * onProfileName the profile name when the reply has one.
 */
public interface ResponseCallback {
    void onAnalyticsId(String analyticsId);

    void onProfileName(String profileName);
}
