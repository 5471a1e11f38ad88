package app.scan;

import com.google.android.gms.common.api.Status;

/**
 * A {@link ResultCallback} with separate callbacks for a successful
 * result and for a failure status.
 *
 * @param <R> the given response
 */
public abstract class BaseResultCallback<R extends Result>
        implements ResultCallback<R> {

    /**
     * A callback to receive a successful response.
     * @param response the response
     */
    public abstract void onSuccess(R response);

    /**
     * A callback to receive a failure status.
     * @param status the result status
     */
    public abstract void onFailure(Status status);
}
