/*
 * Caches scan results per hash in SQLite, with the path and detail text encrypted through a
 * CipherSource, and keeps a second table of per-hash counters that have their own expiry.
 * getInstance creates the single instance and calls open, which gets a writable database and drops
 * and recreates the results table when any stored path or detail fails to decrypt. storeEntry
 * trims the results table once it reaches maxEntries, removing expired rows first and then the
 * earliest-expiring ones. loadEntry and getCount return only unexpired rows and delete an expired
 * row when they find one. The query methods use the database field, which stays null until open
 * runs.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;

public final class ResultCache extends SQLiteOpenHelper
{
    /**
     * Name of the table that onUpgrade copies from, then drops, when upgrading from version 3 or
     * lower.
     */
    private static final String  ORSP_DATABASE_NOTIFICATION = "ORSP_RESULT";
    /**
     * Database file name given to SQLiteOpenHelper.
     */
    private static final String  ORSP_RESULT = "ORSP_CACHE";
    private static final String  TABLE_RESULTS = "t1";
    private static final String  COLUMN_INDEX = "c1";
    private static final String  COLUMN_SHA = "c2";
    private static final String  COLUMN_EXPIRES = "c3";
    private static final String  COLUMN_SCORE = "c4";
    private static final String  COLUMN_PATH = "c5";
    private static final String  COLUMN_SOURCE = "c6";
    private static final String  COLUMN_DETAIL = "c7";
    /**
     * The row count is appended straight after LIMIT, so a count of 50 gives "c3 ASC LIMIT 50" and
     * selects the 50 earliest-expiring rows.
     */
    private static final String  ORDER_BY = "c3 ASC LIMIT ";
    private static final String  TABLE_COUNTERS = "t2";
    private static final String  COUNTER_SHA = "c2";
    private static final String  COUNTER_EXPIRES = "c3";
    private static final String  COUNTER_SCORE = "c4";
    /**
     * incrementCount multiplies this by 60, so a new counter expires 300000 * 60 = 18,000,000 ms
     * after it is created, which fits in an int.
     */
    private static final int     COUNTER_TTL = 300000;
    /**
     * Once the counters table holds this many rows, incrementCount prunes it before adding
     * another.
     */
    private static final int     COUNTER_LIMIT = 500;
    /**
     * When a database created with an older version is opened, onUpgrade runs the steps for old
     * versions 3 and below, 4, and 5.
     */
    private static final int     TABLE_VERSION = 6;

    /**
     * Static, and reset to 10000 on every getInstance call; storeEntry trims against it.
     */
    private static int            maxEntries;
    private SQLiteDatabase        database;
    private CipherSource          codec;
    private static volatile ResultCache instance;

    @SuppressLint("HardwareIds")
    private ResultCache(Context c)
    {
        // A null cursor factory selects the default cursors.
        super(c, ORSP_RESULT, null, TABLE_VERSION);
        // The same codec encrypts path and detail in storeEntry and the upgrade copy, and decrypts
        // them in loadEntry and validateTable.
        codec = AndroidIdCipher.getInstance(c);
    }

    /**
     * Deletes up to count rows in two passes. The first pass deletes only rows with a score above
     * 101, chosen from among the count earliest-expiring rows. The second pass makes up the
     * shortfall from the earliest-expiring rows of any score. For example, with count 1000, if 300
     * of the earliest 1000 rows have a score above 101, those 300 go first and then the next 700
     * earliest rows go.
     */
    private void evictOldest(int count)
    {
        int beforeRowsInTable;

        try
        {
            beforeRowsInTable = rowCount();
            String cmd = "DELETE from " + TABLE_RESULTS + " WHERE " + COLUMN_SCORE + " > 101 AND "
                + COLUMN_INDEX + " IN (SELECT " + COLUMN_INDEX + " from " +
                         TABLE_RESULTS + " ORDER BY " + ORDER_BY + count + " )";
            database.execSQL(cmd);
            // The number deleted is taken from the change in row count, because execSQL returns
            // nothing.
            int deletedRows =  beforeRowsInTable - rowCount();
            count -= deletedRows;
            if (count > 0)
            {
                cmd = "DELETE from " + TABLE_RESULTS + " WHERE " + COLUMN_INDEX + " IN (SELECT " +
                      COLUMN_INDEX + " from " + TABLE_RESULTS + " ORDER BY " + ORDER_BY + count +
                      " )";
                database.execSQL(cmd);
            }
        }
        catch (SQLException e)
        {
            e.getMessage();
        }
        rowCount();
    }

    /**
     * Reads every distinct path/detail pair and tries to decrypt both values. Any exception,
     * whether from decryption or from the query (for example a missing table or column), returns
     * false, and open then rebuilds the table.
     */
    private boolean validateTable()
    {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE_RESULTS);
        try
        {
            String[] cols = {COLUMN_PATH, COLUMN_DETAIL};
            final Cursor cursor = database.query(
                    true,
                    TABLE_RESULTS,      // table
                    cols,               // columns to return
                    null,               // columns for the WHERE clause
                    null,               // values for the WHERE clause
                    null,               // don't group the rows
                    null,               // don't filter by row groups
                    null,               // sort order
                    null                // limit
            );
            if (null != cursor)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        codec.decryptString(cursor.getString(cursor.getColumnIndex(COLUMN_PATH)));
                        codec.decryptString(cursor.getString(cursor.getColumnIndex(COLUMN_DETAIL)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        catch (Exception e)
        {
            e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Expiry values are epoch milliseconds, so this removes every row whose expiry is already
     * past; SQL errors are ignored.
     */
    private void deleteExpired()
    {
        try
        {
            String cmd = "DELETE from " + TABLE_RESULTS + " WHERE " + COLUMN_EXPIRES + " < " +
                         System.currentTimeMillis();
            database.execSQL(cmd);
        }
        catch (SQLException e)
        {
            e.getMessage();
        }
        rowCount();
    }

    /**
     * Returns 0 when the count query fails, so callers treat an unreadable table as empty.
     */
    private int rowCount()
    {
        try
        {
            return (int) DatabaseUtils.queryNumEntries(this.database, TABLE_RESULTS);
        }
        catch (SQLiteException e)
        {
            return 0;
        }
    }

    /**
     * The steps add up: old version 2 or 3 runs the first and third blocks, 4 runs the second and
     * third, and 5 runs only the third. Versions 3 and below skip the ALTER because onCreate
     * already creates the detail column.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion <= 3)
        {
            onCreate(db);
            // Maps each old column name to its new one for the copy; no old column is mapped to
            // the detail column.
            AbstractMap<String,String> map = new HashMap<>();
            map.put("_id", COLUMN_INDEX );
            map.put("sha", COLUMN_SHA );
            map.put("expires", COLUMN_EXPIRES );
            map.put("fso_r", COLUMN_SCORE );
            map.put("infname", COLUMN_PATH );
            map.put("source", COLUMN_SOURCE);
            HashSet<String> encrypt = new HashSet<>();
            encrypt.add(COLUMN_PATH );
            DbTables.copyTableWithMapping(db,
                                ORSP_DATABASE_NOTIFICATION,
                                TABLE_RESULTS,
                                map,
                                codec,
                                encrypt);
            db.execSQL("DROP TABLE IF EXISTS " + ORSP_DATABASE_NOTIFICATION);
        }
        if (oldVersion == 4)
        {
            db.execSQL("ALTER TABLE " + TABLE_RESULTS + " ADD COLUMN " + COLUMN_DETAIL + " TEXT");
        }
        if (oldVersion <= 5)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_COUNTERS + " (" + COLUMN_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COUNTER_SHA + " TEXT not null unique ON CONFLICT REPLACE," + COUNTER_EXPIRES + " INTEGER not null," + COUNTER_SCORE + " INTEGER not null " + ")");
        }
    }

    /**
     * Returns 0 when there is no row for sha and when its row has expired, deleting the expired
     * row in that case.
     */
    public int getCount(final String sha)
    {
        String WHERE_IS = COUNTER_SHA + "= ?";
        int val = 0;
        Cursor c = database.query(
                TABLE_COUNTERS,               // table
                new String[]{COUNTER_SCORE,COUNTER_EXPIRES},    // columns
                WHERE_IS,                     // where columns
                new String[]{sha},            // where column values
                null,                         // group by
                null,                         // having
                null,                         // order by
                null                          // limit
        );

        if (null != c)
        {
            if (c.moveToFirst())
            {
                long expires = c.getLong(c.getColumnIndex(COUNTER_EXPIRES));
                if (expires > System.currentTimeMillis())
                {
                    val = c.getInt(c.getColumnIndex(COUNTER_SCORE));
                }
                else
                {
                    String[] WHERE_ARGS = new String[1];
                    WHERE_ARGS[0] = sha;
                    database.delete(TABLE_COUNTERS, COUNTER_SHA + " = ?", WHERE_ARGS);
                }
            }
            c.close();
        }
        return val;
    }

    /**
     * Synchronized and idempotent: only the first call opens the database, and later calls do
     * nothing.
     */
    public synchronized void open()
    {
        if(database == null)
        {
            database = getWritableDatabase();
            if (!validateTable())
            {
                // Only the results table is rebuilt, so cached results are lost while the counters
                // table is kept. The schema matches onCreate.
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_RESULTS);
                database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RESULTS + "(" +
                        COLUMN_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_SHA + " TEXT not null unique ON CONFLICT REPLACE," +
                        COLUMN_EXPIRES + " INTEGER not null," +
                        COLUMN_SCORE + " INTEGER not null," +
                        COLUMN_PATH + " TEXT," +
                        COLUMN_SOURCE + " INTEGER, " +
                        COLUMN_DETAIL + " TEXT)");
            }
        }
    }

    public void incrementCount(final String sha)
    {
        // A null or empty sha is ignored.
        if (TextUtils.isEmpty(sha))
        {
            return;
        }

        long c = DatabaseUtils.queryNumEntries(database, TABLE_COUNTERS);
        // At 500 or more rows, expired counters are deleted first. If 500 or more still remain,
        // the 50 earliest-expiring counters are also deleted.
        if ( c >= COUNTER_LIMIT )
        {
            c = DatabaseUtils.queryNumEntries(database, TABLE_COUNTERS);
            database.delete(
                    TABLE_COUNTERS,
                    COUNTER_EXPIRES + " < ? ",      // where columns
                    new String[]{String.valueOf(System.currentTimeMillis())}
            );
            c = DatabaseUtils.queryNumEntries(database, TABLE_COUNTERS);
            if ( c >= COUNTER_LIMIT )
            {
                try
                {
                    String cmd = "DELETE from " + TABLE_COUNTERS + " WHERE " + COLUMN_INDEX + " IN (SELECT " +
                            COLUMN_INDEX + " from " + TABLE_COUNTERS + " ORDER BY " + COUNTER_EXPIRES + " ASC LIMIT " + 50 +
                            " )";
                    database.execSQL(cmd);
                }
                catch (SQLException e)
                {
                    e.getMessage();
                }
            }
        }

        // getCount deletes an expired row, so an expired counter starts again from 0 and is
        // inserted with a new expiry.
        int val = getCount(sha);
        String whereColumns = COUNTER_SHA + " = ? ";
        String[] whereColumnValues = {sha};
        ContentValues values = new ContentValues();
        values.put(COUNTER_SCORE, val + 1);

        // Only a new counter gets an expiry; an update changes only the score, so the window runs
        // from the first increment. Three calls inside the window leave the score at 3.
        if (val == 0)
        {
            values.put(COUNTER_SHA, sha);
            values.put(COUNTER_EXPIRES, System.currentTimeMillis() + COUNTER_TTL * 60);
            database.insert(TABLE_COUNTERS, null, values);
        }
        else
        {
            database.update(TABLE_COUNTERS, values, whereColumns, whereColumnValues);
        }
    }

    /**
     * Returns null when there is no row for sha, when the row has expired (the row is then
     * deleted), or when any exception is thrown, because exceptions are swallowed.
     */
    public ScanResult loadEntry(String sha)
    {
        Cursor c = null;
        ScanResult sr=null;
        try
        {
            c = database.query(
                    TABLE_RESULTS,                         // table
                    new String[]{COLUMN_SHA, COLUMN_EXPIRES, COLUMN_SCORE, COLUMN_PATH,
                                 COLUMN_SOURCE, COLUMN_DETAIL},                    // columns
                    COLUMN_SHA + "= ?",                    // where columns
                    new String[]{sha},                     // where column values
                    null,                                  // group by
                    null,                                  // having
                    null,                                  // order by
                    null                                   // limit
            );
            if (null != c)
            {
                c.moveToFirst();
                // Checks that a row exists before reading it, since the result of moveToFirst is
                // not checked.
                if (c.getCount() > 0)
                {
                    long expires = c.getLong(c.getColumnIndex(COLUMN_EXPIRES));
                    if (expires > System.currentTimeMillis())
                    {
                        int score = c.getInt(c.getColumnIndex(COLUMN_SCORE));
                        String infname = codec.decryptString(c.getString(c.getColumnIndex(COLUMN_PATH)));
                        int source = c.getInt(c.getColumnIndex(COLUMN_SOURCE));
                        String detail = codec.decryptString(c.getString(c.getColumnIndex(COLUMN_DETAIL)));
                        sr = new ScanResult(sha, expires, score, infname, source, detail);
                    }
                    else
                        database.delete(TABLE_RESULTS, COLUMN_SHA + " = ?", new String[]{sha});
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return sr;
    }

    /**
     * Trimming runs only for a hash that is not cached yet. loadEntry also deletes an expired row
     * for this hash before the count is taken.
     */
    public void storeEntry(final ScanResult sr)
    {
        if (loadEntry(sr.hash)==null)
        {
            if(rowCount()>=maxEntries)
            {
                deleteExpired();
                final int rowsInTable = rowCount();
                // Example: maxEntries 10000, with 10000 rows still present after deleteExpired,
                // gives deleteCount 1000 + 0 = 1000. If deleteExpired brings the count below
                // 10000, nothing is evicted.
                int deleteCount = maxEntries / 10;   // default: remove 10% of maxentries
                if (rowsInTable >= maxEntries)
                {
                    deleteCount += (rowsInTable - maxEntries);
                    evictOldest(deleteCount);
                    rowCount();
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_SHA, sr.hash);
        // The timestamp is stored as the expiry, and loadEntry compares it with the current time.
        values.put(COLUMN_EXPIRES, sr.timestamp);
        values.put(COLUMN_SCORE, sr.score);
        values.put(COLUMN_PATH, codec.encryptString(sr.path));
        values.put(COLUMN_SOURCE, sr.type);
        values.put(COLUMN_DETAIL, codec.encryptString(sr.detail));
        // The sha column is unique ON CONFLICT REPLACE, so inserting an existing hash replaces its
        // row and no separate update is needed.
        database.insert(TABLE_RESULTS, null, values);
    }

    /**
     * Synchronized, so at most one instance is built and opened.
     */
    public static synchronized ResultCache getInstance(Context context)
    {
        maxEntries = 10000;
        if (instance == null)
        {
            instance = new ResultCache(context);
            instance.open();
        }
        return instance;
    }

    /**
     * Also called by onUpgrade for versions 3 and below; IF NOT EXISTS makes calling it more than
     * once harmless.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RESULTS + "(" +
                COLUMN_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_SHA + " TEXT not null unique ON CONFLICT REPLACE," +
                COLUMN_EXPIRES + " INTEGER not null," +
                COLUMN_SCORE + " INTEGER not null," +
                COLUMN_PATH + " TEXT," +
                COLUMN_SOURCE + " INTEGER, " +
                COLUMN_DETAIL + " TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_COUNTERS + " (" + COLUMN_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COUNTER_SHA + " TEXT not null unique ON CONFLICT REPLACE," + COUNTER_EXPIRES + " INTEGER not null," + COUNTER_SCORE + " INTEGER not null " + ")");
    }
}
