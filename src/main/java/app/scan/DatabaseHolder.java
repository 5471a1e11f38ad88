/*
 * Subclasses set helper inside onCreateHelper, which runs from this constructor before the
 * subclass's own field initializers. Only a non-null helper gets a DatabaseWrapper, and
 * clearWrapperCache only nulls that wrapper's cached value.
 */
package app.scan;

import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseHolder {
    public DatabaseWrapper wrapper;

    public SQLiteOpenHelper helper = null;

    protected abstract void onCreateHelper();


    public DatabaseHolder() {
        onCreateHelper();
        if (helper != null) {
            this.wrapper = new DatabaseWrapper(this.helper);
        }
    }

    protected final synchronized void clearWrapperCache() {
        if (this.wrapper != null) {
            this.wrapper.cached = null;
        }
    }
}
