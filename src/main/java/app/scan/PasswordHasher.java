/*
 * Derives and checks salted PBKDF2 hashes. A stored value is encode(salt), a colon and
 * encode(hash). verify splits that string at the first colon, decodes both halves and rehashes the
 * candidate password with the stored salt.
 */
package app.scan;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted password hashes for the shared master password, stored as "<salt>:<hash>" with both
 * parts in Base64.
 */
public final class PasswordHasher {
    /**
     * The iteration count and the output length must stay equal to the values used when a stored
     * hash was made, or verify never matches it.
     */
    private static final int ITERATIONS = 2500;
    private static final int HASH_BITS = 256;

    /**
     * PBKDF2 with HMAC-SHA1 over the password's characters and the salt.
     */
    public static byte[] hash(byte[] salt, String password) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // 256 bits gives a 32-byte result. An unavailable algorithm throws a
        // GeneralSecurityException, which verify turns into false.
        return factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, HASH_BITS)).getEncoded();
    }

    public static String encode(byte[] bytes) {
        // Base64 output never contains ':', and NO_WRAP adds no line breaks, so the separator in a
        // stored value is unambiguous.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * False when nothing is stored, the stored value is not "<salt>:<hash>" or the password
     * hashes to something else.
     */
    public static boolean verify(String stored, String password) {
        if (stored == null || password == null) {
            return false;
        }
        int separator = stored.indexOf(':');
        if (separator < 0) {
            return false;
        }
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is caught below
            // as a failed check.
            byte[] salt = Base64.decode(stored.substring(0, separator), Base64.NO_WRAP);
            byte[] expected = Base64.decode(stored.substring(separator + 1), Base64.NO_WRAP);
            // MessageDigest.isEqual compares the full arrays, so a hash of a different length
            // never matches.
            return MessageDigest.isEqual(expected, hash(salt, password));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return false;
        }
    }
}
