/*
 * Encrypts and decrypts strings and byte arrays with AES-128 in counter mode through NativeCrypto.
 * isValid derives the key with PBKDF2-HMAC-SHA256 over text, using verifier as the salt and 1024
 * iterations, and fills the key array. It must be called and succeed first, because the other
 * methods use whatever the key array holds. Strings get the prefix prepended and are Base64
 * encoded; decryption demands that prefix back. Each call restarts the counter from the same iv.
 */
package app.scan;

import android.util.Base64;

public final class PrefixedAesCodec implements CipherSource {

    /**
     * isValid fills all 32 bytes, but each cipher call passes 16 as the key length, so only the
     * first 16 bytes act as the AES key.
     */
    private final byte[] key = new byte[32];
    private final String text;
    private final byte[] verifier, iv;
    private final String prefix;

    public PrefixedAesCodec(String text, byte[] verifier, byte[] iv, String prefix) {
        this.text = text;
        this.verifier = verifier;
        this.iv = iv;
        this.prefix = prefix;
    }

    public boolean isValid() {
        return NativeCrypto.c(text.getBytes(), NativeCrypto.HashAlgorithm.FSCLM_HASH_SHA256.ordinal(), 1024, verifier, key) == 0;
    }

    @Override
    public String encryptString(final String plain) {
        if (plain == null) {
            return null;
        }
        try {
            return Base64.encodeToString(encryptBytes((this.prefix + plain).getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception ignored) {}
        return null;
    }

    @Override
    public byte[] encryptBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Each call works on its own copy of iv, so the shared field stays unchanged whatever the
        // cipher routine does with its vector.
        byte[] vector = new byte[this.iv.length];
        System.arraycopy(this.iv, 0, vector, 0, this.iv.length);
        // Counter mode needs no padding, so the output is exactly as long as the input.
        byte[] retVal = new byte[bytes.length];
        try {
            // A nonzero status gives null; AndroidIdCipher then falls back to returning its input
            // unchanged.
            if (NativeCrypto.e(NativeCrypto.CipherAlgorithm.FSCLM_CIPHER_AES.ordinal(), bytes, retVal, key, 16, vector, NativeCrypto.CipherMode.FSCLM_OPMODE_CNT.ordinal()) == 0) {
                return retVal;
            }
        } catch (Exception ignored) {}
        return null;
    }

    @Override
    public String decryptString(final String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            // A Base64 decoding error or a null from decryptBytes throws inside the try and ends
            // as null.
            String decrypted = new String(decryptBytes(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
            if (prefix != null && prefix.length() > 0) {
                // The prefix must start the plaintext; data decrypted with a different key will
                // almost never begin with it, so it returns null instead of garbage.
                if (decrypted.indexOf(prefix) == 0) {
                    decrypted = decrypted.substring(prefix.length(), decrypted.length());
                } else {
                    return null;
                }
            }
            return decrypted;
        } catch (Exception ignored) {}
        return null;
    }

    @Override
    public byte[] decryptBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] vector = new byte[this.iv.length];
        System.arraycopy(this.iv, 0, vector, 0, this.iv.length);
        byte[] retVal = new byte[bytes.length];
        try {
            NativeCrypto.b(NativeCrypto.CipherAlgorithm.FSCLM_CIPHER_AES.ordinal(), bytes, retVal, key, 16, vector, NativeCrypto.CipherMode.FSCLM_OPMODE_CNT.ordinal());
            return retVal;
        } catch (Exception ignored) {}
        return null;
    }

}
