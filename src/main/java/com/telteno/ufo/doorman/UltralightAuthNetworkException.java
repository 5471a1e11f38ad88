/*
 * Checked exception with only a message. Every caller that may meet an expired token while the
 * token service is unreachable must handle or declare it.
 */
package com.telteno.ufo.doorman;

/**
 * A service token has expired and could not be renewed because the token service was not
 * reachable.
 */
public class UltralightAuthNetworkException extends Exception {

    public UltralightAuthNetworkException(String message) {
        super(message);
    }
}
