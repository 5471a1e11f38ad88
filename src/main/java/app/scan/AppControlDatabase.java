/*
 * Keeps application-control data in a SQLite database: per-package policies stored under encrypted
 * package names, category policies, per-day time ranges and daily limits, and usage counters. The
 * inner helper creates the schema and upgrades it, moving older tables through backup copies and
 * the old settings row into the settings store. It also syncs the application list with the
 * installed packages. Reads go through query, which returns a cursor already on its first row or
 * null, so readers take that row at once and then close the cursor. getApplicationPolicy and
 * setApplicationPolicies end by calling notifyListeners so registered listeners learn of the
 * change.
 */
package app.scan;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.applicationcontrol.InvalidParameterException;
import com.telteno.ms.dis.DisManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

final class AppControlDatabase extends DatabaseHolder {
    /**
     * Encrypts package names before they are stored in or matched against c0 of application_list
     * and profile_application_list, and decrypts them in getApplicationNames. Lookups compare
     * encrypted strings for equality, so they depend on the same name always encrypting to the
     * same string.
     */
    final CipherSource codec = AndroidIdCipher.getInstance(MobileSecurityApplication.getInstance());
    /**
     * Listeners called by notifyListeners. A concurrent queue lets them be added or removed while
     * a notification is iterating over them.
     */
    final Collection<StateChangeListener> listeners = new ConcurrentLinkedQueue<>();

    /**
     * Each constant pairs key, the column name used in settings tables before version 9000000,
     * with columnName, the name in the current application_control_settings table. onUpgrade uses
     * key to columnName as a rename mapping, so application_control_enabled becomes c0.
     */
    @Deprecated
    enum Column {
        ROW_ID("row_id", "row_id"),
        APPLICATION_CONTROL_ENABLED("application_control_enabled", "c0"),
        TIME_LIMITS_ENABLED("c1", "c1"),
        FORCE_REFRESH_APPS("c2", "c2"),
        AD_HOC_TIME("c3", "c3"),
        MALFUNCTION_STATUS("c4", "c4");
        
        private final String columnName;
        private final String key;

        /**
         * The first argument is the old name (key) and the second the current one (columnName), so
         * ROW_ID keeps row_id in both.
         */
        private Column(String str, String str2) {
            this.key = str;
            this.columnName = str2;
        }
    }

    /**
     * Opens ApplicationControlSettings.db at schema version 17000002 and owns the create, upgrade
     * and list-sync steps. owner is the enclosing database, whose codec, wrapper and delete it
     * uses.
     */
    final class DatabaseHelper extends SQLiteOpenHelper {
        private AppControlDatabase owner;

        DatabaseHelper(Context context, String str) {
            // SQLiteOpenHelper compares this version with the stored one and calls onCreate for a
            // new file, or onUpgrade when the stored version is lower.
            super(context, str, null, 17000002);
            this.owner = AppControlDatabase.this;
        }

        @Override
        public final void onCreate(SQLiteDatabase database) {
            // The tables are built before the wrapper's onCreate runs, so they exist when it does.
            DatabaseHelper.createTables(database);
            if (this.owner.wrapper != null) {
                this.owner.wrapper.onCreate(database);
            }
        }

