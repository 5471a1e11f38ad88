/*
 * A mutable boolean that starts false and does no locking itself.
 */
package app.scan;

/**
 * A flag that is read and written while synchronized on the flag itself.
 */
public final class BusyFlag {
    public boolean value;
}
