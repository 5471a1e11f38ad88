/*
 * Holds one mutable field. The copy constructor takes over the other instance's id, and the
 * no-argument constructor leaves it null.
 */
package app.scan;

/**
 * The user account part of the telemetry: the analytics id the user profile service gave this
 * device, or null while there is none.
 */
public final class AccountInfo {
    public String analyticsId;

    public AccountInfo() {
    }

    public AccountInfo(String analyticsId) {
        this.analyticsId = analyticsId;
    }

    public AccountInfo(AccountInfo other) {
        this.analyticsId = other.analyticsId;
    }
}
