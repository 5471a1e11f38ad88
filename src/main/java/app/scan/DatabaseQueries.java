/*
 * Helpers for an event store's SQLite database. open gets a database from a DatabaseSupplier and
 * waits out lock contention. readFirst runs a reader over a cursor and always closes it, and
 * findContextId looks up a transport context's row id in transport_contexts.
 */
package app.scan;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Base64;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.util.PriorityMapping;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Work run against the event store's SQLite database.
 */
public class DatabaseQueries {
    /**
     * The encoding of a payload stored without one.
     */
    public static final Encoding EMPTY_DIGEST = Encoding.of("proto");

    /**
     * How long open keeps retrying a locked database.
     */
    private static final long LOCK_TIMEOUT_MS = 10000;

    /**
     * The helper of the event store's database.
     */
    public final SQLiteOpenHelper config;

    public DatabaseQueries(SQLiteOpenHelper config) {
        this.config = config;
    }

    /**
     * One step run with the open database; returns its result, or null.
     */
    public interface QueryCallback {
        Object apply(Object db);
    }

    /**
     * Reads a result from a cursor.
     */
    public interface CursorReader<T> {
        T read(Cursor cursor);
    }

    /**
     * The database from supplier; while another connection holds it locked, it is asked again every
     * 50 ms for up to 10 s, then the lock failure is thrown.
     */
    public Object open(DatabaseSupplier supplier, OpenMode mode) {
        // elapsedRealtime is a monotonic clock, so a change of the wall clock cannot shorten or
        // stretch the retry window.
        long start = SystemClock.elapsedRealtime();
        while (true) {
            try {
                return supplier.get(mode);
            } catch (SQLiteDatabaseLockedException e) {
                if (SystemClock.elapsedRealtime() - start >= LOCK_TIMEOUT_MS) {
                    throw e;
                }
                // Only the lock exception is caught; any other exception from the supplier leaves
                // the loop at once.
                SystemClock.sleep(50);
            }
        }
    }

    /**
     * Reads the cursor and closes it.
     */
    public static <T> T readFirst(Cursor cursor, CursorReader<T> reader) {
        try {
            return reader.read(cursor);
        } finally {
            // The finally runs even when the reader throws, so the cursor is closed on every path.
            cursor.close();
        }
    }

    /**
     * The row id of the transport context, or null when it has none.
     */
    public static Long findContextId(SQLiteDatabase db, TransportContext context) {
        // Priority is stored as its integer mapping, so the argument is that number written as
        // text.
        ArrayList<String> args = new ArrayList<>(Arrays.asList(context.getBackendName(),
                String.valueOf(PriorityMapping.toInt(context.getPriority()))));
        StringBuilder selection = new StringBuilder("backend_name = ? and priority = ?");
        if (context.getExtras() != null) {
            selection.append(" and extras = ?");
            // Extras are matched as Base64 text, so the stored column must hold the same
            // Base64.DEFAULT encoding, line breaks included.
            args.add(Base64.encodeToString(context.getExtras(), Base64.DEFAULT));
        } else {
            // In SQL, "= ?" never matches NULL, so a context without extras needs the explicit "is
            // null" test.
            selection.append(" and extras is null");
        }
        Cursor cursor = db.query("transport_contexts", new String[]{"_id"}, selection.toString(),
                args.toArray(new String[0]), null, null, null);
        // Only the first matching row is read; an empty result gives null rather than 0.
        return readFirst(cursor, c -> c.moveToNext() ? c.getLong(0) : null);
    }
}
