package app.scan;

/**
 * Tracks push registration and reports the result along with the push id and cloud.
 */
public interface PushRegistry {

    boolean isRegistered();

    void setEnabled(boolean enabled);

    void onRegistered(String result, String pnsId, String cloud);
}
