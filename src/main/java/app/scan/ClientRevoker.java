/*
 * Implements SignInRevoker by passing the client, the client's own context and a false flag to a
 * library helper, and returns that helper's pending status.
 */
package app.scan;

import com.google.android.gms.auth.api.signin.internal.zbm;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class ClientRevoker implements SignInRevoker {
    @Override
    public final PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return zbm.zbf(client, client.getContext(), false);
    }
}
