package app.scan;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public final class StatusExceptionConverter implements ExceptionMapper {
    @Override
    public final Exception toException(Status status) {
        // A status with і set becomes a ResolvableApiException, and every other status becomes a
        // plain ApiException.
        if ((status.і != null)) {
            return new ResolvableApiException(status);
        }
        return new ApiException(status);
    }
}
