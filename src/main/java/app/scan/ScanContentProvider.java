/*
 * Serves the scan store read-only through a content provider. onCreate registers six URI patterns
 * whose match codes index TABLES, and query and getType both resolve a URI through that one
 * lookup. Even codes are collection URIs and odd codes are single rows, so query narrows the
 * selection by _id and getType picks the item or dir MIME prefix. Every write method throws.
 */
package app.scan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read access to the scan engine's store for the UI: /jobs (t1), /infections (t2) and /packages
 * (t3), each also with a row _id appended. Encrypted columns come back in plain text. Cursors are
 * told about changes, which ThreatStore notifies on the same URIs. Writing goes through the scan
 * service only.
 */
public final class ScanContentProvider extends ContentProvider {
    /**
     * Indexed by the UriMatcher code from onCreate: codes 0 and 1 give t1, 2 and 3 give t2, 4 and
     * 5 give t3. A new pattern needs its table at the same index here.
     */
    private static final String[] TABLES = {"t1", "t1", "t2", "t2", "t3", "t3"};
    private UriMatcher matcher;

    @Override
    public boolean onCreate() {
        String authority = UriFactory.getAuthority(getContext());
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each collection path gets an even code and its "/#" row form the next odd code, which is
        // what the match % 2 tests in query and getType depend on.
        matcher.addURI(authority, "jobs", 0);
        matcher.addURI(authority, "jobs/#", 1);
        matcher.addURI(authority, "infections", 2);
        matcher.addURI(authority, "infections/#", 3);
        matcher.addURI(authority, "packages", 4);
        matcher.addURI(authority, "packages/#", 5);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A row URI narrows the selection to that _id.
        if (match % 2 == 1) {
            // For example .../jobs/7 with selection "c4 = 1" becomes "(c4 = 1) AND _id = 7", and
            // with a null selection just "_id = 7".
            String idClause = "_id = " + Long.parseLong(uri.getLastPathSegment());
            selection = (selection == null) ? idClause : "(" + selection + ") AND " + idClause;
        }
        Cursor cursor = ThreatStore.getInstance(getContext()).db.queryRows(TABLES[match], projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = matcher.match(uri);
        if (match < 0) {
            // Unlike query, an unknown URI gives null here instead of an exception.
            return null;
        }
        String kind = (match % 2 == 1) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        // For example a row URI under packages gives vnd.android.cursor.item/ followed by the
        // authority and ".t3".
        return kind + UriFactory.getAuthority(getContext()) + "." + TABLES[match];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }
}
