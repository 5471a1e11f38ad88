/*
 * Opens the ORSP_URL_CACHE database at version 1 and runs lookups and evictions on its single
 * table.
 */
package app.scan;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite cache of URL reputation actions, table t1: c1 the normalized URL key (one row per key),
 * c2 the action, c3 the expiry in wall-clock ms (0 never expires).
 */
public final class CacheDatabase extends SQLiteOpenHelper {
    /** The most rows LorspClient keeps before it evicts. */
    public static final int maxEntries = 1000;

    CacheDatabase(Context context) {
        super(context, "ORSP_URL_CACHE", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ON CONFLICT REPLACE on c1 makes an insert of an existing key replace its row, which
        // keeps one row per key.
        db.execSQL("CREATE TABLE IF NOT EXISTS t1 (c1 TEXT not null unique ON CONFLICT REPLACE, c2 INTEGER not null, c3 INTEGER not null)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The row of the key, expired or not, or null. */
    public CacheEntry findEntry(String key) {
        try (Cursor cursor = getReadableDatabase().query("t1", new String[]{"c2", "c3"}, "c1 = ?", new String[]{key}, null, null, null)) {
            // Expiry is not checked here; the caller compares expiry with the clock.
            return cursor.moveToFirst() ? new CacheEntry(key, cursor.getInt(0), cursor.getLong(1)) : null;
        }
    }

    /**
     * Deletes count rows, those expiring soonest first. Without all, rows that never expire are
     * kept; with all, they go too, after every expiring row.
     */
    public void evict(int count, boolean all) {
        // c3 = 0 sorts false first, so expiring rows come before never-expiring ones. Example:
        // with expiries 5, 10 and 0, evict(2, true) deletes 5 and 10, and evict(3, true) deletes
        // all three.
        getWritableDatabase().delete("t1", "rowid IN (SELECT rowid FROM t1" + (all ? "" : " WHERE c3 > 0")
                + " ORDER BY c3 = 0, c3 LIMIT ?)", new String[]{String.valueOf(count)});
    }
}
