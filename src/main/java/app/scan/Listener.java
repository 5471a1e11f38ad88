/*
 * Callback pair signalling that an operation finished or failed.
 */
package app.scan;

public interface Listener {
    void onDone();

    void onError();
}
