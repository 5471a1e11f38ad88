/*
 * Turns a key and data into an HMAC-SHA1 tag in one static call, wrapping checked JCA failures
 * such as an unusable key as an unchecked IllegalArgumentException.
 */
package com.telteno.common;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The HMAC that signs the remote anti-theft commands.
 */
public final class Hmac {

    private Hmac() {
    }

    /**
     * HMAC-SHA1 of data under key. A null or empty key can sign nothing and throws
     * IllegalArgumentException.
     */
    public static byte[] compute(byte[] key, byte[] data) {
        try {
            // Each call builds its own Mac, so no state carries over between calls.
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
