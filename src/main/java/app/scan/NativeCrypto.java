package app.scan;

/**
 * Native crypto routines from the bundled libraries. Algorithm and mode arguments are the
 * ordinals of the enums below.
 */
public final class NativeCrypto {
    static {
        // Runs once when the class is first used. If either library is missing, class
        // initialization fails and every later use throws.
        System.loadLibrary("b");
        System.loadLibrary("d");
    }

    public static native int b(int Algorithm,               // should be one from CipherAlgorithm enum values
                              byte[] Encrypted,
                              byte[] Plain,
                              byte[] Key,
                              int KeyBits,
                              byte[] Vector,
                              int Mode);                    // should be one from CipherMode enum values

    /**
     * PrefixedAesCodec passes 1024 as Iterations and ordinal 2, FSCLM_HASH_SHA256, as Algorithm.
     */
    public static native int c(byte[] Password, int Algorithm, int Iterations, byte[] Salt, byte[] Digest);

    public static native int e(int Algorithm,               // should be one from CipherAlgorithm enum values
                              byte[] Plain,
                              byte[] Encrypted,
                              byte[] Key,
                              int KeyBits,
                              byte[] Vector,
                              int Mode);                    // should be one from CipherMode enum values


    /**
     * Constants are passed by ordinal, so their order is part of the native interface. Inserting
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
