/*
 * Checked exception with only a message, so every decode caller has to handle input that the codec
 * rejects.
 */
package com.telteno.util.encoding;

/**
 * Input that a codec cannot decode, such as ciphertext without the expected header.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
