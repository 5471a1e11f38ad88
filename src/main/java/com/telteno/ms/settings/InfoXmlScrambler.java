/*
 * Builds string encoders for info.xml values from the device's Android ID, the package name, a
 * fixed prefix and 32 bytes of key material. On TV devices only an AesStringCipher with defaultKey
 * and defaultIv exists and serves both directions. Elsewhere scramble uses a PrefixedAesCodec
 * keyed from SubscriptionInfoHelper, while unscramble always goes through cipher. Both methods
 * return the input unchanged when encoding fails or yields null.
 */
package com.telteno.ms.settings;

import android.content.Context;
import android.provider.Settings;

import app.scan.AesStringCipher;
import app.scan.Codec;
import app.scan.PrefixedAesCodec;

class InfoXmlScrambler {

    final boolean tvDevice;
    final PrefixedAesCodec legacyCipher;

    private final Codec<String> cipher;

    // Placeholder default key and IV, 16 bytes each
    private static final byte[] defaultKey = new byte[16];
    private static final byte[] defaultIv = new byte[16];

    public InfoXmlScrambler(Context context, boolean useCipher) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String packageName = context.getPackageName();
        String preString = androidId + "|" + packageName;
        String prefix = "InfoXml|";

        // The result of this check picks both the key source and the encoder that scramble uses.
        tvDevice = context.getPackageManager().hasSystemFeature("com.google.android.tv");
        byte[] info = null;
        byte[] bytes = new byte[16];
        byte[] iv = new byte[16];
        if (tvDevice) {
            info = defaultKey;
        } else {
            info = SubscriptionInfoHelper.getInfoBytes(context);
        }
        if (info == null || tvDevice) {
            bytes = defaultKey;
            iv = defaultIv;
        } else {
            // first 16 bytes are the key, the next 16 the IV
            System.arraycopy(info, 0, bytes, 0, bytes.length);
            System.arraycopy(info, bytes.length, iv, 0, iv.length);
        }
        PrefixedAesCodec codec = null;
        if (!tvDevice) {
            // use the codec only if it is valid
            codec = new PrefixedAesCodec(preString, bytes, iv, prefix);
            if (!codec.isValid()) {
                // With no codec, scramble on non-TV devices returns its input unchanged.
                codec = null;
            }
        }
        legacyCipher = codec;

        // When useCipher is false on a non-TV device, cipher stays null; decode then throws
        // NullPointerException, which unscramble catches, returning the input.
        if (useCipher || tvDevice)
            cipher = new AesStringCipher(preString, bytes, iv, prefix);
        else
            cipher = null;
    }

    public final String scramble(String value) {
        if (!tvDevice) {
            String legacy = legacyCipher != null ? legacyCipher.encryptString(value) : null;
            return legacy == null ? value : legacy;
        } else {
            try {
                return cipher.encode(value);
            } catch (Exception e) {
                return value;
            }
        }
    }

    public final String unscramble(String value) {
        // Used during update phase
        try {
            return cipher.decode(value);
        } catch (Exception e) {
            return value;
        }
    }
}
