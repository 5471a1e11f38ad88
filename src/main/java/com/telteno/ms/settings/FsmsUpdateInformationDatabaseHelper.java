/*
 * Opens the FsmsUpdateInformation.db SQLite database at schema version 3 with two key/value text
 * tables, infoxml and promotionmessaging. Version upgrades are handed to
 * InfoXmlDatabaseUpgradeManager. Its static helpers replace or clear a table inside a transaction
 * for FsmsUpdateInformation.
 */
package com.telteno.ms.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Enumeration;
import java.util.Hashtable;

class FsmsUpdateInformationDatabaseHelper extends SQLiteOpenHelper {
    private final Context context;

    FsmsUpdateInformationDatabaseHelper(Context context) {
        this(context, "FsmsUpdateInformation.db");
    }

    private FsmsUpdateInformationDatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, 3);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Both tables use TEXT key and value columns whose names must match the ones
        // FsmsUpdateInformation queries.
        database.execSQL("CREATE TABLE IF NOT EXISTS infoxml (info_xml_keys TEXT,info_xml_values TEXT);");
        database.execSQL("CREATE TABLE IF NOT EXISTS promotionmessaging (promotion_messaging_keys TEXT,promotion_messaging_values TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        InfoXmlDatabaseUpgradeManager.upgrade(context, database, oldVersion, newVersion);
    }

    public static boolean replaceTableContents(SQLiteDatabase database,
                                               Hashtable<String, String> table,
                                               String tableName,
                                               String keyName,
                                               String valueName) {
        // Null or empty input returns false before the database is touched.
        if (table == null || table.isEmpty()) {
            return false;
        }

        boolean successful = false;
        // The drop, the recreate and the inserts share one transaction. If any insert returns -1
        // or an SQLException occurs, setTransactionSuccessful is skipped and endTransaction rolls
        // back, keeping the old contents.
        database.beginTransaction();
        try {
            successful = true;
            // Table and column names are joined into the SQL text, so they must be plain
            // identifiers.
            database.execSQL("DROP TABLE IF EXISTS " + String.valueOf(tableName));
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + keyName + " TEXT," + valueName + " TEXT);");

            Enumeration<String> keys = table.keys();
            // One ContentValues object is reused, and both columns are overwritten for each entry.
            ContentValues values = new ContentValues();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String value = table.get(key);

                values.put(keyName, key);
                values.put(valueName, value);

                final long rowId = database.insert(tableName, null, values);
                if (-1 == rowId) {
                    successful = false;
                    break;
                }
            }

            if (successful) {
                database.setTransactionSuccessful();
            }
            return successful;
        } catch (SQLException e) {
            return false;
        } finally {
            database.endTransaction();
        }
    }

    public static boolean clearTable(SQLiteDatabase database, String tableName) {
        // Deletes all rows and returns false only when the delete raises SQLException, in which
        // case the transaction is rolled back.
        database.beginTransaction();
        try {
            database.delete(tableName, null, null);
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }
}
