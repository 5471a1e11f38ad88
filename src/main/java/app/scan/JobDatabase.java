/*
 * Keeps scan jobs and their findings in an SQLite database in which chosen text columns are stored
 * encrypted with the device's CipherSource. Writes encrypt those columns, and where arguments are
 * encrypted through DbTables.encryptSelectionArgs; queryRows decrypts the values again into an
 * in-memory cursor. On construction every stored encrypted value is read back and decrypted once,
 * and if any table fails, t1 to t3 are dropped and rebuilt empty. The data methods share one
 * lazily opened writable database held in a field under the instance lock. onUpgrade moves older
 * layouts, including the legacy jobs and infections tables, to the version-13 schema.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public final class JobDatabase extends SQLiteOpenHelper {
    final CipherSource identity;
    /**
     * Maps each table name to the lower-case names of its encrypted columns. "combined" is the
     * union of the t2 and t3 sets. Tables missing from the map are written without encryption.
     */
    private final HashMap<String, HashSet<String>> tableColumns;
    /**
     * Opened on first use by whichever method needs it and then reused; every path that opens or
     * reads it runs under this helper's lock.
     */
    private SQLiteDatabase database = null;

    @SuppressLint("HardwareIds")
    JobDatabase(Context context) {
        // Version 13 is the schema onCreate builds; an existing file at a lower version is passed
        // through onUpgrade when it is first opened.
        super(context, "jobs", (SQLiteDatabase.CursorFactory) null, 13);
        this.identity = AndroidIdCipher.getInstance(context);
        this.tableColumns = new HashMap<>(3);
        this.tableColumns.put("t1", new HashSet<>(2));
        this.tableColumns.get("t1").add("c3");
        this.tableColumns.get("t1").add("c9");
        this.tableColumns.put("t2", new HashSet<>(3));
        this.tableColumns.get("t2").add("c2");
        this.tableColumns.get("t2").add("c3");
        this.tableColumns.get("t2").add("c4");
        this.tableColumns.put("t3", new HashSet<>(3));
        this.tableColumns.get("t3").add("cad1");
        this.tableColumns.get("t3").add("cad2");
        this.tableColumns.get("t3").add("cad3");
        this.tableColumns.put("combined", new HashSet<>(6));
        this.tableColumns.get("combined").add("c2");
        this.tableColumns.get("combined").add("c3");
        this.tableColumns.get("combined").add("c4");
        this.tableColumns.get("combined").add("cad1");
        this.tableColumns.get("combined").add("cad2");
        this.tableColumns.get("combined").add("cad3");
        // A single value in any encrypted column that decryptString throws on, or a failing query,
        // makes recreateTables wipe all three tables, so the stored rows are discarded.
        if (!hasAllTables()) {
            recreateTables();
        }
    }

    private synchronized void recreateTables() {
        if (this.database == null) {
            this.database = getWritableDatabase();
        }
        // The drops must come first because onCreate creates t1 and t2 without IF NOT EXISTS and
        // would fail on tables that still exist.
        this.database.execSQL("DROP TABLE IF EXISTS ".concat(String.valueOf("t1")));
        this.database.execSQL("DROP TABLE IF EXISTS ".concat(String.valueOf("t2")));
        this.database.execSQL("DROP TABLE IF EXISTS ".concat(String.valueOf("t3")));
        onCreate(this.database);
    }

    private synchronized boolean hasAllTables() {
        // Short-circuits: once a table fails, the later tables are not scanned.
        return scanTable("t1") && scanTable("t2") && scanTable("t3");
    }

    /**
     * Reads back every distinct value of the table's encrypted columns; returns false if that fails.
     */
    private boolean scanTable(String table) {
        String selectPrefix = "SELECT DISTINCT ";
        // A table with no encrypted columns has nothing to verify and counts as passing.
        if (!this.tableColumns.containsKey(table)) {
            return true;
        }
        if (this.database == null) {
            this.database = getWritableDatabase();
        }
        // Most recently opened cursor, closed again when leaving
        Cursor cursor = null;
        try {
            Iterator<String> columns = this.tableColumns.get(table).iterator();
            while (columns.hasNext()) {
                String column = columns.next();
                // Counts the distinct non-null values first to choose between one full read and
                // paging; a count of 0 skips the column.
                cursor = this.database.rawQuery("SELECT  COUNT(DISTINCT( " + column + " )) as dist_count from " + table + " where " + column + " is not null", (String[]) null);
                int distinctCount;
                if (cursor != null) {
                    int count = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("dist_count")) : 0;
                    cursor.close();
                    distinctCount = count;
                } else {
                    distinctCount = 0;
                }
                if (distinctCount != 0) {
                    if (distinctCount <= 500) {
                        cursor = this.database.rawQuery("SELECT distinct (" + column + " ) from " + table + " where " + column + " is not null", (String[]) null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                // The decrypted value is discarded; only an exception from
                                // decryptString matters, and the catch below turns it into false.
                                this.identity.decryptString(cursor.getString(0));
                            }
                            cursor.close();
                        }
                    } else {
                        // Above 500 distinct values the column is read in id windows instead. For
                        // ids 1 to 1200 the loop starts at 1, 501 and 1001, and each query returns
                        // at most 500 non-null rows with _id at or above the start, in _id order.
                        cursor = this.database.rawQuery("SELECT MIN(_id) as min_id, MAX(_id) as max_id FROM ( SELECT _id from " + table + " where " + column + " IS NOT NULL )", (String[]) null);
                        int maxId = 0;
                        int minId = 0;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                minId = cursor.getInt(cursor.getColumnIndex("min_id"));
                                maxId = cursor.getInt(cursor.getColumnIndex("max_id"));
                            }
                            cursor.close();
                        }
                        StringBuilder query = new StringBuilder(selectPrefix);
                        query.append(column);
                        query.append(" from ");
                        query.append(table);
                        query.append(" where _id >= ? AND ");
                        query.append(column);
                        query.append(" IS NOT NULL ORDER BY _id LIMIT 500");
                        String pageQuery = query.toString();
                        int startId = minId;
                        while (startId <= maxId) {
                            cursor = this.database.rawQuery(pageQuery, new String[]{Integer.toString(startId)});
                            if (cursor != null) {
                                cursor.getCount();
                                while (cursor.moveToNext()) {
                                    this.identity.decryptString(cursor.getString(0));
                                }
                                cursor.close();
                            }
                            startId += 500;
                        }
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return true;
        } catch (Exception e) {
            e.getMessage();
            if (cursor != null) {
                cursor.close();
            }
            return false;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    @Override
    public final SQLiteDatabase getWritableDatabase() {
        // Retries the open while RetryTimeouts.waitNextTimeout returns true, then rethrows the
        // last SQLiteException.
        RetryTimeouts retryTimeouts = new RetryTimeouts(new int[]{250, 350});
        while (true) {
            try {
                return super.getWritableDatabase();
            } catch (SQLiteException e) {
                if (!retryTimeouts.waitNextTimeout()) {
                    throw e;
                }
            }
        }
    }

    @Override
    public final void onOpen(SQLiteDatabase sQLiteDatabase) {
        // Write-ahead logging is turned off on every open, before the base class's own onOpen
        // handling runs.
        sQLiteDatabase.disableWriteAheadLogging();
        super.onOpen(sQLiteDatabase);
    }

    final synchronized long insertRow(String table, ContentValues values) {
        if (this.database == null) {
            this.database = getWritableDatabase();
        }
        try {
            // Only columns that are both listed for the table and present in values are replaced
            // with their encrypted string form. Other values are copied unchanged, and a table
            // with no entry is inserted as given.
            HashSet<String> encryptedColumns = this.tableColumns.get(table);
            ContentValues encryptedValues = new ContentValues(values);
            if (encryptedColumns != null) {
                for (String column : encryptedColumns) {
                    if (values.containsKey(column)) {
                        encryptedValues.put(column, this.identity.encryptString(values.getAsString(column)));
                    }
                }
            }
            // Returns the new row id; both a thrown SQLiteException and insert's own failure come
            // back as -1.
            return this.database.insert(table, (String) null, encryptedValues);
        } catch (SQLiteException e) {
            e.getMessage();
            return -1;
        }
    }

    final synchronized int deleteRows(String table, String whereClause, String[] whereArgs) {
        if (this.database == null) {
            this.database = getWritableDatabase();
        }
        try {
            // The where arguments always pass through DbTables.encryptSelectionArgs together with
            // the table's encrypted column set.
            return this.database.delete(table, whereClause, DbTables.encryptSelectionArgs(this.identity, this.tableColumns.get(table), whereClause, whereArgs));
        } catch (SQLiteException e) {
            e.getMessage();
            // -1 marks a failure, which is distinct from 0 rows matched.
            return -1;
        }
    }

    public final synchronized int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (this.database == null) {
            this.database = getWritableDatabase();
        }
        String[] encryptedArgs = null;
        try {
            // Arguments are encrypted only when both a where clause and arguments are given;
            // otherwise update receives null arguments.
            if (!(whereClause == null || whereArgs == null)) {
                encryptedArgs = DbTables.encryptSelectionArgs(this.identity, this.tableColumns.get(table), whereClause, whereArgs);
            }
            // Values are encrypted the same way insertRow does it, so rows written by either
            // method read back the same way through queryRows.
            HashSet<String> encryptedColumns = this.tableColumns.get(table);
            ContentValues encryptedValues = new ContentValues(values);
            if (encryptedColumns != null) {
                for (String column : encryptedColumns) {
                    if (values.containsKey(column)) {
                        encryptedValues.put(column, this.identity.encryptString(values.getAsString(column)));
                    }
                }
            }
            return this.database.update(table, encryptedValues, whereClause, encryptedArgs);
        } catch (SQLiteException e) {
            e.getMessage();
            return -1;
        }
    }

    final synchronized void executeSql(String sql) {
        if (this.database == null) {
            this.database = getWritableDatabase();
        }
        try {
            // Every SQLiteException is swallowed, so callers get no sign that the statement
            // failed.
            this.database.execSQL(sql);
        } catch (SQLiteException e) {
        }
    }

    final synchronized long countRows(String table) {
        Cursor cursor = null;
        try {
            if (this.database == null) {
                this.database = getWritableDatabase();
            }
            // Yields -1 for a missing result row or an SQLException, so -1 never means an empty
            // table, which counts as 0.
            cursor = this.database.rawQuery("select count(*) from ".concat(String.valueOf(table)), (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                long count = cursor.getLong(0);
                cursor.close();
                return count;
            }
            if (cursor != null) {
                cursor.close();
            }
            return -1;
        } catch (SQLException e) {
            e.getMessage();
            if (cursor != null) {
                cursor.close();
            }
            return -1;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    final synchronized Cursor queryRows(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        String[] encryptedArgs;
        String sortOrder = orderBy;
        if (this.database == null) {
            this.database = getWritableDatabase();
        }
        // A null or empty order falls back to _id, which keeps rows in insertion order in these
        // AUTOINCREMENT tables.
        if (sortOrder == null || sortOrder.isEmpty()) {
            sortOrder = "_id";
        }
        // Tables without encrypted columns fall back to the combined column set
        String columnSetName = table;
        if (!this.tableColumns.containsKey(table)) {
            columnSetName = "combined";
        }
        HashSet<String> encryptedColumns = this.tableColumns.get(columnSetName);
        // Selection arguments are encrypted only when both the selection and its arguments are
        // present, using the same column set that is later used to decrypt.
        if (selection == null || selectionArgs == null) {
            encryptedArgs = null;
        } else {
            encryptedArgs = DbTables.encryptSelectionArgs(this.identity, encryptedColumns, selection, selectionArgs);
        }
        Cursor cursor;
        try {
            cursor = this.database.query(table, columns, selection, encryptedArgs, (String) null, (String) null, sortOrder);
        } catch (SQLException e) {
            e.getMessage();
            // A failing query returns null instead of a cursor, so callers must check for null.
            return null;
        }
        MatrixCursor matrixCursor;
        try {
            // The rows are copied into a MatrixCursor so the database cursor can be closed here;
            // the caller receives a cursor of decrypted values that is detached from the database.
            matrixCursor = new MatrixCursor(cursor.getColumnNames());
            int columnCount = cursor.getColumnCount();
            Object[] row = new Object[columnCount];
            while (cursor.moveToNext()) {
                for (int i = 0; i < columnCount; i++) {
                    // A column whose lower-cased name is in the encrypted set is decrypted as a
                    // string; every other column is read with getLong and stored as a Long.
                    row[i] = encryptedColumns.contains(cursor.getColumnName(i).toLowerCase(Locale.getDefault())) ? this.identity.decryptString(cursor.getString(i)) : Long.valueOf(cursor.getLong(i));
                }
                // The row array is reused for every row; addRow copies its values.
                matrixCursor.addRow(row);
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return matrixCursor;
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
        // Upgrades from version 10 or lower create t1 and t2 in their current form and copy the
        // legacy jobs and infections rows across under the new column names, encrypting each
        // table's listed columns. The legacy tables are then dropped.
        if (oldVersion <= 10 && newVersion >= 11) {
            sQLiteDatabase.execSQL(new StringBuilder("create table t1(_id INTEGER PRIMARY KEY AUTOINCREMENT, c1 INTEGER NOT NULL, c2 INTEGER NOT NULL, c3 TEXT, c5 INTEGER, c6 INTEGER, c7 INTEGER, c8 INTEGER, c9 TEXT, c4 INTEGER").append(", c10 INTEGER DEFAULT 0, c11 INTEGER,c12 INTEGER ").append(");").toString());
            sQLiteDatabase.execSQL(new StringBuilder("create table t2(_id INTEGER PRIMARY KEY AUTOINCREMENT, c1 INTEGER NOT NULL, c2 TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, c4 TEXT NOT NULL, c5 INTEGER NOT NULL, c3 TEXT").append(", c6 INTEGER DEFAULT 0,c7 INTEGER DEFAULT 0,c8 INTEGER DEFAULT 0").append(");").toString());
            HashMap<String, String> jobColumns = new HashMap<>();
            // Maps each legacy column name to the new column that receives its values.
            jobColumns.put("_id", "_id");
            jobColumns.put("jobtype", "c1");
            jobColumns.put("status", "c2");
            jobColumns.put("path", "c3");
            jobColumns.put("stop_on_error", "c4");
            jobColumns.put("latesterror", "c5");
            jobColumns.put("currentscancount", "c6");
            jobColumns.put("infectioncount", "c7");
            jobColumns.put("totalnumberoffiles", "c8");
            jobColumns.put("packagename", "c9");
            DbTables.copyTableWithMapping(sQLiteDatabase, "jobs", "t1", jobColumns, this.identity, this.tableColumns.get("t1"));
            HashMap<String, String> infectionColumns = new HashMap<>();
            infectionColumns.put("_id", "_id");
            infectionColumns.put("jobid", "c1");
            infectionColumns.put("filePath", "c2");
            infectionColumns.put("infectionname", "c4");
            infectionColumns.put("infectionType", "c5");
            infectionColumns.put("packagename", "c3");
            infectionColumns.put("is_deleted", "c6");
            infectionColumns.put("is_filtered", "c7");
            infectionColumns.put("is_installed_pkg", "c8");
            DbTables.copyTableWithMapping(sQLiteDatabase, "infections", "t2", infectionColumns, this.identity, this.tableColumns.get("t2"));
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS ".concat(String.valueOf("jobs")));
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS ".concat(String.valueOf("infections")));
        } else if (oldVersion == 11 && newVersion >= 12) {
            sQLiteDatabase.execSQL("ALTER TABLE t1 ADD COLUMN c10 INTEGER DEFAULT 0;");
            sQLiteDatabase.execSQL("ALTER TABLE t1 ADD COLUMN c11 INTEGER");
            sQLiteDatabase.execSQL("ALTER TABLE t1 ADD COLUMN c12 INTEGER");
            sQLiteDatabase.execSQL(new StringBuilder("create table if not exists t3 ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cad1 TEXT ").append(",cad2 TEXT ").append(",cad3 TEXT ").append(",cad4 INTEGER DEFAULT 0 ").append(",cad5 INTEGER DEFAULT 0 ").append(",cad6 INTEGER DEFAULT 0 ").append(",cad7 INTEGER DEFAULT 0 ").append(",cad8 INTEGER NOT NULL ").append(",cad9 INTEGER DEFAULT 0 ").append(",cad10 INTEGER ").append(",cad11 INTEGER ").append(",cad12 INTEGER DEFAULT 0").append(");").toString());
        }
        // Every start below 13 ends with t3 present: 12 to 13 runs only this statement, and 10 to
        // 13 runs the migration above and then this statement.
        if (oldVersion < 13) {
            sQLiteDatabase.execSQL(new StringBuilder("create table if not exists t3 ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cad1 TEXT ").append(",cad2 TEXT ").append(",cad3 TEXT ").append(",cad4 INTEGER DEFAULT 0 ").append(",cad5 INTEGER DEFAULT 0 ").append(",cad6 INTEGER DEFAULT 0 ").append(",cad7 INTEGER DEFAULT 0 ").append(",cad8 INTEGER NOT NULL ").append(",cad9 INTEGER DEFAULT 0 ").append(",cad10 INTEGER ").append(",cad11 INTEGER ").append(",cad12 INTEGER DEFAULT 0").append(");").toString());
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL(new StringBuilder("create table t1(_id INTEGER PRIMARY KEY AUTOINCREMENT, c1 INTEGER NOT NULL, c2 INTEGER NOT NULL, c3 TEXT, c5 INTEGER, c6 INTEGER, c7 INTEGER, c8 INTEGER, c9 TEXT, c4 INTEGER").append(", c10 INTEGER DEFAULT 0, c11 INTEGER,c12 INTEGER ").append(");").toString());
        // c2 is UNIQUE ON CONFLICT REPLACE, so inserting a row whose stored c2 matches an existing
        // one replaces the old row instead of failing.
        sQLiteDatabase.execSQL(new StringBuilder("create table t2(_id INTEGER PRIMARY KEY AUTOINCREMENT, c1 INTEGER NOT NULL, c2 TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, c4 TEXT NOT NULL, c5 INTEGER NOT NULL, c3 TEXT").append(", c6 INTEGER DEFAULT 0,c7 INTEGER DEFAULT 0,c8 INTEGER DEFAULT 0").append(");").toString());
        sQLiteDatabase.execSQL(new StringBuilder("create table if not exists t3 ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cad1 TEXT ").append(",cad2 TEXT ").append(",cad3 TEXT ").append(",cad4 INTEGER DEFAULT 0 ").append(",cad5 INTEGER DEFAULT 0 ").append(",cad6 INTEGER DEFAULT 0 ").append(",cad7 INTEGER DEFAULT 0 ").append(",cad8 INTEGER NOT NULL ").append(",cad9 INTEGER DEFAULT 0 ").append(",cad10 INTEGER ").append(",cad11 INTEGER ").append(",cad12 INTEGER DEFAULT 0").append(");").toString());
    }
}
