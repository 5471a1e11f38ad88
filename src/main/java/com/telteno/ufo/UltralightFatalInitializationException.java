/*
 * Unchecked exception that keeps the engine's start failure as its cause, so the underlying stack
 * trace travels with the message out of onCreate.
 */
package com.telteno.ufo;

/**
 * Thrown from UltralightService.onCreate when the scan engine cannot start with the configuration
 * it was built with.
 */
public class UltralightFatalInitializationException extends RuntimeException {

    public UltralightFatalInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
