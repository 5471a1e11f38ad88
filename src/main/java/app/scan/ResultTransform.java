package app.scan;

import com.google.android.gms.common.api.Status;

/**
 * A transform from one Result type to a PendingResult of another.
 * @param <R> The original Result type the transform is applied to
 * @param <S> The new Result type that is created by this transform
 */
public abstract class ResultTransform<R extends Result, S extends Result> {

  /**
   * Return a new PendingResult from the input Result.
   * @param result A Result
   * @return A new PendingResult
   */
  public abstract PendingResult<S> then(R result);

  /**
   * Returns the given status unchanged.
   * @param status A status
   * @return The same status
   */
  public final Status passStatus(Status status) {
    // Returns the same Status instance. No new Status is built.
    return status;
  }
}
