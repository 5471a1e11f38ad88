/*
 * Keeps parental-control settings in a singleton SQLite database with a one-row settings table and
 * a one-row category_settings table that has one integer column per category. The nested helper
 * creates the tables on first open. When the stored version is lower, it renames, rebuilds and
 * copies old tables according to which version thresholds the old version falls below, then
 * mirrors the resulting enabled flag and category statuses into secure storage. While an upgrade
 * runs, upgradeDatabase points at the database being upgraded, so queryTable and the public
 * readers can run inside the helper callback. When the stored version is higher, both tables are
 * dropped and recreated.
 */
package app.scan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public final class ParentalControlDatabase extends DatabaseHolder {
    /**
     * Passed to SQLiteOpenHelper as the schema version, and each VERSION_* constant below is
     * compared with the stored oldVersion in onUpgrade to pick migration steps.
     */
    private static final int DATABASE_VERSION = 99999999;
    private static final int MIN_VERSION_FOR_CATEGORIES_MIGRATION = 9000000;
    private static final int VERSION_CONTENT_TRACKING_RENEWAL = 16200000;
    private static final int VERSION_RC4_TO_AES = 8000001;
    private static final int VERSION_SAFE_SEARCH_POLICY_UPGRADED = 16500000;
    private static final int VERSION_TIME_LIMIT_REMOVAL = 9320000;
    private static final int VERSION_TIME_LIMIT_RESET = 9300000;
    /**
     * Both arrays are indexed by AgeGroup ordinal and hold the values of the row-selector column
     * in the old category table. For example, TEENAGER (ordinal 1) selects "teenager" for versions
     * below MIN_VERSION_FOR_CATEGORIES_MIGRATION and "v1" for later ones.
     */
    private static final String[] ageGroupColumnNames = {"v0", "v1", "v2"};
    private static final String[] ageGroupColumnNamesOld = {"adult", "teenager", "child"};
    /**
     * Fixes the column set and column order of category_settings and the keys returned by
     * getCategoryStatuses. A change here only shapes newly created tables, because the CREATE
     * statement uses IF NOT EXISTS.
     */
    private static final OrspCommon.OrspCategory[] categories = {OrspCommon.OrspCategory.ADULT, OrspCommon.OrspCategory.DRUGS, OrspCommon.OrspCategory.ALCOHOL_AND_TOBACCO, OrspCommon.OrspCategory.ABORTION, OrspCommon.OrspCategory.CULTS, OrspCommon.OrspCategory.DISTURBING, OrspCommon.OrspCategory.OCCULTS, OrspCommon.OrspCategory.SELFHARM, OrspCommon.OrspCategory.GAMBLING, OrspCommon.OrspCategory.HACKING, OrspCommon.OrspCategory.ILLEGAL, OrspCommon.OrspCategory.WAREZ, OrspCommon.OrspCategory.VIOLENCE, OrspCommon.OrspCategory.HATE, OrspCommon.OrspCategory.DATING, OrspCommon.OrspCategory.SHOPPING, OrspCommon.OrspCategory.AUCTIONS, OrspCommon.OrspCategory.WEAPONS, OrspCommon.OrspCategory.MILITARY, OrspCommon.OrspCategory.NEWS, OrspCommon.OrspCategory.BLOGS, OrspCommon.OrspCategory.CHAT, OrspCommon.OrspCategory.FORUM, OrspCommon.OrspCategory.SOCIAL_NETWORKING, OrspCommon.OrspCategory.UNKNOWN};
    /**
     * Both statics are cleared by reset, so the next getInstance builds a new object.
     */
    private static boolean initialized = false;
    private static ParentalControlDatabase instance = null;
    /**
     * Non-null only between the start of onUpgrade and its finally block. While set, queryTable
     * reads from it instead of asking the helper, which is still opening the database at that
     * point.
     */
    private SQLiteDatabase upgradeDatabase;

    /**
     * Ordinals must match the integers stored in the old age_group column, since onUpgrade maps
     * them through values()[n] and extractCategories indexes the column-name arrays by ordinal, so
     * the order must not change.
     */
    enum AgeGroup {
        ADULT,
        TEENAGER,
        CHILD
    }

    /**
     * Each constant pairs a key, the name a column had in older settings tables, with its current
     * column name, for example PARENTAL_CONTROL_ENABLED pairs "parental_control_enabled" with
     * "c1".
     */
    enum Column {
        RESET_VALUES("reset", "reset"),
        CATEGORY_DEFAULTS("cat_defaults", "cat_defaults"),
        CATEGORY("category", "category"),
        ROW_ID("row_id", "c0"),
        PARENTAL_CONTROL_ENABLED("parental_control_enabled", "c1"),
        AGE_GROUP("age_group", "c2"),
        CATEGORY_CONTROL_ENABLED("c5", "c5");
        
        private final String columnName;
        private final String key;

        private Column(String key, String columnName) {
            this.key = key;
            this.columnName = columnName;
        }

        /**
         * Linear search over all constants that maps a current column name back to its older key,
         * for example "c2" to "age_group". An unknown name gives null.
         */
        public static String keyForColumn(String columnName) {
            for (Column column : values()) {
                if (column.columnName.equals(columnName)) {
                    return column.key;
                }
            }
            return null;
        }
    }

    /**
     * Lazily creates the singleton. The application instance is fetched once before the first
     * construction after each reset.
     */
    public static synchronized ParentalControlDatabase getInstance() {
        ParentalControlDatabase parentalControlDatabase;
        synchronized (ParentalControlDatabase.class) {
            if (instance == null) {
                if (!initialized) {
                    MobileSecurityApplication.getInstance();
                    initialized = true;
                }
                instance = new ParentalControlDatabase();
            }
            parentalControlDatabase = instance;
        }
        return parentalControlDatabase;
    }

    private ParentalControlDatabase() {
    }

    @Override
    public final void onCreateHelper() {
        this.helper = new DatabaseHelper(MobileSecurityApplication.getInstance(), "ParentalControlSettings.db");
    }

    /**
     * Closes and drops the helper and clears the wrapper cache before dropping the singleton, so
     * the next getInstance starts from scratch.
     */
    public final synchronized void reset() {
        if (this.helper != null) {
            this.helper.close();
            this.helper = null;
        }
        clearWrapperCache();
        instance = null;
        initialized = false;
    }

    /**
     * Reads the first settings row and returns true only when the column exists and holds a
     * nonzero value. A missing table row, a missing column or 0 all give false.
     */
    public final synchronized boolean isParentalControlEnabled() {
        Cursor cursor;
        boolean parentalControlEnabled = false;
        cursor = queryTable("settings");
        if (cursor != null) {
            int parentalControlEnabledIndex = cursor.getColumnIndex(Column.PARENTAL_CONTROL_ENABLED.columnName);
            if (!(parentalControlEnabledIndex == -1 || cursor.getInt(parentalControlEnabledIndex) == 0)) {
                parentalControlEnabled = true;
            }
            cursor.close();
        }
        return parentalControlEnabled;
    }

    /**
     * Builds one entry per category code, true only when the stored integer is exactly 1, so a
     * stored 2 reads as false. When the table has no row, the result is an empty map.
     */
    public final synchronized Hashtable<String, Boolean> getCategoryStatuses() {
        Hashtable<String, Boolean> categoryStatuses;
        categoryStatuses = new Hashtable<>();
        Cursor cursor = queryTable("category_settings");
        if (cursor != null) {
            OrspCommon.OrspCategory[] categories2 = categories;
            for (OrspCommon.OrspCategory category : categories2) {
                String pcCategoryCode = category.code;
                categoryStatuses.put(pcCategoryCode, Boolean.valueOf(cursor.getInt(cursor.getColumnIndex(pcCategoryCode)) == 1));
            }
            cursor.close();
        }
        return categoryStatuses;
    }

    /**
     * Reads all columns of the table and returns the cursor already on its first row, which the
     * caller must close. An empty table gives null after its cursor is closed, and a query that
     * throws SQLException gives null because no cursor was assigned.
     */
    final Cursor queryTable(String tableName) {
        Cursor cursor = null;
        try {
            if (this.upgradeDatabase != null) {
                cursor = this.upgradeDatabase.query(tableName, null, null, null, null, null, null);
            } else {
                cursor = this.helper.getReadableDatabase().query(tableName, null, null, null, null, null, null);
            }
            if (cursor.moveToFirst()) {
                return cursor;
            }
            cursor.close();
            return null;
        } catch (SQLException e) {
            return cursor;
        }
    }

    /**
     * Holds the outer instance as owner so the callbacks can reach its wrapper, upgradeDatabase
     * and queryTable.
     */
    final class DatabaseHelper extends SQLiteOpenHelper {
        private ParentalControlDatabase owner;

        public DatabaseHelper(Context context, String databaseFileName) {
            super(context, databaseFileName, null, ParentalControlDatabase.DATABASE_VERSION);
            this.owner = ParentalControlDatabase.this;
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public final void onCreate(SQLiteDatabase db) {
            ParentalControlDatabase.createSettingsTable(db);
            ParentalControlDatabase.createCategoryTable(db, true);
            db.execSQL("CREATE TABLE IF NOT EXISTS digi_parenting_category_settings (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 TEXT,c1 INTEGER NOT NULL);");
            if (this.owner.wrapper != null) {
                this.owner.wrapper.onCreate(db);
            }
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            boolean parentalControlEnabled;
            AgeGroup ageGroup;
            // Only an increase runs the migration. A decrease is handled by the last branch.
            if (oldVersion < newVersion) {
                // Set before any step that reads through owner methods, so that queryTable and
                // getCategoryStatuses see the tables being migrated. The finally block clears it
                // again.
                this.owner.upgradeDatabase = db;
                try {
                    // The settings table is rebuilt first. The returned values are the old row as
                    // strings, still under the old column names.
                    ContentValues oldSettings = ParentalControlDatabase.migrateSettingsTable(db, oldVersion);
                    // The old row may use either the current or the older column name, so both are
                    // checked. getAsInteger parses the stored string, and a missing flag counts as
                    // disabled.
                    if (oldSettings.containsKey(Column.PARENTAL_CONTROL_ENABLED.columnName)) {
                        parentalControlEnabled = oldSettings.getAsInteger(Column.PARENTAL_CONTROL_ENABLED.columnName).intValue() != 0;
                    } else if (oldSettings.containsKey(Column.PARENTAL_CONTROL_ENABLED.key)) {
                        parentalControlEnabled = oldSettings.getAsInteger(Column.PARENTAL_CONTROL_ENABLED.key).intValue() != 0;
                    } else {
                        parentalControlEnabled = false;
                    }
                    // -1 stands for no age group. The age group is only read when control was
                    // enabled, so a disabled old setup leaves ageGroup null and extractCategories
                    // falls back to defaults.
                    int oldAgeGroupInt = -1;
                    if (parentalControlEnabled) {
                        if (oldSettings.containsKey(Column.AGE_GROUP.columnName)) {
                            oldAgeGroupInt = oldSettings.getAsInteger(Column.AGE_GROUP.columnName).intValue();
                        } else if (oldSettings.containsKey(Column.AGE_GROUP.key)) {
                            oldAgeGroupInt = oldSettings.getAsInteger(Column.AGE_GROUP.key).intValue();
                        }
                    }
                    // Bounds check on the stored integer: 2 gives CHILD, while 3 or -1 give null.
                    if (oldAgeGroupInt >= 0 && oldAgeGroupInt < AgeGroup.values().length) {
                        ageGroup = AgeGroup.values()[oldAgeGroupInt];
                    } else {
                        ageGroup = null;
                    }
                    // Oldest path: keep the old row whose type is 'current' as strings, rebuild
                    // category_settings with defaults, then overwrite each new column whose
                    // fromCode result names an old column.
                    if (oldVersion < ParentalControlDatabase.VERSION_RC4_TO_AES) {
                        db.execSQL("ALTER TABLE category_settings RENAME TO backup_category_settings");
                        ContentValues oldStats = new ContentValues();
                        Cursor oldStatsCursor = null;
                        try {
                            oldStatsCursor = db.query("backup_category_settings", null, "type = 'current'", null, null, null, null);
                            if (oldStatsCursor.moveToFirst()) {
                                int columnCount = oldStatsCursor.getColumnCount();
                                for (int i = 0; i < columnCount; i++) {
                                    oldStats.put(oldStatsCursor.getColumnName(i), oldStatsCursor.getString(i));
                                }
                            }
                            if (oldStatsCursor != null) {
                                oldStatsCursor.close();
                                oldStatsCursor = null;
                            }
                        } catch (SQLException e) {
                            e.getMessage();
                            if (oldStatsCursor != null) {
                                oldStatsCursor.close();
                                oldStatsCursor = null;
                            }
                        } catch (Throwable th) {
                            if (oldStatsCursor != null) {
                                oldStatsCursor.close();
                            }
                            throw th;
                        }
                        DbTables.dropTable(db, "backup_category_settings");
                        ParentalControlDatabase.createCategoryTable(db, true);
                        // Copying only runs when an old row was read. Otherwise the default row
                        // written by createCategoryTable is kept.
                        if (oldStats.size() > 0) {
                            try {
                                oldStatsCursor = db.query("category_settings", null, null, null, null, null, null);
                                if (oldStatsCursor.moveToFirst()) {
                                    ContentValues newStats = new ContentValues();
                                    for (String columnName : oldStatsCursor.getColumnNames()) {
                                        String key = OrspCommon.OrspCategory.fromCode(columnName);
                                        if (oldStats.containsKey(key)) {
                                            newStats.put(columnName, oldStats.getAsString(key));
                                        }
                                    }
                                    if (newStats.size() != 0) {
                                        // The update has no WHERE clause, which matches the single
                                        // default row.
                                        db.update("category_settings", newStats, null, null);
                                    }
                                }
                                if (oldStatsCursor != null) {
                                    oldStatsCursor.close();
                                }
                            } catch (SQLException e) {
                                e.getMessage();
                                if (oldStatsCursor != null) {
                                    oldStatsCursor.close();
                                }
                            } catch (Throwable th) {
                                if (oldStatsCursor != null) {
                                    oldStatsCursor.close();
                                }
                                throw th;
                            }
                        }
                    } else if (oldVersion < ParentalControlDatabase.MIN_VERSION_FOR_CATEGORIES_MIGRATION) {
                        extractCategories(db, ageGroup, oldVersion);
                    } else {
                        // For exactly VERSION_TIME_LIMIT_RESET, an empty category table is rebuilt
                        // with defaults. queryTable reads the upgrading database here because
                        // upgradeDatabase was set above.
                        if (oldVersion == ParentalControlDatabase.VERSION_TIME_LIMIT_RESET && this.owner.queryTable("category_settings") == null) {
                            DbTables.dropTable(db, "category_settings");
                            ParentalControlDatabase.createCategoryTable(db, true);
                        }
                        // The threshold checks below are independent and run in order. For
                        // example, oldVersion equal to MIN_VERSION_FOR_CATEGORIES_MIGRATION drops
                        // tl, extracts categories and creates the third table.
                        if (oldVersion < ParentalControlDatabase.VERSION_TIME_LIMIT_REMOVAL) {
                            DbTables.dropTable(db, "tl");
                        }
                        if (oldVersion < ParentalControlDatabase.VERSION_CONTENT_TRACKING_RENEWAL) {
                            extractCategories(db, ageGroup, oldVersion);
                        }
                        if (oldVersion < ParentalControlDatabase.VERSION_SAFE_SEARCH_POLICY_UPGRADED) {
                            db.execSQL("CREATE TABLE IF NOT EXISTS digi_parenting_category_settings (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 TEXT,c1 INTEGER NOT NULL);");
                        }
                    }
                    if (oldVersion < ParentalControlDatabase.DATABASE_VERSION) {
                        // Mirrors the migrated state into secure storage inside a batch edit. Any
                        // throw cancels the batch and is rethrown, so the upgrade fails. The
                        // category-control flag is written as true whatever the old value was.
                        SecureStorage storage = ParentalControlSettings.loadFromFile();
                        storage.beginBatchEdit();
                        try {
                            // These reads go through upgradeDatabase, so they see the tables just
                            // migrated.
                            storage.putBoolean(ParentalControlSettings.Setting.PARENTAL_CONTROL_ENABLED, this.owner.isParentalControlEnabled());
                            ActivationState.getInstance();
                            storage.putBoolean(ParentalControlSettings.Setting.CATEGORY_CONTROL_ENABLED, true);
                            ParentalControlSettings.CategorySettings categorySettings = new ParentalControlSettings.CategorySettings();
                            categorySettings.CategoryStatuses = this.owner.getCategoryStatuses();
                            storage.putValue(ParentalControlSettings.Setting.CATEGORY_SETTINGS, categorySettings, ParentalControlSettings.CategorySettings.class);
                            storage.notifyPendingChanges();
                        } catch (Throwable th) {
                            storage.cancelBatchEdit();
                            throw th;
                        }
                    }
                } finally {
                    this.owner.upgradeDatabase = null;
                }
            } else if (oldVersion > newVersion) {
                DbTables.dropTable(db, "settings");
                DbTables.dropTable(db, "category_settings");
                onCreate(db);
            }
        }

        /**
         * Renames the category table to a backup, deletes every backup row except the old age
         * group's row, rebuilds category_settings, copies mapped columns into it, then drops the
         * backup. For example, a CHILD group below MIN_VERSION_FOR_CATEGORIES_MIGRATION keeps only
         * rows whose type is 'child', while later versions keep rows whose c0 is 'v2'.
         */
        private void extractCategories(SQLiteDatabase db, AgeGroup oldAgeGroup, int oldVersion) {
            db.execSQL("ALTER TABLE category_settings RENAME TO backup_category_settings");
            AgeGroup adjustedAgeGroup = oldAgeGroup;
            if (adjustedAgeGroup != null) {
                try {
                    String columnName = ParentalControlDatabase.ageGroupColumnNamesOld[adjustedAgeGroup.ordinal()];
                    if (oldVersion >= ParentalControlDatabase.MIN_VERSION_FOR_CATEGORIES_MIGRATION) {
                        columnName = ParentalControlDatabase.ageGroupColumnNames[adjustedAgeGroup.ordinal()];
                    }
                    db.delete("backup_category_settings", (oldVersion >= ParentalControlDatabase.MIN_VERSION_FOR_CATEGORIES_MIGRATION ? "c0" : "type") + "!=?", new String[]{columnName});
                } catch (SQLException e) {
                    adjustedAgeGroup = null;
                }
            }
            // Rows of these versions are copied as they are instead of being reset to defaults
            boolean copyExistingRows = oldVersion >= 15200000 && oldVersion < ParentalControlDatabase.VERSION_CONTENT_TRACKING_RENEWAL;
            // The default row is inserted only when nothing will be copied. Otherwise the row in
            // the new table comes from copyRows.
            ParentalControlDatabase.createCategoryTable(db, adjustedAgeGroup == null && !copyExistingRows);
            if (adjustedAgeGroup != null || copyExistingRows) {
                Map<String, ArrayList<String>> sourceColumnsToTarget = null;
                // Versions below MIN_VERSION_FOR_CATEGORIES_MIGRATION use the category group map.
                // Later versions map each current category code to its group members, and versions
                // below 15200000 also map c0 to null.
                if (oldVersion < ParentalControlDatabase.MIN_VERSION_FOR_CATEGORIES_MIGRATION) {
                    sourceColumnsToTarget = OrspCommon.OrspCategory.getGroupMap();
                } else if (oldVersion < ParentalControlDatabase.VERSION_CONTENT_TRACKING_RENEWAL) {
                    sourceColumnsToTarget = new HashMap<>();
                    if (oldVersion < 15200000) {
                        sourceColumnsToTarget.put("c0", null);
                    }
                    ArrayList<String> categoryCodes = OrspCommon.OrspCategory.getAllCodes();
                    for (String str : categoryCodes) {
                        sourceColumnsToTarget.put(str, OrspCommon.OrspCategory.getGroupMembers(str, false));
                    }
                }
                DbTables.copyRows(db, "backup_category_settings", "category_settings", sourceColumnsToTarget, null, null, "0");
            }
            DbTables.dropTable(db, "backup_category_settings");
        }
    }

    /**
     * Builds one INTEGER NOT NULL column per category. With only two codes a and b, the statement
     * would be "CREATE TABLE IF NOT EXISTS category_settings (a INTEGER NOT NULL,b INTEGER NOT
     * NULL);". When initDefault is true, one row is inserted with 1 for the eight listed
     * categories and 0 for the rest, and insertOrThrow makes a failed insert throw.
     */
    private static void createCategoryTable(SQLiteDatabase db, boolean initDefault) {
        StringBuilder header = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("category_settings (");
        for (OrspCommon.OrspCategory category : categories) {
            header.append(category.code).append(" INTEGER NOT NULL,");
        }
        // Removes the trailing comma left by the loop. The categories array is non-empty, so there
        // is always a comma to remove.
        header.setLength(header.length() - 1);
        db.execSQL(header.append(")").append(";").toString());
        if (initDefault) {
            ContentValues initValues = new ContentValues();
            for (OrspCommon.OrspCategory category2 : categories) {
                boolean enabledByDefault = Arrays.asList(OrspCommon.OrspCategory.AUCTIONS, OrspCommon.OrspCategory.SHOPPING, OrspCommon.OrspCategory.BLOGS, OrspCommon.OrspCategory.NEWS, OrspCommon.OrspCategory.CHAT, OrspCommon.OrspCategory.FORUM, OrspCommon.OrspCategory.SOCIAL_NETWORKING, OrspCommon.OrspCategory.UNKNOWN).contains(category2);
                initValues.put(category2.code, Integer.valueOf(!enabledByDefault ? 0 : 1));
            }
            db.insertOrThrow("category_settings", null, initValues);
        }
    }

    private static void createSettingsTable(SQLiteDatabase db) {
        // Creates the table with row id 1 and both flags set to 0. A failed insert, for example
        // because row 1 already exists, becomes a SQLiteException instead of leaving the table
        // without its row.
        db.execSQL("CREATE TABLE IF NOT EXISTS settings (" + Column.ROW_ID.columnName + " INTEGER PRIMARY KEY," + Column.PARENTAL_CONTROL_ENABLED.columnName + " INTEGER NOT NULL," + Column.CATEGORY_CONTROL_ENABLED.columnName + " INTEGER NOT NULL);");
        ContentValues initValues = new ContentValues();
        initValues.put(Column.ROW_ID.columnName, (Integer) 1);
        initValues.put(Column.PARENTAL_CONTROL_ENABLED.columnName, (Integer) 0);
        initValues.put(Column.CATEGORY_CONTROL_ENABLED.columnName, (Integer) 0);
        if (-1 == db.insert("settings", null, initValues)) {
            throw new SQLiteException();
        }
    }

    /**
     * Renames settings to a backup and keeps its first row as strings. It then drops the backup,
     * recreates settings with defaults and copies each value whose column exists in both. A read
     * that throws SQLException leaves the defaults, and the method returns the raw old values to
     * onUpgrade.
     */
    private static ContentValues migrateSettingsTable(SQLiteDatabase db, int oldVersion) {
        db.execSQL("ALTER TABLE settings RENAME TO backup_settings");
        ContentValues oldSettings = new ContentValues();
        Cursor oldSettingsCursor = null;
        try {
            oldSettingsCursor = db.query("backup_settings", null, null, null, null, null, null);
            if (oldSettingsCursor.moveToFirst()) {
                int columnCount = oldSettingsCursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    oldSettings.put(oldSettingsCursor.getColumnName(i), oldSettingsCursor.getString(i));
                }
            }
            if (oldSettingsCursor != null) {
                oldSettingsCursor.close();
                oldSettingsCursor = null;
            }
        } catch (SQLException e) {
            e.getMessage();
            if (oldSettingsCursor != null) {
                oldSettingsCursor.close();
                oldSettingsCursor = null;
            }
        } catch (Throwable th) {
            if (oldSettingsCursor != null) {
                oldSettingsCursor.close();
            }
            throw th;
        }
        DbTables.dropTable(db, "backup_settings");
        createSettingsTable(db);
        if (oldSettings.size() > 0) {
            try {
                oldSettingsCursor = db.query("settings", null, null, null, null, null, null);
                if (oldSettingsCursor.moveToFirst()) {
                    ContentValues newSettings = new ContentValues();
                    String[] columnNames = oldSettingsCursor.getColumnNames();
                    int columnCount = oldSettingsCursor.getColumnCount();
                    for (int i = 0; i < columnCount; i++) {
                        String columnName = columnNames[i];
                        // The same threshold as MIN_VERSION_FOR_CATEGORIES_MIGRATION. Older tables
                        // used the key names, so the new column c1 takes the old value stored
                        // under parental_control_enabled.
                        if (oldVersion < 9000000) {
                            String key = Column.keyForColumn(columnName);
                            if (oldSettings.containsKey(key)) {
                                newSettings.put(columnName, oldSettings.getAsString(key));
                            }
                        } else if (oldSettings.containsKey(columnName)) {
                            newSettings.put(columnName, oldSettings.getAsString(columnName));
                        }
                    }
                    if (newSettings.size() != 0) {
                        // Limited to the single row with id 1 that createSettingsTable just
                        // inserted.
                        db.update("settings", newSettings, Column.ROW_ID.columnName + "=1", null);
                    }
                }
                if (oldSettingsCursor != null) {
                    oldSettingsCursor.close();
                }
            } catch (SQLException e) {
                e.getMessage();
                if (oldSettingsCursor != null) {
                    oldSettingsCursor.close();
                }
            } catch (Throwable th) {
                if (oldSettingsCursor != null) {
                    oldSettingsCursor.close();
                }
                throw th;
            }
        }
        return oldSettings;
    }
}
