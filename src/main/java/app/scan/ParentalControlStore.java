/*
 * Contract for a settings store: listeners are registered and removed with a boolean result, flags
 * are set by key, and status codes are read per id.
 */
package app.scan;

import java.util.Map;

/**
 * Settings store with change listeners, boolean flags and per-id status codes.
 */
public interface ParentalControlStore {
    boolean addListener(ChangeListener listener);

    int getStatusCode(String pnsId);

    void setFlag(String key, boolean value);

    boolean removeListener(ChangeListener listener);

    boolean applyFlags(boolean statusCode, Map<String, Boolean> cancellationToken);
}
