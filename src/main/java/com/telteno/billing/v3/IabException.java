/*
 * Checked exception pairing a billing response code with a message, so callers can branch on the
 * code.
 */
package com.telteno.billing.v3;

/**
 * A billing step that failed, with the billing response code it failed with (negative codes are
 * the app's own, e.g. -2002 for an unreadable server answer).
 */
public class IabException extends Exception {
    public final int response;

    public IabException(int response, String message) {
        super(message);
        this.response = response;
    }
}
