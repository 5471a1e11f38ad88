/*
 * One Logger instance, created when the class loads, is returned to every caller of getLogger.
 */
package app.scan;

/**
 * The crash reporter's shared logger.
 */
public final class Logger {
    private static final Logger DEFAULT_LOGGER = new Logger();

    public static Logger getLogger() {
        return DEFAULT_LOGGER;
    }
}
