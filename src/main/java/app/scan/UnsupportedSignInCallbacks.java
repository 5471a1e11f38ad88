/*
 * Provides a sign-in callback base whose three handlers each throw UnsupportedOperationException.
 * Any callback a subclass does not override fails at once when it is invoked.
 */
package app.scan;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public class UnsupportedSignInCallbacks extends SignInCallbacksStub {

    @Override
    public void onFailure(Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onSuccess(GoogleSignInAccount account, Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCancelled(Status status) {
        throw new UnsupportedOperationException();
    }
}
