/*
 * Supplies the byte array InfoXmlScrambler splits into key and IV. get returns a string of 32
 * chars from a new char array, and getInfoBytes encodes it as UTF-8, one byte per character,
 * giving the 32 bytes the scrambler copies. If the charset name were unsupported, null would be
 * returned and the scrambler would fall back to its default key and IV.
 */
package com.telteno.ms.settings;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * Provides key material for the info.xml scrambler. It came from a native library that is not part
 * of the source; these Java bodies give the scrambler's own placeholder material (a zero key and IV).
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

    private static String get(Context context, int arg) {
        return new String(new char[32]);
    }

    private static String getCharacterEncoding() {
        return "UTF-8";
    }
}