        /**
         * Rebuilds the schema from an older version in four steps: it renames the tables whose
         * layout changed to *_backup, recreates them, copies the data back with version-dependent
         * mappings, and then drops the backups. For example, from 15150000 daily_limits is also
         * backed up and copied back with c2 set from the old list. The settings row gets
         * TIME_LIMITS_ENABLED, all-day time limits are cleared, and the settings row moves to the
         * settings store.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase database, int i, int i2) {
            // Versions before 8000000 still have application_log, which createTables no longer
            // creates.
            if (i < 8000000) {
                database.execSQL("DROP TABLE application_log");
            }
            // The tables are renamed before createTables runs, so that CREATE TABLE IF NOT EXISTS
            // builds fresh copies with the current columns.
            database.execSQL("ALTER TABLE application_list RENAME TO application_list_backup");
            database.execSQL("ALTER TABLE application_control_settings RENAME TO application_control_settings_backup");
            String dailyLimitsBackup;
            // Only versions strictly between 15100000 and 17000000 get daily_limits backed up.
            // Otherwise dailyLimitsBackup stays null, and each later daily-limits step checks for
            // that.
            if (i > 15100000 && i < 17000000) {
                database.execSQL("ALTER TABLE daily_limits RENAME TO ".concat("daily_limits_backup"));
                dailyLimitsBackup = "daily_limits_backup";
            } else {
                dailyLimitsBackup = null;
            }
            DatabaseHelper.createTables(database);
            Cursor query;
            ContentValues contentValues;
            // Before 9000000 the list used named columns, and the map renames application_name to
            // c0 and is_access_allowed to c1. The codec is passed together with a set holding c0,
            // the column the rest of this class reads through the codec.
            if (i < 9000000) {
                Set<String> hashSet = new HashSet<>();
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("application_name", "c0");
                hashMap.put("is_access_allowed", "c1");
                hashSet.add("c0");
                DbTables.copyTableWithMapping(database, "application_list_backup", "application_list", hashMap, this.owner.codec, hashSet);
                hashMap.clear();
                // From such old versions only row_id and the enabled flag are copied into the
                // settings table; the newer columns are left to their table defaults.
                hashMap.put(Column.ROW_ID.key, Column.ROW_ID.columnName);
                hashMap.put(Column.APPLICATION_CONTROL_ENABLED.key, Column.APPLICATION_CONTROL_ENABLED.columnName);
                DbTables.copyTableWithMapping(database, "application_control_settings_backup", "application_control_settings", hashMap, null, null);
            } else {
                // From 9000000 on, both tables are copied back with no column mapping.
                DbTables.copyTableWithMapping(database, "application_list_backup", "application_list", null, null, null);
                DbTables.copyTableWithMapping(database, "application_control_settings_backup", "application_control_settings", null, null, null);
                if (i < 15200000) {
                    contentValues = new ContentValues();
                    // Versions before 15200000 had no time-limits switch. It is turned on when any
                    // old list row already has the AllowWithTimeLimits policy.
                    contentValues.put(Column.TIME_LIMITS_ENABLED.columnName, Boolean.valueOf(AppControlDatabase.hasTimeLimitRows(database, "application_list_backup")));
                    database.update("application_control_settings", contentValues, null, null);
                }
                if (i < 17000000 && dailyLimitsBackup != null) {
                    DbTables.copyTableWithMapping(database, dailyLimitsBackup, "daily_limits", null, null, null);
                    contentValues = new ContentValues();
                    // c2 is the flag that isDailyLimitEnabled reads. With no where clause every
                    // day's row is updated, so daily limits start enabled for all days exactly
                    // when the old list held a time-limited app.
                    contentValues.put("c2", Boolean.valueOf(AppControlDatabase.hasTimeLimitRows(database, "application_list_backup")));
                    database.update("daily_limits", contentValues, null, null);
                }
                // If every stored row matches the whole-day default, all time_limits rows are
                // deleted.
                if (i < 17000001 && AppControlDatabase.hasOnlyDefaultTimeLimits(database)) {
                    database.delete("time_limits", null, null);
                }
            }
            if (i < 17000002) {
                // The settings table is moved into the settings store.
                query = database.query("application_control_settings", null, null, null, null, null, null);
                SettingsStore engine = ProtectionManager.getInstance().getEngine();
                if (query != null) {
                    try {
                        // Only the first settings row is read, with each column looked up by its
                        // current name, so this relies on the copy above having filled
                        // application_control_settings.
                        query.moveToFirst();
                        boolean appControlEnabled = query.getInt(query.getColumnIndex(Column.APPLICATION_CONTROL_ENABLED.columnName)) != 0;
                        boolean timeLimitsEnabled = query.getInt(query.getColumnIndex(Column.TIME_LIMITS_ENABLED.columnName)) != 0;
                        boolean forceRefreshApps = query.getInt(query.getColumnIndex(Column.FORCE_REFRESH_APPS.columnName)) != 0;
                        int adHocTime = query.getInt(query.getColumnIndex(Column.AD_HOC_TIME.columnName));
                        boolean malfunctionStatus = query.getInt(query.getColumnIndex(Column.MALFUNCTION_STATUS.columnName)) != 0;
                        engine.setSettingFlag(Setting.APPLICATION_CONTROL_ENABLED, appControlEnabled);
                        engine.setSettingFlag(Setting.TIME_LIMITS_ENABLED, timeLimitsEnabled);
                        engine.setSettingFlag(Setting.FORCE_REFRESH_APPS, forceRefreshApps);
                        engine.setSettingValue(Setting.AD_HOC_TIME, adHocTime);
                        engine.setSettingFlag(Setting.MALFUNCTION_STATUS, malfunctionStatus);
                    } finally {
                        query.close();
                    }
                }
                // The table is emptied rather than dropped; createTables still declares it.
                database.delete("application_control_settings", null, null);
                // BLOCK_NEW_APPS is taken from the deprecated application setting, not from this
                // database.
                ProtectionManager.getInstance().getEngine().setSettingFlag(Setting.BLOCK_NEW_APPS,
                        ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.DEPRECATED_BLOCK_NEW_APPS).booleanValue());
            }
            // Backups are dropped only after every copy above has run, so the data stays in one of
            // the two tables throughout the upgrade.
            DbTables.dropTable(database, "application_list_backup");
            DbTables.dropTable(database, "application_control_settings_backup");
            if (dailyLimitsBackup != null) {
                DbTables.dropTable(database, dailyLimitsBackup);
            }
            // The wrapper's upgrade step runs last, on the final schema.
            if (this.owner.wrapper != null) {
                this.owner.wrapper.onUpgrade(database);
            }
        }

        /**
         * Every statement uses IF NOT EXISTS, so onUpgrade can call this again and only the
         * renamed tables are rebuilt. app_categories and app_usage point c0 at the ID of
         * application_list through a foreign key. The StringBuilder sizes are capacity hints only.
         */
        private static void createTables(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS application_list (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 TEXT,c1 INTEGER NOT NULL);");
            database.execSQL("CREATE TABLE IF NOT EXISTS categories (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 TEXT,c1 INTEGER NOT NULL);");
            database.execSQL("CREATE TABLE IF NOT EXISTS time_limits (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 INTEGER NOT NULL,c1 INTEGER NOT NULL,c2 INTEGER NOT NULL);");
            database.execSQL("CREATE TABLE IF NOT EXISTS daily_limits (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 INTEGER NOT NULL,c1 INTEGER NOT NULL,c2 INTEGER);");
            String format = String.format("FOREIGN KEY(%s) REFERENCES %s(%s)", new Object[]{"c0", "application_list", "ID"});
            database.execSQL(new StringBuilder(80 + String.valueOf(format).length()).append("CREATE TABLE IF NOT EXISTS app_categories (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 INTEGER NOT NULL,c1 INTEGER NOT NULL,").append(format).append(");").toString());
            format = String.format("FOREIGN KEY(%s) REFERENCES %s(%s)", new Object[]{"c0", "application_list", "ID"});
            database.execSQL(new StringBuilder(76 + String.valueOf(format).length()).append("CREATE TABLE IF NOT EXISTS app_usage (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 INTEGER NOT NULL,c1 INTEGER,c2 INTEGER,").append(format).append(");").toString());
            String valueOf = String.valueOf(Column.ROW_ID.columnName);
            String valueOf2 = String.valueOf(Column.APPLICATION_CONTROL_ENABLED.columnName);
            String valueOf3 = String.valueOf(Column.TIME_LIMITS_ENABLED.columnName);
            String valueOf4 = String.valueOf(Column.FORCE_REFRESH_APPS.columnName);
            String valueOf5 = String.valueOf(Column.AD_HOC_TIME.columnName);
            String valueOf6 = String.valueOf(Column.MALFUNCTION_STATUS.columnName);
            // The settings table is keyed by row_id. c2 to c4 default to 0, while c1 has no
            // default and may be null.
            database.execSQL(new StringBuilder((((((135 + String.valueOf("application_control_settings").length()) + valueOf.length()) + valueOf2.length()) + valueOf3.length()) + valueOf4.length()) + valueOf5.length()).append("CREATE TABLE IF NOT EXISTS ").append("application_control_settings").append(" (").append(valueOf).append(" INTEGER PRIMARY KEY,").append(valueOf2).append(" INTEGER NOT NULL,").append(valueOf3).append(" INTEGER, ").append(valueOf4).append(" INTEGER NOT NULL DEFAULT 0, ").append(valueOf5).append(" INTEGER NOT NULL DEFAULT 0, ").append(valueOf6).append(" INTEGER NOT NULL DEFAULT 0);").toString());
            database.execSQL("CREATE TABLE IF NOT EXISTS profile_application_list (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 TEXT,c1 INTEGER NOT NULL);");
        }

