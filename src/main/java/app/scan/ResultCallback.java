package app.scan;

/**
 * A callback for a specific type of Result.
 * @param <R> The type of Result, which must be a Result.
 */
public interface ResultCallback<R extends Result> {

    /**
     * Receives the result.
     * @param result A Result object.
     */
    void onResult(R result);

}
