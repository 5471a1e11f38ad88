/*
 * Declares the callbacks of an SMS code flow: ready, code received and failure.
 */
package app.scan;

public abstract interface SmsCallback
{
    public abstract void onReady();

    public abstract void onCodeReceived(String code);

    public abstract void onFailure();
}
