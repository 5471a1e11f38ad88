package app.scan;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 * Creates already completed {@link PendingResult}s and holds up to five
 * optional string values.
 */
public final class ApiResults {
    /**
     * Returns a {@link PendingResult} that already holds the given result.
     * The result's status must not be a success.
     *
     * @param result the Result that has already been created
     * @param <R> the Result type for the call
     * @return an instance of {@link PendingResult} that is already finished
     */
    public static <R extends Result> PendingResult<R> createImmediate(R result,
                                                                      GoogleApiClient client) {
        // The condition reduces to getStatusCode() <= 0, so a value of 0 or -1 is rejected and a value of
        // 1 or higher is accepted.
        if (!((result.getStatus().getStatusCode() <= 0) ^ true)) {
            throw new IllegalArgumentException("Status code must not be SUCCESS");
        }
        BasePendingResult<R> basePendingResult =
                new ImmediatePendingResult<R>(result);
        basePendingResult.setResult(result);
        return basePendingResult;
    }

    /**
     * Holds one fixed result and hands it back whatever status it is asked about.
     */
    static final class ImmediatePendingResult<R extends Result>
            extends BasePendingResult<R> {
        private final R result;

        public ImmediatePendingResult(R result) {
            super((GoogleApiClient) null);
            this.result = result;
        }

        @Override
        public final R createFailedResult(Status status) {
            // The status argument is ignored, so even a cancel or failure status yields the stored
            // result.
            return result;
        }
    }

    /** Initially setup as {@code null}, and can be set later if needed. */
    public String primary = null, secondary = null, tertiary = null, quaternary = null, quinary = null;

    public ApiResults() {}

    /**
     * quaternary and quinary keep their default of null.
     */
    public ApiResults(String primary, String secondary, String tertiary) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    /** Copies all values from another instance. */
    public ApiResults(final ApiResults apiResults) {
        // Only the references are copied, and a null argument throws NullPointerException.
        this.primary = apiResults.primary;
        this.secondary = apiResults.secondary;
        this.tertiary = apiResults.tertiary;
        this.quaternary = apiResults.quaternary;
        this.quinary = apiResults.quinary;
    }
}
