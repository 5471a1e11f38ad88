/*
 * Unchecked exception carrying only a message. Callers that read settings need not declare it, and
 * a wrong name or mismatched getter fails at the call itself.
 */
package com.telteno.ufo;

/**
 * Thrown by UltralightSettings when a setting is read under a name it does not know, or with a getter
 * that does not match the type of its default.
 */
public class SettingException extends RuntimeException {

    public SettingException(String message) {
        super(message);
    }
}
