/*
 * Supplies the current StatusChecker retry policy.
 */
package app.scan;

public interface StateProvider {
    StatusChecker getState();
}
