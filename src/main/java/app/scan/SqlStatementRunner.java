/*
 * Runs the SQL string given at construction against the SQLiteDatabase passed to apply, then
 * deletes every events row whose num_attempts is 16 or more, and returns null; Verdict supplies
 * the numeric codes 0 to 3 that DnsChecker logs.
 */
package app.scan;

import android.database.sqlite.SQLiteDatabase;

@Deprecated
public final class SqlStatementRunner implements DatabaseQueries.QueryCallback {
    private String sql;

    @Deprecated
    public enum Verdict {
        UNKNOWN(0),
        GOOD(1),
        UNCERTAIN(2),
        HIJACKED(3);

        final int code;

        private Verdict(int i) {
            this.code = i;
        }
    }

    public SqlStatementRunner() {
    }

    public SqlStatementRunner(String str) {
        this.sql = str;
    }

    @Override
    public final Object apply(Object obj) {
        String str = this.sql;
        SQLiteDatabase sQLiteDatabase = (SQLiteDatabase) obj;
        sQLiteDatabase.compileStatement(str).execute();
        sQLiteDatabase.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
        return null;
    }
}
