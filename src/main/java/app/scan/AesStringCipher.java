/*
 * Encrypts and decrypts strings with AES in CBC mode and exposes that as the Codec encode/decode
 * pair. The constructor derives one key from a password and salt and sets up one encrypting and
 * one decrypting Cipher, which every later call reuses. Encoding adds the header prefix, encrypts
 * the UTF-8 bytes and returns Base64 without line breaks. Decoding reverses those steps and
 * rejects any plaintext that does not begin with the prefix.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.telteno.util.encoding.ValidationException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesStringCipher implements Codec {
    private final Cipher encryptCipher;

    private final Cipher decryptCipher;

    /**
     * Added before encryption and required at the start of decrypted text. A null argument becomes
     * "", and indexOf("") is 0, so with no prefix the check in decryptString accepts any
     * plaintext.
     */
    private final String headerPrefix;

    // Placeholder value; the real salt is supplied at build time
    private static final byte[] defaultSalt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // Placeholder value; the real IV is supplied at build time
    private static final byte[] defaultIv = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    @Override
    public Object decode(Object stored) throws ValidationException {
        // The cast means a non-String argument throws ClassCastException, while null passes
        // through and comes back as null.
        return decryptString((String)stored);
    }

    @Override
    public Object encode(Object fetched) {
        return encryptString((String)fetched);
    }

    public AesStringCipher(String password) {
        // Uses the class's default salt and IV and no header prefix.
        this(password, defaultSalt, defaultIv, (String)null);
    }

    @SuppressLint({"TrulyRandom"})
    public AesStringCipher(String password, byte[] salt, byte[] iv, String headerPrefix) {
        this.headerPrefix = (headerPrefix == null) ? "" : headerPrefix;
        try {
            // The key comes from password-based derivation with 1024 iterations and a 256-bit
            // length. Only its encoded bytes are kept and rewrapped as a plain AES key, so both
            // ciphers below run ordinary AES/CBC/PKCS5Padding with the given IV.
            SecretKey key = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1024, 256));
            SecretKeySpec secret = new SecretKeySpec(key.getEncoded(), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE and mode 2 is DECRYPT_MODE. Each cipher is initialised
            // once, and doFinal leaves it ready for the next call with the same key and IV.
            this.encryptCipher.init(1, secret, ivSpec);
            this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.decryptCipher.init(2, secret, ivSpec);
        } catch (GeneralSecurityException ex) {
            // An unavailable algorithm or an unusable key or IV is reported here as an unchecked
            // exception, so a bad setup fails at construction rather than on first use.
            throw new RuntimeException("Invalid environment", ex);
        }
    }

    private String encryptString(String data) {
        if (data == null)
            return data;
        try {
            // Example: with prefix "H:" and data "abc", the 5 bytes of "H:abc" pad to one 16-byte
            // block, which Base64-encodes to 24 characters.
            data = this.headerPrefix + data;
            byte[] raw = this.encryptCipher.doFinal(data.getBytes("UTF-8"));
            data = Base64.encodeToString(raw, Base64.NO_WRAP);
        } catch (IllegalBlockSizeException ex) {
            ex.getMessage();
            // Encryption failures return null rather than throwing, the same result a null input
            // gives.
            data = null;
        } catch (BadPaddingException ex) {
            ex.getMessage();
            data = null;
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("Invalid environment", ex);
        }
        return data;
    }

    public String decryptString(String data) throws ValidationException {
        if (data == null)
            return data;
        try {
            byte[] raw = Base64.decode(data, Base64.DEFAULT);
            String decrypted = new String(this.decryptCipher.doFinal(raw), "UTF-8");
            if (decrypted.indexOf(this.headerPrefix) != 0)
                throw new ValidationException("Header not found (invalid data): " + data);
            // Strips the prefix. Example: prefix "H:" and plaintext "H:abc" return "abc".
            return decrypted.substring(this.headerPrefix.length(), decrypted.length());
        } catch (Exception ex) {
            throw new ValidationException(ex.getMessage() + ":" + data);
        }
    }
}
