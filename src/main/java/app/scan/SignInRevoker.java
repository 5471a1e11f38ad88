package app.scan;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Revokes sign-in access for the account of a client.
 */
public interface SignInRevoker {
    /**
     * Revokes access of the app for the account of the given client.
     *
     * @param googleApiClient the client to revoke access from.
     * @return pending result that holds the status of the request.
     */
    PendingResult<Status> revokeAccess(GoogleApiClient googleApiClient);
}
