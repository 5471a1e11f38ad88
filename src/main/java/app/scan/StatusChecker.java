package app.scan;

/**
 * Reports readiness and whether the subscriber code is outdated.
 */
public interface StatusChecker {
    boolean isReady();

    boolean isExpired();
}
