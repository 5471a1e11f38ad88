/*
 * Migrates the infoxml table from database version 2. Rows keyed by a hashed setting name are
 * re-keyed with the integer key from InfoXmlData, and every value is unscrambled and scrambled
 * again by an InfoXmlScrambler. The hash for each known name is rebuilt with hashKey into a lookup
 * map, so a stored row whose hash matches no current name is deleted. The caller must pass an open
 * writable database. newVersion is never read.
 */
package com.telteno.ms.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Migrates info.xml database rows from hashed setting names to setting keys and re-scrambles their values.
 */
final class InfoXmlDatabaseUpgradeManager {

    private InfoXmlDatabaseUpgradeManager() {}

    public static void upgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {
        // For an int this holds only when oldVersion is exactly 2.
        if (oldVersion >= 2 && oldVersion < 3) {
            // Map the hashed setting names stored in the database to setting keys
            HashMap<String, Integer> currentHashedKeyMap = new HashMap<>(InfoXmlData.InfoXmlKey.count);
            // force init of settings static class
            InfoXmlData s = new InfoXmlData();

            // Builds the hash-to-key map by hashing every name in the table in the same way the
            // stored keys were hashed.
            for (int keyIndex = 0; keyIndex < InfoXmlData.InfoXmlKey.count; ++keyIndex) {
                int key = InfoXmlData.getKeyAt(keyIndex);
                final String keyName = InfoXmlData.getName(key);

                String hashedKey = hashKey(keyName);

                currentHashedKeyMap.put(hashedKey, key);
            }

            // create current scrambler to unscramble values and scramble them after update
            InfoXmlScrambler scrambler = new InfoXmlScrambler(context, true);
            Cursor cursor = null;
            try {
                cursor = database.query("infoxml", null, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int keyColumnIndex = cursor.getColumnIndex("info_xml_keys");
                    int valueColumnIndex = cursor.getColumnIndex("info_xml_values");

                    // One ContentValues object is reused for all rows and cleared before each
                    // fill, so no column from an earlier row carries over.
                    ContentValues values = new ContentValues();
                    do {
                        final String key = cursor.getString(keyColumnIndex);
                        int foundKey = -1;
                        if (currentHashedKeyMap.containsKey(key)) {
                            foundKey = currentHashedKeyMap.get(key);
                        }
                        String keyHex = cursor.getString(keyColumnIndex);
                        String value = cursor.getString(valueColumnIndex);

                        // The scrambler was built with useCipher true, so decode runs; if it
                        // throws, the stored text comes back unchanged.
                        String newValue = scrambler.unscramble(value);

                        if (foundKey == -1) {
                            // unknown setting: drop the row
                            database.delete("infoxml", "info_xml_keys=?", new String[] {keyHex});
                        } else {
                            // scramble value
                            String scrambledValue = scrambler.scramble(newValue);

                            values.clear();
                            values.put("info_xml_keys", foundKey);
                            values.put("info_xml_values", scrambledValue);

                            // The row is matched by its old hashed key text and rewritten in place
                            // with the integer key.
                            database.update("infoxml", values, "info_xml_keys=?", new String[]{keyHex});
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Hashes are SHA-1 over "InfoXml|" plus the name, encoded in Base64 without line breaks; a
     * 20-byte digest gives a 28-character string. If SHA1 is unavailable the name itself is
     * returned, so map keys are plain names. getBytes uses the platform default charset.
     */
    private static String hashKey(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(("InfoXml|" + key).getBytes());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (final NoSuchAlgorithmException e) {
            return key;
        }
    }
}