        // Adds missing applications to the list and, when asked, removes the ones reported as uninstalled.
        final boolean syncApplicationList(SQLiteDatabase database, boolean force, boolean removeUninstalled) {
            // Rows are counted first: if the list is empty, every package is inserted without a
            // per-package lookup.
            Cursor cursor = database.query("application_list", new String[]{"COUNT(*)"}, null, null, null, null, null);
            boolean isEmpty;
            if (cursor != null) {
                try {
                    isEmpty = !(cursor.moveToFirst() && cursor.getInt(0) > 0);
                } finally {
                    cursor.close();
                }
            } else {
                isEmpty = true;
            }
            // When the list is filled and neither flag is set, nothing needs to change, so no
            // transaction is opened.
            if (!isEmpty && !force && !removeUninstalled) {
                return true;
            }
            SettingsStore engine = ProtectionManager.getInstance().getEngine();
            // All writes share one transaction. endTransaction rolls them back unless
            // setTransactionSuccessful was reached, which an SQLException skips.
            database.beginTransaction();
            try {
                Map<String, SettingsStore.AppPolicy> policies = new HashMap<>();
                // Profile policies are used only when this sign-in setting is true. A package with
                // no profile entry then gets AllowWithTimeLimits; without sign-in, every new row
                // gets AllowAlways.
                if (ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
                    for (PackageInfo packageInfo : engine.getInstalledPackages()) {
                        SettingsStore.AppPolicy appPolicy = this.owner.getProfilePolicy(packageInfo.packageName);
                        if (appPolicy == null) {
                            appPolicy = SettingsStore.AppPolicy.AllowWithTimeLimits;
                        }
                        policies.put(packageInfo.packageName, appPolicy);
                    }
                }
                Set<String> removedPackages = new HashSet<>();
                if (removeUninstalled) {
                    // Names returned by getAllAppNames mark which packages are deleted from the
                    // list in this pass.
                    removedPackages = engine.getAllAppNames();
                }
                Set<String> packageNames = engine.getPackageNames();
                ContentValues contentValues = new ContentValues();
                for (String packageName : packageNames) {
                    // Each name is encrypted once and reused for the delete, the existence check
                    // and the insert.
                    String encryptString = this.owner.codec.encryptString(packageName);
                    if (removeUninstalled && removedPackages.contains(packageName)) {
                        // Only when exactly one row is deleted, consent is set and DIS is
                        // available is the hashed name queued as removed. A package with no row
                        // queues nothing.
                        if (this.owner.delete("application_list", "c0=?", new String[]{encryptString}) == 1
                                && engine.isEnabled(Setting.HAS_APP_CONTROL_CONSENT)) {
                            DisManager.getInstance();
                            if (DisManager.isDisAvailable()) {
                                ArrayList<String> removed = new ArrayList<>();
                                removed.add(PackageDetails.hashPackageName(packageName));
                                DisManager.enqueuePendingData(null, removed, null);
                            }
                        }
                        // A removed package is never re-inserted in the same pass.
                        continue;
                    }
                    // This check is skipped when the list started empty; since packageNames is a
                    // set, no name can be inserted twice in one pass either.
                    if (!isEmpty) {
                        Cursor existing = database.query("application_list", null, "c0=?", new String[]{encryptString}, null, null, null);
                        if (existing != null) {
                            try {
                                if (existing.moveToFirst()) {
                                    continue;
                                }
                            } finally {
                                existing.close();
                            }
                        }
                    }
                    // One ContentValues object is reused for every row, so it is cleared before
                    // each insert.
                    contentValues.clear();
                    contentValues.put("c0", encryptString);
                    if (policies.containsKey(packageName)) {
                        contentValues.put("c1", Integer.valueOf(policies.get(packageName).code));
                    } else {
                        contentValues.put("c1", Integer.valueOf(SettingsStore.AppPolicy.AllowAlways.code));
                    }
                    database.insert("application_list", null, contentValues);
                }
                database.setTransactionSuccessful();
            } catch (SQLException e) {
                // Returns false after the rollback. true is also returned when nothing was
                // inserted.
                return false;
            } finally {
                database.endTransaction();
            }
            return true;
        }
    }

