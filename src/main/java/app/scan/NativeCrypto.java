package app.scan;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto routines (formerly in native libraries that are not part of the source), done with
 * javax.crypto. Algorithm and mode arguments are the ordinals of the enums below.
 */
public final class NativeCrypto {
    public static int b(int Algorithm,               // should be one from CipherAlgorithm enum values
                              byte[] Encrypted,
                              byte[] Plain,
                              byte[] Key,
                              int KeyBits,
                              byte[] Vector,
                              int Mode)                     // should be one from CipherMode enum values
    {
        return crypt(Cipher.DECRYPT_MODE, Algorithm, Encrypted, Plain, Key, KeyBits, Vector, Mode);
    }

    /**
     * PrefixedAesCodec passes 1024 as Iterations and ordinal 2, FSCLM_HASH_SHA256, as Algorithm.
     */
    public static int c(byte[] Password, int Algorithm, int Iterations, byte[] Salt, byte[] Digest) {
        // PBKDF2 with HMAC over the hash. The password is text (PrefixedAesCodec passes UTF-8
        // bytes), which the key factory encodes back to the same UTF-8 bytes. The key fills Digest.
        String mac;
        if (Algorithm == HashAlgorithm.FSCLM_HASH_SHA256.ordinal()) {
            mac = "PBKDF2WithHmacSHA256";
        } else if (Algorithm == HashAlgorithm.FSCLM_HASH_SHA1.ordinal()) {
            mac = "PBKDF2WithHmacSHA1";
        } else {
            return -1;
        }
        try {
            char[] password = new String(Password, StandardCharsets.UTF_8).toCharArray();
            byte[] key = SecretKeyFactory.getInstance(mac)
                    .generateSecret(new PBEKeySpec(password, Salt, Iterations, Digest.length * 8)).getEncoded();
            System.arraycopy(key, 0, Digest, 0, Digest.length);
            return 0;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return -1;
        }
    }

    public static int e(int Algorithm,               // should be one from CipherAlgorithm enum values
                              byte[] Plain,
                              byte[] Encrypted,
                              byte[] Key,
                              int KeyBits,
                              byte[] Vector,
                              int Mode)                     // should be one from CipherMode enum values
    {
        return crypt(Cipher.ENCRYPT_MODE, Algorithm, Plain, Encrypted, Key, KeyBits, Vector, Mode);
    }

    /**
     * AES in counter mode, the only pair the app uses. KeyBits is the key length in bytes
     * (PrefixedAesCodec passes 16: AES-128 with the first 16 key bytes). Vector is the initial
     * counter block. Returns 0, or -1 for another algorithm or mode or a failed cipher.
     */
    private static int crypt(int opMode, int Algorithm, byte[] in, byte[] out, byte[] Key, int KeyBits, byte[] Vector, int Mode) {
        if (Algorithm != CipherAlgorithm.FSCLM_CIPHER_AES.ordinal() || Mode != CipherMode.FSCLM_OPMODE_CNT.ordinal()) {
            return -1;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(opMode, new SecretKeySpec(Key, 0, KeyBits, "AES"), new IvParameterSpec(Vector));
            cipher.doFinal(in, 0, in.length, out, 0);
            return 0;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return -1;
        }
    }


    /**
     * Constants are passed by ordinal, so their order is part of the interface. Inserting
     * or reordering constants changes the numbers sent.
     */
    public enum HashAlgorithm {
        FSCLM_HASH_SHA1,
        FSCLM_HASH_MD5,
        FSCLM_HASH_SHA256,
        FSCLM_HASH_RMD160
    }

    /**
     * Ordinal 0, FSCLM_CIPHER_AES, is the value PrefixedAesCodec sends.
     */
    public enum CipherAlgorithm
    {
        FSCLM_CIPHER_AES,
        FSCLM_CIPHER_BLOWFISH,
        FSCLM_CIPHER_CAST128,
        FSCLM_CIPHER_DES,
        FSCLM_CIPHER_3DES,
        FSCLM_CIPHER_RC2
    }

    /**
     * Ordinal 4, FSCLM_OPMODE_CNT, is the mode PrefixedAesCodec uses.
     */
    public enum CipherMode {
        FSCLM_OPMODE_ECB,
        FSCLM_OPMODE_CBC,
        FSCLM_OPMODE_CFB,
        FSCLM_OPMODE_OFB,
        FSCLM_OPMODE_CNT,
        FSCLM_OPMODE_IWEC
    }
}
