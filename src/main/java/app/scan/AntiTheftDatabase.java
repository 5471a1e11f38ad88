/*
 * Keeps anti-theft settings in a single-row SQLite table named antitheft. Reads go through cursors
 * that DbTables.encryptCursor wraps, given the cipher source and Column's text columns.
 * DatabaseHelper creates the table with a default row. On upgrade it renames the table to a
 * backup, recreates it, copies rows back, sets the command mask and drops old tables. It then
 * copies the remote flag, command mask and previous IMSI into AntiTheftSettings storage. The
 * readers share queryRow and queryColumn, which use the database field when it is set and the
 * helper otherwise; the readers and closeDatabase are synchronized on the instance.
 */
package app.scan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class AntiTheftDatabase
  extends DatabaseHolder
{
  /**
   * Closes and forgets the helper, so later queries return null until onCreateHelper runs again;
   * the wrapper cache is cleared even when no helper was open.
   */
  public final synchronized void closeDatabase()
  {
    if (this.helper != null)
    {
      this.helper.close();
      this.helper = null;
    }
    clearWrapperCache();
  }
  
  final synchronized EnumSet<Command> getEnabledCommands()
  {
    EnumSet<Command> commands = EnumSet.noneOf(Command.class);
    // Decodes the stored mask bit by bit: with 5 stored, LOCATE (1) and LOCK (4) are added and
    // ALARM and WIPE are not. No helper or no row gives an empty set.
    Cursor cursor = queryColumn(Column.USER_ENABLED_COMMANDS);
    if (cursor != null)
    {
      int flags = cursor.getInt(0);
      for (Command command : this.allCommands)
      {
        if ((flags & command.flag) > 0) {
          commands.add(command);
        }
      }
      cursor.close();
    }
    return commands;
  }
  
  public final synchronized boolean isRemoteAntiTheftEnabled()
  {
    return readBooleanColumn(Column.ENABLE_REMOTE_ANTITHEFT);
  }
  
  public final synchronized String getPreviousImsi()
  {
    Cursor cursor = queryRow();
    String imsi = null;
    if (cursor != null)
    {
      // The column is found by its short name; a missing row or column gives null.
      int index = cursor.getColumnIndex(Column.PREVIOUS_IMSI.shortName);
      if (index != -1)
      {
        imsi = cursor.getString(index);
      }
      cursor.close();
    }
    return imsi;
  }
  
  public AntiTheftDatabase()
  {
    // allCommands feeds the default mask, and preferences is the cipher source handed to the
    // cursor wrapper and used to encrypt the stored IMSI.
    this.allCommands = EnumSet.allOf(Command.class);
    this.preferences = AndroidIdCipher.getInstance(MobileSecurityApplication.getInstance());
  }
  
  @Override
  public final void onCreateHelper()
  {
    Context context = MobileSecurityApplication.getInstance();
    // The helper is only built here; until this runs helper stays null and every query returns
    // null.
    this.helper = new DatabaseHelper(context);
  }
  
  private synchronized boolean readBooleanColumn(Column column)
  {
    Cursor cursor = queryRow();
    boolean value = false;
    if (cursor != null)
    {
      // Any nonzero integer counts as true; a missing row, a missing column or a failed query
      // reads as false.
      int index = cursor.getColumnIndex(column.shortName);
      if ((index != -1) && (cursor.getInt(index) != 0)) {
        value = true;
      }
      cursor.close();
    }
    return value;
  }
  
  /**
   * Reads one column of the first row; unlike queryRow it returns null on any SQLException, not
   * only on full-disk or disk I/O errors.
   */
  private synchronized Cursor queryColumn(Column column)
  {
    if (this.helper == null) {
      return null;
    }
    Cursor rawCursor = null;
    Cursor cursor;
    try
    {
      // During onUpgrade the database being upgraded is set here, so reads use it instead of
      // asking the helper to open the database again in the middle of the upgrade.
      SQLiteDatabase db = this.database != null ? this.database : this.helper.getReadableDatabase();
      rawCursor = db.query("antitheft", new String[] { column.shortName }, null, null, null, null, null);
      cursor = DbTables.encryptCursor(this.preferences, rawCursor, Column.textColumns);
      // An empty table gives null, so callers only null-check and then read index 0, the single
      // requested column.
      if (!cursor.moveToFirst())
      {
        cursor.close();
        cursor = null;
      }
    }
    catch (SQLException e)
    {
      return null;
    }
    finally
    {
      if (rawCursor != null) {
        rawCursor.close();
      }
    }
    return cursor;
  }
  
  /**
   * Returns the whole first row positioned on it, or null for no helper, no row, or a full-disk or
   * disk I/O error; other SQLite errors propagate. It is not synchronized itself and is reached
   * only from the synchronized readers.
   */
  private Cursor queryRow()
  {
    if (this.helper == null) {
      return null;
    }
    Cursor rawCursor = null;
    try
    {
      SQLiteDatabase db = this.database != null ? this.database : this.helper.getReadableDatabase();
      rawCursor = db.query("antitheft", null, null, null, null, null, null);
      Cursor cursor = DbTables.encryptCursor(this.preferences, rawCursor, Column.textColumns);
      if (cursor.moveToFirst()) {
        return cursor;
      }
      cursor.close();
    }
    catch (SQLiteFullException e) {}catch (SQLiteDiskIOException e) {}finally
    {
      if (rawCursor != null) {
        rawCursor.close();
      }
    }
    return null;
  }
  
  // Combines the bit flags of the given commands into one mask.
  private static int toFlags(EnumSet<Command> commands)
  {
    int flags = 0;
    for (Command command : commands) {
      flags |= command.flag;
    }
    return flags;
  }
  
  final EnumSet<Command> allCommands;
  /**
   * Set only for the length of onUpgrade and cleared in its finally; null otherwise.
   */
  SQLiteDatabase database;
  final CipherSource preferences;
  
  /**
   * Opens AntiTheftSettings.db at version 99999999; owner is the enclosing instance, so upgrade
   * code reads through its query methods.
   */
  final class DatabaseHelper
    extends SQLiteOpenHelper
  {
    private AntiTheftDatabase owner;
    
    @Override
    public final void onCreate(SQLiteDatabase db)
    {
      // A fresh database gets the default row before the wrapper's own creation step runs.
      createTable(db, true);
      if (owner.wrapper != null) {
        owner.wrapper.onCreate(db);
      }
    }
    
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      owner.database = db;
      try
      {
        // The old table survives as backup_antitheft so its rows can be copied into the new table,
        // which starts empty because no defaults are inserted here.
        db.execSQL("ALTER TABLE antitheft RENAME TO backup_antitheft");
        createTable(db, false);
        // Databases below 9000000 used long column names; the mapping renames each to its short
        // name and passes the cipher source and text columns along. Newer ones copy columns
        // unchanged.
        if (oldVersion < 9000000)
        {
          Map<String, String> columnMapping = new HashMap<>();
          columnMapping.put(Column.SETTINGS_ROW_ID.columnName, Column.SETTINGS_ROW_ID.shortName);
          columnMapping.put(Column.DEVICE_ADMIN_ACTIVATION_REACTED.columnName, Column.DEVICE_ADMIN_ACTIVATION_REACTED.shortName);
          columnMapping.put(Column.ENABLE_PHONE_WIPE.columnName, Column.ENABLE_PHONE_WIPE.shortName);
          columnMapping.put(Column.ENABLE_REMOTE_ANTITHEFT.columnName, Column.ENABLE_REMOTE_ANTITHEFT.shortName);
          columnMapping.put(Column.PREVIOUS_IMSI.columnName, Column.PREVIOUS_IMSI.shortName);
          columnMapping.put(Column.SMS_ALERT_NUMBER.columnName, Column.SMS_ALERT_NUMBER.shortName);
          DbTables.copyTableWithMapping(db, "backup_antitheft", "antitheft", columnMapping, owner.preferences, Column.textColumns);
        }
        else
        {
          DbTables.copyTableWithMapping(db, "backup_antitheft", "antitheft", null, null, null);
        }
        if (oldVersion < 15300000)
        {
          // Versions below 15300000 had no command mask, so every row gets all four flags, 1|2|4|8
          // = 15.
          ContentValues values = new ContentValues();
          values.put(Column.USER_ENABLED_COMMANDS.shortName, Integer.valueOf(toFlags(owner.allCommands)));
          db.update("antitheft", values, null, null);
        }
        if (oldVersion < 15000001) {
          DbTables.dropTable(db, "authorized_imsi");
        }
        DbTables.dropTable(db, "backup_antitheft");
        if (owner.wrapper != null) {
          owner.wrapper.onUpgrade(db);
        }
        // onUpgrade only runs for a version below the helper's 99999999, so this block runs on
        // every upgrade, reading values back through owner via the database set above.
        if (oldVersion < 99999999)
        {
          SecureStorage settings = AntiTheftSettings.loadFromFile();
          settings.beginBatchEdit();
          try
          {
            AntiTheftSettings.Key key = AntiTheftSettings.Key.ENABLE_REMOTE_ANTITHEFT;
            boolean remoteEnabled = owner.isRemoteAntiTheftEnabled();
            settings.storeValue(key, settings.gson.toJson(Boolean.valueOf(remoteEnabled), boolean.class));
            int commandFlags = toFlags(owner.getEnabledCommands());
            settings.storeValue(AntiTheftSettings.Key.USER_ENABLED_COMMANDS, settings.gson.toJson(Integer.valueOf(commandFlags), int.class));
            settings.storeValue(AntiTheftSettings.Key.PREVIOUS_IMSI, owner.getPreviousImsi());
            settings.notifyPendingChanges();
          }
          catch (Throwable e)
          {
            // A failure cancels the batch and rethrows, aborting the upgrade; owner.database is
            // still cleared by the outer finally.
            settings.cancelBatchEdit();
            throw e;
          }
        }
      }
      finally
      {
        owner.database = null;
      }
    }
    
    private void createTable(SQLiteDatabase db, boolean insertDefaults)
    {
      // Creates the table if absent. With insertDefaults it adds row 1: wipe off, no alert number,
      // remote anti-theft on, admin reaction off, all commands enabled and the current subscriber
      // id encrypted.
      db.execSQL("CREATE TABLE IF NOT EXISTS antitheft (" + Column.SETTINGS_ROW_ID.shortName + " INTEGER PRIMARY KEY ASC," + Column.ENABLE_PHONE_WIPE.shortName + " INTEGER NOT NULL," + Column.SMS_ALERT_NUMBER.shortName + " TEXT," + Column.ENABLE_REMOTE_ANTITHEFT.shortName + " TEXT," + Column.PREVIOUS_IMSI.shortName + " TEXT," + Column.DEVICE_ADMIN_ACTIVATION_REACTED.shortName + " INTEGER NOT NULL," + Column.USER_ENABLED_COMMANDS.shortName + " INTEGER);");
      if (insertDefaults)
      {
        ContentValues values = new ContentValues();
        values.put(Column.SETTINGS_ROW_ID.shortName, Long.valueOf(1L));
        values.put(Column.ENABLE_PHONE_WIPE.shortName, Integer.valueOf(0));
        values.put(Column.SMS_ALERT_NUMBER.shortName, (String)null);
        values.put(Column.ENABLE_REMOTE_ANTITHEFT.shortName, Boolean.TRUE);
        values.put(Column.DEVICE_ADMIN_ACTIVATION_REACTED.shortName, Boolean.FALSE);
        values.put(Column.USER_ENABLED_COMMANDS.shortName, Integer.valueOf(toFlags(owner.allCommands)));
        String subscriberId = DeviceIdentifier.getSubscriberId(MobileSecurityApplication.getInstance());
        values.put(Column.PREVIOUS_IMSI.shortName, owner.preferences.encryptString(subscriberId));
        // A failed insert throws rather than leaving creation finished with an empty table.
        if (db.insert("antitheft", null, values) == -1L) {
          throw new SQLiteException();
        }
      }
    }
    
    DatabaseHelper(Context context)
    {
      super(context, "AntiTheftSettings.db", null, 99999999);
      this.owner = AntiTheftDatabase.this;
    }
  }
  
  enum Command
  {
    /**
     * Each command owns one bit, so masks combine by OR and test by AND.
     */
    COMMAND_LOCATE(1),  COMMAND_ALARM(2),  COMMAND_LOCK(4),  COMMAND_WIPE(8);
    
    int flag;
    
    private Command(int flag)
    {
      this.flag = flag;
    }
  }
  
  enum Column
  {
    /**
     * columnName is the pre-9000000 name used only by the upgrade mapping; shortName names the
     * column in the current table.
     */
    SETTINGS_ROW_ID("settings_row_id", "c0"),  ENABLE_PHONE_WIPE("enable_phone_wipe", "c1"),  SMS_ALERT_NUMBER("sms_alert_number", "c2"),  ENABLE_REMOTE_ANTITHEFT("enable_remote_antitheft", "c3"),  PREVIOUS_IMSI("previous_imsi", "c4"),  DEVICE_ADMIN_ACTIVATION_REACTED("device_admin_activation_reacted", "c5"),  USER_ENABLED_COMMANDS("", "c6");
    
    /**
     * Short names of the two text columns, passed to DbTables together with the cipher source.
     */
    public static final Set<String> textColumns = new HashSet<String>()
    {
      {
        add(Column.SMS_ALERT_NUMBER.shortName);
        add(Column.PREVIOUS_IMSI.shortName);
      }
    };
    private final String columnName;
    final String shortName;
    
    private Column(String columnName, String shortName)
    {
      this.columnName = columnName;
      this.shortName = shortName;
    }
  }
}
