/*
 * Receives the key object of each value after SecureStorage has written it.
 */
package app.scan;

public interface ChangeListener<T> {
    void onChanged(T item);
}
