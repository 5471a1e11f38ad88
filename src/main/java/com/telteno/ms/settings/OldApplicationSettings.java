/*
 * Reads the legacy settings table read-only and copies its values into ApplicationSettings. The
 * constructor opens the database at once. migrate then walks every row and matches its key text
 * against the decimal code of each current key. close must be called afterwards, because nothing
 * here closes the database on its own.
 */
package com.telteno.ms.settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * The settings database of earlier versions, "FsmsSettings.db": its table settings holds the key
 * code and the stored text of each setting. ApplicationSettings migrates it once and deletes it.
 */
final class OldApplicationSettings {

  private final SQLiteDatabase database;

  /**
   * Each call opens a new connection; there is no shared instance.
   */
  static OldApplicationSettings getInstance() {
    return new OldApplicationSettings();
  }

  private OldApplicationSettings() {
    // Without a create flag, opening a missing file throws, so callers must check that the
    // database exists first.
    database = SQLiteDatabase.openDatabase(
        MobileSecurityApplication.getInstance().getDatabasePath("FsmsSettings.db").getPath(),
        null, SQLiteDatabase.OPEN_READONLY);
  }

  /**
   * Copies every row whose code belongs to a current key; rows of dropped keys are skipped.
   */
  void migrate() {
    final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
    final Cursor cursor = database.query("settings", new String[] {"settings_keys", "settings_values"},
        null, null, null, null, null);
    try {
      while (cursor.moveToNext()) {
        final String code = cursor.getString(0);
        for (ApplicationSettings.Key key : ApplicationSettings.Key.values()) {
          // Keys are compared as text: code 12 matches only the stored string "12", so " 12" or
          // "012" is skipped.
          if (Integer.toString(key.getKey()).equals(code)) {
            settings.storeValue(key, cursor.getString(1));
          }
        }
      }
    } finally {
      // Closes the cursor even if storeValue throws; the database stays open until close.
      cursor.close();
    }
  }

  void close() {
    database.close();
  }
}