    AppControlDatabase() {
    }

    @Override
    public final void onCreateHelper() {
        // Every other method reaches the database through this.helper, and setApplicationPolicies
        // casts it to DatabaseHelper.
        this.helper = new DatabaseHelper(MobileSecurityApplication.getInstance(), "ApplicationControlSettings.db");
    }

    /**
     * Returns the ID of the list row whose c0 matches the encrypted name, or -1 when there is
     * none. query has already placed the cursor on the first row.
     */
    final int getApplicationId(String str) {
        Cursor cursor = queryApplications("c0", this.codec.encryptString(str));
        if (cursor != null) {
            try {
                int i = cursor.getInt(cursor.getColumnIndex("ID"));
                return i;
            } finally {
                cursor.close();
            }
        } else {
            return -1;
        }
    }

    /**
     * Collects the categories linked to application ID i. An ID of -1 or no matching rows gives an
     * empty set, and codes with no AppCategory become Unknown. The do-while reads the current row
     * before moving because query returns the cursor already on the first row.
     */
    final Set<AppCategory> getCategories(int i) {
        Set<AppCategory> hashSet = new HashSet<>();
        if (i != -1) {
            Cursor query = query("app_categories", "c0=?", new String[]{String.valueOf(i)}, null);
            if (query != null) {
                try {
                    int columnIndex = query.getColumnIndex("c1");
                    do {
                        hashSet.add(AppCategory.fromCode(query.getInt(columnIndex)));
                    } while (query.moveToNext());
                } finally {
                    query.close();
                }
            }
        }
        return hashSet;
    }

