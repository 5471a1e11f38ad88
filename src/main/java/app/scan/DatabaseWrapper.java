/*
 * Both callbacks replace cached with the database they receive, so it holds whichever of the two
 * calls came last.
 */
package app.scan;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Follows the helper of a DatabaseHolder: keeps the database handle its helper last created or
 * upgraded. DatabaseHolder.clearWrapperCache drops the handle when the helper is closed.
 */
public final class DatabaseWrapper {
    final SQLiteOpenHelper helper;
    /**
     * Null until onCreate or onUpgrade has run; not final, so it can be cleared again.
     */
    SQLiteDatabase cached;

    DatabaseWrapper(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    void onCreate(SQLiteDatabase database) {
        cached = database;
    }

    void onUpgrade(SQLiteDatabase database) {
        cached = database;
    }
}
