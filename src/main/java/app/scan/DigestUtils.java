/*
 * Hashes bytes or UTF-8 text with SHA-1 or SHA-256. digest maps the enum to a JCA name and an
 * expected length. It returns null when the algorithm is unavailable or the provider reports
 * another length. digestHex turns those bytes into uppercase hex, two characters per byte.
 */
package app.scan;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {
    private static final char[] HEX_DIGITS;

    static {
        HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    }

    public static byte[] digest(final HashAlgorithm hashAlgorithm, final byte[] array) {
        String s = null;
        int n = 0;
        switch (hashAlgorithm) {
            default: {
                n = 0;
                s = null;
                break;
            }
            case SHA256: {
                s = "SHA-256";
                n = 32;
                break;
            }
            case SHA1: {
                s = "SHA-1";
                n = 20;
                break;
            }
        }

        if (s != null) {
            try {
                final MessageDigest instance = MessageDigest.getInstance(s);
                // Guards that the provider returns exactly 20 or 32 bytes, so callers can rely on
                // the hex length being 40 or 64.
                if (instance.getDigestLength() == n) {
                    instance.reset();
                    instance.update(array);
                    return instance.digest();
                }
            }
            catch (NoSuchAlgorithmException | NullPointerException ex) {
            }
        }

        return null;
    }

    public static String digestHex(final HashAlgorithm hashAlgorithm, final String s) {
        String str = null;
        try {
            final byte[] bytes = digest(hashAlgorithm, s.getBytes("UTF-8"));
            final char[] value = new char[bytes.length << 1];
            for (int i = 0; i < bytes.length; ++i) {
                // The mask turns a signed byte into 0 to 255, so -1 becomes 255 and then "FF".
                // Byte 0x3A gives HEX_DIGITS[3] and HEX_DIGITS[10], which is "3A".
                final int n = bytes[i] & 0xFF;
                value[i << 1] = DigestUtils.HEX_DIGITS[n >>> 4];
                value[(i << 1) + 1] = DigestUtils.HEX_DIGITS[n & 0xF];
            }
            str = new String(value);
        }
        catch (UnsupportedEncodingException ex) {
        }
        return str;
    }

    public enum HashAlgorithm {
        SHA1,
        SHA256
    }
}
