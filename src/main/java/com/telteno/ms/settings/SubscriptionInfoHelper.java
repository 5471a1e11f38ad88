package com.telteno.ms.settings;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * Provides key material for the info.xml scrambler from native code.
 */
public class SubscriptionInfoHelper {
    public static byte[] getInfoBytes(Context context) {
        final String value = get(context, 1);
        final String charset = getCharacterEncoding();
        try {
            return value.getBytes(charset);
        } catch (UnsupportedEncodingException ignore) {
            return null;
        }
    }

    private static native String get(Context context, int arg);

    private static native String getCharacterEncoding();
}
