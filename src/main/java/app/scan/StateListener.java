package app.scan;

/**
 * Callback for a state change; the meaning of the int values is set by the caller.
 */
public interface StateListener {
    void onStateChanged(int state);
}
