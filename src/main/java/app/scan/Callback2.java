/*
 * A generic callback with one method for a result and one for an error.
 */
package app.scan;

/**
 * Gets either the result through onSuccess or the error through onFailure.
 */
public interface Callback2<T> {
    void onFailure(Throwable th);

    void onSuccess(T t);
}
