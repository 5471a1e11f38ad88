/*
 * Checked exception with only a message. It is a separate type from
 * UltralightAuthNetworkException, so callers can catch a refusal or missing setup apart from the
 * unreachable-service case.
 */
package com.telteno.ufo.doorman;

/**
 * The token (doorman) service refused the client or could not be asked at all: missing
 * credentials, no service, or a token that has fully expired.
 */
public class UltralightAuthenticationException extends Exception {

    public UltralightAuthenticationException(String message) {
        super(message);
    }
}