    /**
     * True when the first daily_limits row for day i has a non-zero c2. False when the day has no
     * row.
     */
    private boolean isDailyLimitEnabled(int i) {
        boolean enabled = false;
        Cursor query = query("daily_limits", "c0=?", new String[]{String.valueOf(i)}, null);
        if (query != null) {
            try {
                if (query.getInt(query.getColumnIndex("c2")) != 0) {
                    enabled = true;
                }
            } finally {
                query.close();
            }
        }
        return enabled;
    }

    /**
     * Returns the stored policy for a package. A package with no row is stored as BasedOnCategory,
     * listeners are notified with true, and BasedOnCategory is returned.
     */
    final SettingsStore.AppPolicy getApplicationPolicy(String str) {
        String encryptString = this.codec.encryptString(str);
        SettingsStore.AppPolicy appPolicy = SettingsStore.AppPolicy.BasedOnCategory;
        Cursor cursor = queryApplications("c0", encryptString);
        if (cursor != null) {
            try {
                appPolicy = SettingsStore.AppPolicy.fromCode(cursor.getInt(cursor.getColumnIndex("c1")));
            } finally {
                cursor.close();
            }
        } else if (cursor == null) {
            setApplicationPolicy(str, appPolicy);
            notifyListeners(true);
        }
        return appPolicy;
    }

