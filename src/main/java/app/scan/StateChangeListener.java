package app.scan;

/**
 * Listener for changes of an enabled state.
 */
public interface StateChangeListener {
    /**
     * Called when the state changes.
     * @param enabled New state.
     */
    void onStateChanged(boolean enabled);
}
