/*
 * Reads string and boolean values from a named SharedPreferences file in which both keys and
 * values are stored encrypted with the AndroidIdCipher instance. A fixed entry name, encrypted the
 * same way, holds a string of encrypted keys, and any key found in it reads as null. Stored values
 * carry the plain key appended, which readValue strips. clearPreferences wipes two fixed
 * preference files whatever prefsName an instance uses.
 */
package com.telteno.ms.settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.scan.AndroidIdCipher;
import app.scan.CipherSource;

class ObfuscatedSharedPref {

    private CipherSource crypto;
    private Context context;
    private String prefsName;

    public ObfuscatedSharedPref(final Context context, final String prefsName) {
        this.crypto = AndroidIdCipher.getInstance(context);
        this.context = context;
        this.prefsName = prefsName;
    }

    private synchronized String readValue(String key, String defaultValue) {
        if (key == null) {
            return null;
        }
        // The fixed entry name cannot be read through this method itself, so its list of keys is
        // never returned.
        if ("lkd986snb sha".equals(key)) {
            return null;
        }
        final SharedPreferences prefs = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        final String sharedKey = crypto.encryptString("lkd986snb sha");
        final String obfuscatedKey = crypto.encryptString(key);
        {
            final String sharedKeys = prefs.getString(sharedKey, null);
            // the shared key does not have to exist
            if ((sharedKeys != null) && (sharedKeys.contains(obfuscatedKey))) {
                return null;
            }
        }
        final String prefsValue = prefs.getString(obfuscatedKey, null);
        if (prefsValue == null) {
            return defaultValue;
        }
        // strip the key appended to the stored value
        final String ret = crypto.decryptString(prefsValue);
        // For key "mode", a decrypted "onmode" gives pos 2 and returns "on". A value that decrypts
        // to exactly the key gives pos 0 and is returned whole.
        if (ret.endsWith(key)) {
            final int pos = ret.length() - key.length();
            if (pos > 0) {
                return ret.substring(0, pos);
            }
        }
        return ret;
    }

    public final synchronized String getString(String key, String defaultValue) {
        return readValue(key, defaultValue);
    }

    public final synchronized Boolean getBoolean(String key, Boolean defaultValue) {
        String val = readValue(key, defaultValue == null ? null : defaultValue
                .toString());
        // parseBoolean yields true only for "true", ignoring case; a listed key or a null default
        // stays null.
        return val == null ? null : Boolean.parseBoolean(val);
    }

    public static synchronized void clearPreferences(final Context context) {
        // commit writes synchronously, so both files are empty when this returns.
        context.getSharedPreferences("22102015_001", Context.MODE_PRIVATE)
                .edit().clear().commit();
        context.getSharedPreferences("14122015_002", Context.MODE_PRIVATE)
                .edit().clear().commit();
    }
}
