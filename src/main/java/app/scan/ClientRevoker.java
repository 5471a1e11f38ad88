package app.scan;

import com.google.android.gms.common.api.Status;

public final class ClientRevoker implements SignInRevoker {
    @Override
    public final ResultHandle<Status> revokeAccess(ServiceClient client) {
        // The client supplies its own context; the false flag is passed through unchanged.
        return SignInOperations.revoke(client, client.getContext(), false);
    }
}
