/*
 * Opens a helper's database: READ_ONLY gets getReadableDatabase, and any other mode gets
 * getWritableDatabase.
 */
package app.scan;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of a helper in the given mode.
 */
public final class DatabaseSupplier {
    private final SQLiteOpenHelper helper;

    public DatabaseSupplier(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Package-private; DatabaseQueries.open calls it and retries while the database is locked.
     */
    final SQLiteDatabase get(OpenMode mode) {
        return mode == OpenMode.READ_ONLY ? helper.getReadableDatabase() : helper.getWritableDatabase();
    }
}
