package app.scan;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;

public final class StatusExceptionConverter implements StatusExceptionMapper {
    @Override
    public final Exception getException(Status status) {
        // A status with a resolution becomes a ResolvableApiException, and every other status becomes a
        // plain ApiException.
        if (status.hasResolution()) {
            return new ResolvableApiException(status);
        }
        return new ApiException(status);
    }
}
