/*
 * Wraps a Callback2 and passes failures through unchanged, but reports success with null instead
 * of the value it received.
 */
package app.scan;

public final class ForwardingCallback implements Callback2 {
    private Callback2 delegate;

    public ForwardingCallback(Callback2 callback2) {
        this.delegate = callback2;
    }

    @Override // app.scan.Callback2
    public final void onFailure(Throwable th) {
        this.delegate.onFailure(th);
    }

    @Override // app.scan.Callback2
    public final void onSuccess(Object obj) {
        this.delegate.onSuccess(null);
    }
}
