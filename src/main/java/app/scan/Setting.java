/*
 * Enumerates the application control setting keys, each with a fixed integer code from 0 to 9,
 * which getKey returns for CodeHolder.
 */
package app.scan;

/**
 * Keys of the application control settings.
 */
public enum Setting implements CodeHolder {
    SETTINGS_VERSION(0),
    APPLICATION_CONTROL_ENABLED(1),
    TIME_LIMITS_ENABLED(2),
    FORCE_REFRESH_APPS(3),
    AD_HOC_TIME(4),
    MALFUNCTION_STATUS(5),
    BLOCK_NEW_APPS(6),
    HAS_APP_CONTROL_CONSENT(7),
    REMOTE_APP_CONTROL_ENABLED(8),
    REMOVE_UNINSTALLED_APPLICATIONS_FROM_DATABASE(9);

    Setting(int value) {
        mapping = value;
    }

    private final int mapping;

    @Override
    public final int getKey() {
        return mapping;
    }
}
