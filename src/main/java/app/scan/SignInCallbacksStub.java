/*
 * Abstract callback set for one sign-in attempt; a caller subclasses it and receives a Status with
 * every outcome, plus the account on success.
 */
package app.scan;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

/**
 * Receives the outcome of a sign-in request: one callback for each outcome.
 */
public abstract class SignInCallbacksStub {
    public abstract void onFailure(Status status);

    public abstract void onSuccess(GoogleSignInAccount account, Status status);

    public abstract void onCancelled(Status status);
}
