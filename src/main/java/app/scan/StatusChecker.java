package app.scan;

/**
 * A retry policy: isReady says whether rounds are left; mayRetry counts a round, waiting between
 * rounds, and says whether another try may go ahead.
 */
public interface StatusChecker {
    boolean isReady();

    boolean mayRetry();
}
