/*
 * A checked exception, so callers must catch or declare it; the message carries the details.
 */
package com.telteno.applicationcontrol;

/**
 * Thrown when a parental-control value (day, time range, limit) is out of its allowed range.
 */
public class InvalidParameterException extends Exception {
    public InvalidParameterException(String message) {
        super(message);
    }
}
