package app.scan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Helper class for encrypting and decrypting local strings and bytes using AES in counter mode.
 * The key is derived natively from the device's Android ID and the package name. Strings get a
 * small custom prefix before they are encrypted, which is checked on decryption, and the cipher
 * is encoded in Base64 format using Android's own built in Base64 functions.
 * On TV devices, or when the key can't be set up, input is returned unchanged.
 */
public final class AndroidIdCipher implements CipherSource {
    // placeholder value
    private static final byte[] key = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * True on TV devices, where all four methods return their input unchanged.
     */
    private final boolean disabled;

  /**
   * Null when the codec fails isValid. The methods then also return their input unchanged,
   * although disabled stays false.
   */
  private final PrefixedAesCodec codec;

    private AndroidIdCipher(Context context) {
        this(context, (byte) 0);
    }

    private AndroidIdCipher(Context context, byte b) {
        String androidId = "";
        PackageManager packageManager = context.getPackageManager();

        if (packageManager.hasSystemFeature("com.google.android.tv")) {
            codec = null;
            disabled = true;
        } else {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String packageName = context.getPackageName();
            // If ANDROID_ID is null, string concatenation produces "null|" followed by the package
            // name.
            String cipherKey = androidId + "|" + packageName;
            // The static key array is passed as the verifier, and "FS|" is the prefix every
            // encrypted string carries.
            PrefixedAesCodec codec = new PrefixedAesCodec(cipherKey, key, iv, "FS|");

      if(!codec.isValid()) {
        this.codec = null;
      } else {
        this.codec = codec;
      }
      disabled = false;
    }
  }

  /**
   * Being static, this is set during class initialization, before getInstance can run the
   * constructor.
   */
  private static final byte[] iv = {
      35, 111, -83, -6, -81, -123, 40, 94,
      -45, 71, 44, -77, 83, -66, 86, 6
  };

    private static CipherSource instance;

    /**
     * Not synchronized. Only the first call's context is used, and later contexts are ignored.
     */
    public static CipherSource getInstance(Context context) {
        if (instance == null) {
            instance = new AndroidIdCipher(context);
        }
        return instance;
  }

    /**
     * Encrypt given string parameter using native AES implementation and Android Base64 encoding
     * @param plain Plain text to be encrypted
     * @return Plain text input param if failure otherwise encrypted and Base64 encoded cipher.
     */
    @Override
    public String encryptString(final String plain) {
        if (disabled) {
            return plain;
        }
    String result = null;
    if(codec != null) {
      result = codec.encryptString(plain);
    }

    // Any failure falls back to the plain input, so the return value alone does not show whether
    // encryption happened.
    if(result == null) {
      result = plain;
    }

    return result;
  }

    /**
     * Encrypt byte array using native AES implementation
     * @param plain byte array to encrypt
     * @return plain input param if failure otherwise encrypted cipher bytes.
     */
    @Override
    public byte[] encryptBytes(byte[] plain) {
        if (disabled) {
            return plain;
        }
    byte[] result = null;
    if(codec != null) {
      result = codec.encryptBytes(plain);
    }

    if(result == null) {
      result = plain;
    }

    return result;
  }

    /**
     * Decrypt Base64 encoded cipher using Android Base64 decoding and native AES implementation
     * @param encrypted Cipher to decrypt, is converted to byte array using Base64 decoding before decrypting in native side.
     * @return Input cipher if failure otherwise decrypted cipher
     */
    @Override
    public String decryptString(final String encrypted) {
        if (disabled) {
            return encrypted;
        }
    String result = null;
    if(codec != null) {
      result = codec.decryptString(encrypted);
    }

    // Input that fails to decrypt or lacks the prefix is returned unchanged, so unencrypted values
    // pass through decryptString.
    if(result == null) {
      result = encrypted;
    }

    return result;
  }

    /**
     * Decrypt bytes using native AES implementation
     * @param encrypted byte array to decrypt
     * @return byte array of ciphers if success otherwise input cipher array as is.
     */
    @Override
    public byte[] decryptBytes(byte[] encrypted) {
        if (disabled) {
            return encrypted;
        }
    byte[] result = null;
    if(codec != null) {
      result = codec.decryptBytes(encrypted);
    }

    if(result == null) {
      result = encrypted;
    }

    return result;
  }

}
