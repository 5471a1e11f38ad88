package app.scan;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.internal.Preconditions;

public class SumEntry {
    private float sum = 0F;
    /** the index on the x-axis */
    public int xIndex = 0;

    /**
     * Both sum and xIndex stay at 0.
     */
    public SumEntry() {
    }

    public SumEntry(float sum, int xIndex) {
        super();
        this.sum = sum;
        this.xIndex = xIndex;
    }

    /**
     * Returns the sum value of this entry.
     */
    public float getSum() {
        return sum;
    }


    @Override
    public String toString() {
        // For example, new SumEntry(2.5F, 3) prints "Entry, xIndex: 3 val (sum): 2.5".
        return "Entry, xIndex: " + xIndex + " val (sum): " + getSum();
    }

    /**
     * An abstract API call executed against a client of an {@link Api}.
     * On a remote failure it sets a failed result via {@link #setFailedResult(Status)}.
     *
     * @param <R> the result type of this call
     * @param <A> a client for the API
     */
    public abstract static class ApiCall<R extends Result, A extends Api.AnyClient>
            extends BasePendingResult<R> implements SumEntry.ResultDeliverer<R> {

        private final Api.AnyClientKey<A> client;
        private final Api<?> api;

        public ApiCall(Api<?> api, GoogleApiClient googleApiClient) {
            super(Preconditions.checkNotNull(googleApiClient, "GoogleApiClient must not be null"));
            Preconditions.checkNotNull(api, "Api must not be null");
            // This cast is unchecked, so nothing here verifies that the key's client type is A.
            this.client = (Api.AnyClientKey<A>) api.zab();
            this.api = api;
        }

        public final Api.AnyClientKey<A> getClient() {
            return client;
        }

        public final Api<?> getApi() {
            return api;
        }

        /** Performs the call on the given client. */
        protected abstract void doExecute(A apiOptions) throws RemoteException;

        /** Called after a failed result has been set. */
        protected void onPostExecute(R result) {
        }

        /** Executes the call on the given client, unwrapping it first if needed. */
        public final void execute(A apiOptions) throws DeadObjectException {
            // Only one level of ClientWrapper is removed before doExecute runs.
            if (apiOptions instanceof ClientWrapper) {
                apiOptions =
                        (A) ((ClientWrapper) apiOptions).getWrappedClient();
            }
            try {
                doExecute(apiOptions);
            } catch (DeadObjectException e) {
                notifyRemoteFailure(e);
                throw e;
            } catch (RemoteException e) {
                // Other remote errors only fail the result, and execute then returns normally.
                notifyRemoteFailure(e);
            }
        }

        /**
         * Sets the result of the operation from a failure status.
         * @param status The non-success status that failed this request
         */
        public final void setFailedResult(Status status) {
            Preconditions.checkArgument(!status.isSuccess(),
                    "Failed result must not be success");
            R failedResult = createFailedResult(status);
            setResult(failedResult);
            // Runs last, after createFailedResult and setResult, and receives the same failedResult object.
            onPostExecute(failedResult);
        }

        private void notifyRemoteFailure(RemoteException e) {
            // The message may be null, because getLocalizedMessage can return null.
            setFailedResult(new Status(8, e.getLocalizedMessage(), null));
        }
    }

    /**
     * Receives a result.
     */
    public interface ResultDeliverer<R> {
        void setResult(R result);
    }

}