    /**
     * Reads c1 of the package's first app_usage row. Returns 0 when the package or its usage row
     * is missing.
     */
    final int getUsage(String str) {
        int id = getApplicationId(str);
        int i = 0;
        if (id != -1) {
            Cursor query = query("app_usage", "c0=?", new String[]{String.valueOf(id)}, null);
            if (query != null) {
                try {
                    i = query.getInt(query.getColumnIndex("c1"));
                } finally {
                    query.close();
                }
            }
        }
        return i;
    }

    /**
     * Sums c1 over all app_usage rows in one raw query. An SQLException leaves the result at 0;
     * any other throwable closes the cursor and is rethrown.
     */
    final int getTotalUsage() {
        int i = 0;
        Cursor cursor = null;
        try {
            String format = String.format("SELECT SUM(%s) FROM %s", new Object[]{"c1", "app_usage"});
            cursor = this.helper.getReadableDatabase().rawQuery(format, null);
            if (cursor != null && cursor.moveToFirst()) {
                i = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLException e) {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return i;
    }

    /**
     * When DaySchedule rejects the stored values, the day's default schedule is returned, so
     * callers never get null for a valid day. The daily limit falls back to a default when no row
     * exists.
     */
    public final DaySchedule buildTimeLimits(int i) {
        // Each helper reads day i separately. getTimeLimits may return null when a stored range is
        // rejected.
        ArrayList<TimeRange> timeLimits = getTimeLimits(i);
        boolean dailyLimitEnabled = isDailyLimitEnabled(i);
        int dailyLimit = getDailyLimit(i);
        // The ad hoc time comes from the settings store, where onUpgrade moved it.
        int settingValue = ProtectionManager.getInstance().getEngine().getSettingValue(Setting.AD_HOC_TIME);
        try {
            return new DaySchedule(i, timeLimits, dailyLimit, dailyLimitEnabled, settingValue);
        } catch (InvalidParameterException e) {
            try {
                // The one-argument constructor builds the day's default schedule. null is returned
                // only when day i itself is rejected.
                return new DaySchedule(i);
            } catch (InvalidParameterException invalidDay) {
                return null;
            }
        }
    }

    /**
     * Builds one TimeRange per time_limits row of day i, taking c1 as the start and c2 as the end.
     * No rows give an empty list, and a range that the TimeRange constructor rejects makes the
     * whole result null.
     */
    private ArrayList<TimeRange> getTimeLimits(int i) {
        String[] selectionArgs = {String.valueOf(i)};
        ArrayList<TimeRange> timeLimits = new ArrayList<>();
        Cursor cursor = query("time_limits", "c0=?", selectionArgs, null);
        if (cursor != null) {
            try {
                int startColumn = cursor.getColumnIndex("c1");
                int endColumn = cursor.getColumnIndex("c2");
                do {
                    int start = cursor.getInt(startColumn);
                    int end = cursor.getInt(endColumn);
                    timeLimits.add(new TimeRange(start, end));
                } while (cursor.moveToNext());
            } catch (InvalidParameterException e) {
                return null;
            } finally {
                cursor.close();
            }
        }
        return timeLimits;
    }

    /**
     * Returns c1 of the day's first daily_limits row, or 86400000 when the day has no row.
     */
    private int getDailyLimit(int i) {
        Cursor cursor = query("daily_limits", "c0=?", new String[]{String.valueOf(i)}, null);
        int dailyLimit;
        if (cursor != null) {
            try {
                dailyLimit = cursor.getInt(cursor.getColumnIndex("c1"));
            } finally {
                cursor.close();
            }
        } else {
            dailyLimit = 86400000;
        }
        return dailyLimit;
    }

    /**
     * Calls each listener in turn on the calling thread.
     */
    final void notifyListeners(boolean z) {
        for (StateChangeListener listener : this.listeners) {
            listener.onStateChanged(z);
        }
    }

    /**
     * Stores the policy code for a non-null package, updating its row if one exists and inserting
     * one otherwise. A null name does nothing, and listeners are not notified here.
     */
    final void setApplicationPolicy(String str, SettingsStore.AppPolicy appPolicy) {
        if (str != null) {
            String encryptString = this.codec.encryptString(str);
            Cursor cursor = null;
            try {
                ContentValues contentValues = new ContentValues();
                String str2 = "c0";
                contentValues.put(str2, encryptString);
                contentValues.put("c1", Integer.valueOf(appPolicy.code));
                cursor = queryApplications("c0", encryptString);
                if (cursor != null) {
                    update("application_list", "c0=?", new String[]{encryptString}, contentValues);
                } else {
                    insert("application_list", contentValues);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * True when table str has at least one row whose c1 equals the AllowWithTimeLimits code. It
     * takes a table name so that onUpgrade can check a backup table. An SQLException gives false.
     */
    static boolean hasTimeLimitRows(SQLiteDatabase database, String str) {
        boolean found = false;
        Cursor cursor = null;
        try {
            cursor = database.query(str, new String[]{"c0"}, "c1=?", new String[]{Integer.toString(SettingsStore.AppPolicy.AllowWithTimeLimits.code)}, null, null, null);
            found = cursor.moveToFirst();
            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLException e) {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return found;
    }

    // True when every stored time limit covers the whole day.
    private static boolean hasOnlyDefaultTimeLimits(SQLiteDatabase database) {
        Cursor query = database.query("time_limits", null, null, null, null, null, null);
        if (query != null) {
            try {
                // An empty table falls through to false, so onUpgrade deletes nothing. Any row
                // that does not span exactly 0 to 86400 ends the scan with false.
                if (query.moveToFirst()) {
                    int columnIndex = query.getColumnIndex("c1");
                    int columnIndex2 = query.getColumnIndex("c2");
                    do {
                        if (query.getInt(columnIndex) != 0 || query.getInt(columnIndex2) != 86400) {
                            return false;
                        }
                    } while (query.moveToNext());
                    return true;
                }
            } finally {
                query.close();
            }
        }
        return false;
    }

    /**
     * c2 of the usage row is read as epoch milliseconds for the Date. Returns null when the
     * package or its row is missing.
     */
    final Date getLastUsed(String str) {
        Date date = null;
        int id = getApplicationId(str);
        if (id != -1) {
            Cursor query = query("app_usage", "c0=?", new String[]{String.valueOf(id)}, null);
            if (query != null) {
                try {
                    date = new Date(query.getLong(query.getColumnIndex("c2")));
                } finally {
                    query.close();
                }
            }
        }
        return date;
    }

    /**
     * Decrypts c0 of every list row that matches the selection str and strArr. A null selection
     * matches all rows. An SQLException ends the scan and returns the names read so far.
     */
    final ArrayList<String> getApplicationNames(String str, String[] strArr) {
        ArrayList<String> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = this.helper.getReadableDatabase().query("application_list", new String[]{"c0"}, str, strArr, null, null, null);
            for (boolean moveToFirst = cursor.moveToFirst(); moveToFirst; moveToFirst = cursor.moveToNext()) {
                arrayList.add(this.codec.decryptString(cursor.getString(0)));
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return arrayList;
    }

    /**
     * str is spliced into the SQL as the column name, while str2 is bound as the argument.
     */
    final Cursor queryApplications(String str, String str2) {
        return query("application_list", str + "=?", new String[]{str2}, null);
    }

    /**
     * Syncs the list first so every installed package has a row. It then sets each installed
     * package to its entry in map, or to appPolicy when map has none, and notifies listeners once
     * at the end.
     */
    final void setApplicationPolicies(Map<String, SettingsStore.AppPolicy> map, SettingsStore.AppPolicy appPolicy) {
        DatabaseHelper databaseHelper = (DatabaseHelper) this.helper;
        databaseHelper.syncApplicationList(databaseHelper.getWritableDatabase(), false, false);
        SettingsStore engine = ProtectionManager.getInstance().getEngine();
        for (PackageInfo packageInfo : engine.getInstalledPackages()) {
            String str = packageInfo.packageName;
            setApplicationPolicy(str, map.containsKey(str) ? map.get(str) : appPolicy);
        }
        notifyListeners(true);
    }

    /**
     * Counts list rows that carry the policy's code. For AllowAlways the size of getTrackedApps is
     * subtracted, so 12 rows and 3 tracked apps give 9. Returns 0 on SQLException, and the long
     * count is cast to int.
     */
    final int countApplications(SettingsStore.AppPolicy appPolicy) {
        long count;
        String[] strArr = new String[1];
        String num = Integer.toString(appPolicy.code);
        strArr[0] = num;
        try {
            long queryNumEntries = DatabaseUtils.queryNumEntries(this.helper.getReadableDatabase(), "application_list", "c1=?", strArr);
            count = appPolicy == SettingsStore.AppPolicy.AllowAlways ? queryNumEntries - ProtectionManager.getInstance().getEngine().getTrackedApps().size() : queryNumEntries;
        } catch (SQLException e) {
            return 0;
        }
        return (int) count;
    }

    /**
     * Reads the package's policy from profile_application_list. null means there is no profile
     * entry, which syncApplicationList replaces with AllowWithTimeLimits.
     */
    final SettingsStore.AppPolicy getProfilePolicy(String str) {
        String encryptString = this.codec.encryptString(str);
        SettingsStore.AppPolicy appPolicy = null;
        Cursor query = query("profile_application_list", "c0=?", new String[]{encryptString}, null);
        if (query != null) {
            try {
                appPolicy = SettingsStore.AppPolicy.fromCode(query.getInt(query.getColumnIndex("c1")));
            } finally {
                query.close();
            }
        }
        return appPolicy;
    }

    /**
     * Returns the policy stored for a category, matched on its code, or BasedOnCategory when none
     * is stored.
     */
    final SettingsStore.AppPolicy getCategoryPolicy(AppCategory appCategory) {
        Cursor query = query("categories", "c0=?", new String[]{String.valueOf(appCategory.code)}, null);
        SettingsStore.AppPolicy appPolicy = SettingsStore.AppPolicy.BasedOnCategory;
        if (query != null) {
            try {
                appPolicy = SettingsStore.AppPolicy.fromCode(query.getInt(query.getColumnIndex("c1")));
            } finally {
                query.close();
            }
        }
        return appPolicy;
    }

    /**
     * Queries all columns and returns the cursor already on its first row. Returns null when the
     * result is empty or an SQLException occurs; an empty cursor is closed here, and a returned
     * cursor must be closed by the caller.
     */
    final Cursor query(String str, String str2, String[] strArr, String str3) {
        try {
            Cursor query = this.helper.getReadableDatabase().query(str, null, str2, strArr, null, null, str3);
            if (query.moveToFirst()) {
                return query;
            }
            query.close();
            return null;
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * update, insert and delete catch SQLException and then return 0, so 0 covers both "nothing
     * matched" and a failed write. insert can also pass on -1 from SQLiteDatabase.insert.
     */
    final int update(String str, String str2, String[] strArr, ContentValues contentValues) {
        int i = 0;
        try {
            i = this.helper.getWritableDatabase().update(str, contentValues, str2, strArr);
        } catch (SQLException e) {
        }
        return i;
    }

    final long insert(String str, ContentValues contentValues) {
        long j = 0;
        try {
            j = this.helper.getWritableDatabase().insert(str, null, contentValues);
        } catch (SQLException e) {
        }
        return j;
    }

    /**
     * Returns the number of deleted rows; syncApplicationList acts only when that count is exactly
     * 1.
     */
    final int delete(String str, String str2, String[] strArr) {
        int i = 0;
        Object[] objArr = new Object[3];
        objArr[0] = str;
        objArr[1] = str2;
        objArr[2] = Arrays.deepToString(strArr);
        try {
            i = this.helper.getWritableDatabase().delete(str, str2, strArr);
        } catch (SQLException e) {
        }
        return i;
    }
}
