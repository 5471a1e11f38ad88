/*
 * Runs in the background and asks each GoogleApiClient to try signing in. It then blocks the
 * worker thread until every client that started a sign-in has called onComplete, or until 5
 * seconds pass. The result is always null. onStartLoading clears leftover permits before forcing a
 * load, so completions from an earlier run are not counted again.
 */
package app.scan;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.SignInConnectionListener;

import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Google SignIn Loader
 */
public final class GoogleSignInLoader extends AsyncTaskLoader<Object> implements SignInConnectionListener {
    private Set<GoogleApiClient> clients;
    private Semaphore semaphore = new Semaphore(0);

    public GoogleSignInLoader(Context context, Set<GoogleApiClient> clients) {
        super(context);
        this.clients = clients;
    }

    // Waits up to 5 seconds for every client that started a sign-in to report back
    private final Void awaitClients() {
        // Only clients whose maybeSignIn returned true are counted as owing a permit.
        int count = 0;
        for (GoogleApiClient client : this.clients) {
            if (client.maybeSignIn(this)) {
                count++;
            }
        }
        try {
            // With a count of 0 this returns at once. On timeout it returns false, but that result
            // is ignored, so the load finishes either way.
            this.semaphore.tryAcquire(count, 5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.i("GACSignInLoader", "Unexpected InterruptedException", e);
            // Restores the interrupt flag that the catch cleared, so callers further up can still
            // see the interruption.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Override
    public final Object loadInBackground() {
        return awaitClients();
    }

    @Override
    public final void onComplete() {
        this.semaphore.release();
    }

    @Override
    public final void onStartLoading() {
        // Without this drain, a release left over from a previous load could satisfy the next wait
        // early.
        this.semaphore.drainPermits();
        forceLoad();
    }
}
