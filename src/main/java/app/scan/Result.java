package app.scan;

import com.google.android.gms.common.api.Status;

/**
 * createImmediate reads getStatus() directly, so a null Status there throws NullPointerException.
 */
public interface Result {
    /**
     * @return The Status from the result operation.
     */
    Status getStatus();
}
