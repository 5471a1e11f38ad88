/*
 * Stores typed app settings in the "UltralightPrefs" SharedPreferences file as a process-wide
 * singleton. The defaults map decides which names exist and their type, and the typed getters read
 * with that default as fallback. The setters commit at once and then notify the listeners
 * registered for that name. Values of the keys in settingKeys are kept encrypted through the
 * CipherSource from AndroidIdCipher. Construction migrates plain values once (marker ULSETT_z24 =
 * 2) and removes all encrypted keys if any of them cannot be decrypted.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.telteno.ufo.SettingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UltralightSettings {
    // Keys whose values are stored encrypted
    private static final String[] settingKeys = new String[]{"ULSETT_z13", "ULSETT_z14", "ULSETT_z16", "ULSETT_z18", "ULSETT_z19", "ULSETT_z23", "ULSETT_z26", "ULSETT_z28", "ULSETT_z36", "ULSETT_z37", "ULSETT_z39"};
    /**
     * Set once by initialize while holding the class lock.
     */
    private static UltralightSettings instance;
    /**
     * Maps a setting name to its listeners in registration order; lists are created on first use
     * and never removed.
     */
    private final Map<String, List<SettingListener>> listeners;
    /**
     * Package-visible; for keys in settingKeys it holds ciphertext, not the plain value.
     */
    final SharedPreferences prefs;
    /**
     * Assigned in the constructor before migrate and checkKeys run. Every String read and write
     * goes through it.
     */
    private CipherSource cipher = null;
    /**
     * The type of each default decides which getter accepts the name. For example, ULSETT_z38
     * holds Integer 0, so only getInt reads it and getLong throws for it.
     */
    final Map<String, Object> defaults;

    /**
     * getBoolean throws ClassCastException when the key was stored under another type; that case
     * yields the default instead of failing.
     */
    private boolean readBoolean(String key, boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (ClassCastException ce) {
            return defaultValue;
        }
    }

    private UltralightSettings(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = context.getSharedPreferences("UltralightPrefs", 0);
        cipher = AndroidIdCipher.getInstance(context);
        // Every known setting is listed here, and a name absent from this map is rejected by all
        // getters and setters. setString and getString encrypt and decrypt every String setting,
        // whether or not it is in settingKeys. settingKeys only decides which keys migrate,
        // checkKeys and clearSettings touch, and today it lists exactly the String defaults.
        Map<String, Object> def = new HashMap<>();
        def.put("ULSETT_a1", false);
        def.put("ULSETT_a2", false);
        def.put("ULSETT_a3", true);
        def.put("ULSETT_a4", false);
        def.put("ULSETT_a10", true);
        def.put("ULSETT_a8", false);
        def.put("ULSETT_a7", true);
        def.put("ULSETT_a9", true);
        def.put("ULSETT_a5", true);
        def.put("ULSETT_a6", true);
        def.put("ULSETT_a11", false);
        def.put("ULSETT_a12", false);
        def.put("ULSETT_a13", false);
        def.put("ULSETT_a14", true);
        def.put("ULSETT_a15", false);
        def.put("ULSETT_a16", false);
        def.put("ULSETT_a17", true);
        def.put("ULSETT_a18", true);
        def.put("ULSETT_z1", true);
        def.put("ULSETT_z2", true);
        def.put("ULSETT_z13", "");
        def.put("ULSETT_z14", "");
        def.put("ULSETT_z16", "");
        def.put("ULSETT_z17", 0L);
        def.put("ULSETT_z20", 0L);
        def.put("ULSETT_z18", "{ }");
        def.put("ULSETT_z19", "");
        def.put("ULSETT_z21", true);
        def.put("ULSETT_z22", 0L);
        def.put("ULSETT_z23", "{ }");
        def.put("ULSETT_z26", "");
        def.put("ULSETT_z27", 0L);
        def.put("ULSETT_z28", "");
        def.put("ULSETT_z29", 0L);
        def.put("ULSETT_z30", 0L);
        def.put("ULSETT_z31", 0L);
        def.put("ULSETT_z32", 5L);
        def.put("ULSETT_z33", false);
        def.put("ULSETT_z36", "");
        def.put("ULSETT_z37", "");
        def.put("ULSETT_z38", 0);
        def.put("ULSETT_z39", "");
        def.put("ULSETT_z40", false);
        defaults = def;
        listeners = new HashMap<>();
        // This runs after defaults and cipher are set because migrate uses both. A missing marker
        // reads as -1, which also triggers migration.
        long version = prefs.getLong("ULSETT_z24", -1L);
        // A store already at version 2 skips migration, so values are not encrypted a second time
        // on later starts.
        if (version != 2) {
            migrate();
        }
        // If any encrypted value fails to read back, only the encrypted keys are removed. Plain
        // settings and the version marker are kept.
        boolean keysOk = checkKeys();
        if (!keysOk) {
            clearSettings();
        }
    }

    /**
     * The first context wins, and later calls return the same instance whatever context they pass.
     */
    public static synchronized UltralightSettings initialize(Context context) {
        if (instance == null) {
            instance = new UltralightSettings(context);
        }
        return instance;
    }

    public static synchronized UltralightSettings getInstance() {
        // Before any initialize call this builds the singleton with ScanService.appContext; if
        // that is still null, getSharedPreferences in the constructor throws NullPointerException.
        return initialize(ScanService.appContext);
    }

    /**
     * Listeners are kept per setting name. A listener added twice is called twice.
     */
    public final synchronized void addListener(String setting, SettingListener listener) {
        List<SettingListener> list;
        if (listeners.containsKey(setting)) {
            list = listeners.get(setting);
        } else {
            list = new ArrayList<>();
            listeners.put(setting, list);
        }
        list.add(listener);
    }

    /**
     * Throws SettingException both for unknown names and for names whose default is not a String.
     */
    public final String getString(String name) {
        if (defaults.containsKey(name) && (defaults.get(name) instanceof String)) {
            // The default instance itself is passed on so readString can tell, by identity, that
            // nothing was stored.
            return readString(name, (String) defaults.get(name));
        }
        throw new SettingException("Unknown setting " + name);
    }

    public final int getInt(String name) {
        if (defaults.containsKey(name) && (defaults.get(name) instanceof Integer)) {
            return readInt(name, (Integer) defaults.get(name));
        }
        throw new SettingException("Unknown setting " + name);
    }

    public final boolean getBoolean(String name) {
        if (defaults.containsKey(name) && (defaults.get(name) instanceof Boolean)) {
            return readBoolean(name, (Boolean) defaults.get(name));
        }
        throw new SettingException("Unknown setting " + name);
    }

    public final long getLong(String name) {
        // Defaults must be boxed Long, such as 5L for ULSETT_z32; a default written as 5 would be
        // an Integer and make the name unreadable here.
        if (defaults.containsKey(name) && (defaults.get(name) instanceof Long)) {
            return readLong(name, (Long) defaults.get(name));
        }
        throw new SettingException("Unknown setting " + name);
    }

    /**
     * Only stored keys are decrypted. Absent keys, or values stored under another type, yield
     * defaultValue. Exceptions thrown by decrypt propagate, and checkKeys relies on that.
     */
    private String readString(String name, String defaultValue) {
        try {
            if (prefs.contains(name)) {
                String encrypted = prefs.getString(name, defaultValue);
                // The default instance itself comes back when nothing is stored
                if (encrypted != defaultValue) {
                    // Decryption runs only on stored text, so a default such as "" or "{ }" is
                    // returned as it is and never passed to the cipher.
                    return cipher.decryptString(encrypted);
                }
            }
            return defaultValue;
        } catch (ClassCastException ce) {
            return defaultValue;
        }
    }

    private int readInt(String name, int defaultValue) {
        try {
            // Same fallback as readBoolean: a value stored under another type yields the default.
            return prefs.getInt(name, defaultValue);
        } catch (ClassCastException ce) {
            return defaultValue;
        }
    }

    private long readLong(String name, long defaultValue) {
        try {
            return prefs.getLong(name, defaultValue);
        } catch (ClassCastException ce) {
            return defaultValue;
        }
    }

    // Encrypts values stored in plain text and marks the store as version 2
    @SuppressLint({"ApplySharedPref"})
    private void migrate() {
        String valueStr;
        int i = 0;
        while (true) {
            String[] strArr = settingKeys;
            if (i >= strArr.length) {
                break;
            }
            // Keys that were never stored stay absent instead of being written with an encrypted
            // default.
            if (prefs.contains(strArr[i]) && (valueStr = prefs.getString(settingKeys[i], (String) defaults.get(settingKeys[i]))) != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(settingKeys[i], cipher.encryptString(valueStr));
                editor.commit();
            }
            i++;
        }
        // The marker is written only after every key has been processed.
        SharedPreferences.Editor editor2 = prefs.edit();
        editor2.putLong("ULSETT_z24", 2L);
        editor2.commit();
    }

    /**
     * Returns true without writing or notifying when the value is unchanged. getLong throws
     * SettingException when the name's default is not a Long.
     */
    public final boolean setLong(String name, long value) {
        // Unknown names return false without throwing, unlike the getters.
        if (!defaults.containsKey(name)) {
            return false;
        }
        // The comparison uses the effective value, so setLong("ULSETT_z32", 5) on an empty store
        // returns true and writes nothing.
        long oldValue = getLong(name);
        if (oldValue == value) {
            return true;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(name, value);
        // commit writes synchronously and reports success, which the boolean result depends on.
        boolean ok = editor.commit();
        // Listeners hear only about committed changes.
        if (ok) {
            notifyListeners(name, Long.valueOf(value));
        }
        return ok;
    }

    public final boolean setString(String name, String value) {
        if (!defaults.containsKey(name)) {
            return false;
        }
        String encrypted = cipher.encryptString(value);
        // Read with a null default, so an absent key never equals the new ciphertext and is always
        // written.
        String old = prefs.getString(name, null);
        // The write is skipped only when encrypting the new value gives exactly the stored string.
        if (encrypted.equals(old)) {
            return true;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, encrypted);
        boolean ok = editor.commit();
        if (ok) {
            // Listeners receive the plain value, not the stored ciphertext.
            notifyListeners(name, value);
        }
        return ok;
    }

    /**
     * Listeners run synchronously on the setter's thread in the order they were added. An
     * exception from one propagates to the setter after the value is already committed.
     */
    final void notifyListeners(String name, Object value) {
        if (listeners.containsKey(name)) {
            List<SettingListener> list = listeners.get(name);
            for (SettingListener listener : list) {
                listener.onSettingChanged(name, value);
            }
        }
    }

    public final boolean setBoolean(String name, boolean value) {
        // A null name returns false before the defaults lookup.
        if (name == null || !defaults.containsKey(name)) {
            return false;
        }
        // getBoolean throws SettingException when the name exists with a non-Boolean default.
        boolean oldValue = getBoolean(name);
        if (oldValue == value) {
            return true;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        boolean ok = editor.commit();
        if (ok) {
            notifyListeners(name, Boolean.valueOf(value));
        }
        return ok;
    }

    @SuppressLint({"ApplySharedPref"})
    private void clearSettings() {
        // Only encrypted keys are removed, so their next reads fall back to the defaults.
        SharedPreferences.Editor editor = prefs.edit();
        int i = 0;
        while (true) {
            String[] strArr = settingKeys;
            if (i < strArr.length) {
                editor.remove(strArr[i]);
                i++;
            } else {
                // All removals go out in a single commit.
                editor.commit();
                return;
            }
        }
    }

    // Returns false if any encrypted value cannot be read back
    private boolean checkKeys() {
        int i = 0;
        while (true) {
            String[] strArr = settingKeys;
            if (i < strArr.length) {
                try {
                    // The result is ignored; only whether decryption throws matters. The loop
                    // stops at the first failing key.
                    readString(strArr[i], "");
                    i++;
                } catch (Exception e) {
                    e.getMessage();
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * value is a Long, a Boolean or the plain String, matching the setter that made the change.
     */
    public interface SettingListener {
        void onSettingChanged(String name, Object value);
    }
}
