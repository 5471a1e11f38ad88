package app.scan;

import com.google.android.gms.common.api.Status;

/**
 * Result token for an asynchronous operation.
 *
 * @param <R> The type of the result, which must be a {@link Result}
 */
public abstract class PendingResult<R extends Result> {

    /**
     * Sets the callback to be called with the result.
     *
     * @param callback a {@link ResultCallback} to be called when the {@link Result} is ready
     */
    public abstract void setResultCallback(ResultCallback<? super R> callback);

    /**
     * Cancels this pending operation.
     */
    public abstract void cancel();

    /**
     * Returns whether this operation has been cancelled.
     */
    public abstract boolean isCanceled();

    /**
     * Get the sequence number of this PendingResult.
     * @return the sequence number of this PendingResult
     * @throws UnsupportedOperationException if this type of PendingResults does not track
     * a sequence number
     */
    public Integer getSequenceNumber() {
        // Subclasses that track a sequence number must override this, because the default always
        // throws.
        throw new UnsupportedOperationException();
    }

    /**
     * StatusListener which listens for the status of the {@link Result}.
     */
    public interface StatusListener {
        /**
         * Called with the {@link Status} of the {@link Result}.
         *
         * @param status The {@link Status} of the {@link PendingResult}.
         */
        void onComplete(Status status);
    }

    /**
     * Allows to listen on the {@link Status} of the {@link Result}.
     *
     * @param listener A listener to listen on the completion {@link Status} of a {@link Result}.
     * @throws UnsupportedOperationException if not supported by this type of PendingResult
     */
    public void addStatusListener(StatusListener listener) {
        // Subclasses that support status listeners must override this, because the default always
        // throws and never registers the listener.
        throw new UnsupportedOperationException();
    }
}
