/*
 * Callback that delivers a string result on success or on failure.
 */
package app.scan;

public interface StringCallback {
    void onSuccess(final String s);

    void onFailure(final String s);
}
