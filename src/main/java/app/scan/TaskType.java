/*
 * Declares keys only. Code that relies on ordinal() gets different values if a constant is
 * inserted or moved, so declaration order must be kept.
 */
package app.scan;

/**
 * Key of a receiver registered with ProtectionManager. The ordinal is the receiver's priority, so
 * later constants get an ordered broadcast first and may abort it: anti-theft commands before the
 * push dialog of the foreground screen, and that before the background push handler. The cloud
 * settings receiver takes only its own message types.
 */
public enum TaskType {
    PUSH_BACKROUND,
    PUSH_FOREGROUND,
    ANTITHEFT_FINDER,
    COSMOS_SETTINGS
}
