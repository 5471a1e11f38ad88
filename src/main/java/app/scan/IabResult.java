/*
 * Immutable pair of a response code and a human-readable message, both set once in the constructor
 * and read directly through the public fields.
 */
package app.scan;

/**
 * Outcome of one in-app billing step: the billing response code (0 is success, negative codes
 * are the helper's own errors such as -1003 for a failed signature) and a message.
 */
public final class IabResult {
    public final int response;
    public final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }
}
