/*
 * Produces lowercase hex strings from Base64 text, byte arrays and file contents, using
 * MessageDigest for SHA-1 and SHA-256. The entry points answer null input with null, then hand off
 * to digestHex or digestFile, which share toHex for formatting. A missing algorithm, an I/O error
 * or bad Base64 also yields null rather than an exception.
 */
package app.scan;

import android.util.Base64;

import com.telteno.ufo.util.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileHasher {
    /**
     * Lookup table indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    // Decodes a Base64 string and returns its bytes as lowercase hex.
    protected static String hashBase64(String str) {
        if (str == null) {
            return null;
        }
        try {
            return toHex(Base64.decode(str, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException on bad characters or padding, and that
            // is mapped to null.
            return null;
        }
    }

    public static String sha1Hex(byte[] bytes) {
        return digestHex(bytes, "SHA-1");
    }

    private static String toHex(byte[] bytes) {
        // Two hex characters per byte, high nibble first, so byte 0xAB becomes "ab" and a 20-byte
        // SHA-1 digest becomes 40 characters.
        char[] chars = new char[(bytes.length << 1)];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 turns a negative signed byte such as -1 into 255, so both nibble
            // indexes stay within 0..15.
            int value = bytes[i] & 255;
            int pos = i << 1;
            chars[pos] = hexDigits[value >>> 4];
            chars[pos + 1] = hexDigits[value & 15];
        }
        return new String(chars);
    }

    private static String digestHex(byte[] bytes, String algorithm) {
        if (bytes == null) {
            return null;
        }
        try {
            MessageDigest instance = MessageDigest.getInstance(algorithm);
            instance.update(bytes);
            return toHex(instance.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    protected static String sha256File(File file) {
        if (file == null) {
            return null;
        }
        return digestFile(file.getAbsolutePath(), "SHA-256");
    }

    protected static String sha1File(File file) {
        if (file == null) {
            return null;
        }
        file.getAbsolutePath();
        return digestFile(file.getAbsolutePath(), "SHA-1");
    }

    /**
     * Streams the file through the digest in 8 KB chunks, so the whole file is never held in
     * memory. The loop stops at the first read that returns no bytes, which at end of file is -1.
     */
    private static String digestFile(String path, String algorithm) {
        if (path == null) {
            return null;
        }
        FileInputStream fileInputStream = null;
        String result;
        try {
            fileInputStream = new FileInputStream(path);
            MessageDigest instance = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read > 0) {
                    instance.update(buffer, 0, read);
                } else {
                    fileInputStream.close();
                    result = toHex(instance.digest());
                    break;
                }
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            // On a missing algorithm or a read failure, the stream is closed if it was opened and
            // null is returned.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException closeError) {
                    closeError.getMessage();
                }
            }
            return null;
        } catch (Throwable t) {
            FileUtility.closeQuietly(fileInputStream);
            throw t;
        }
        FileUtility.closeQuietly(fileInputStream);
        return result;
    }
}
