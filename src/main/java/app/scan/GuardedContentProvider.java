/*
 * Content provider base that runs CallerSignatureVerifier's check at the start of all five
 * ContentProvider entry points and throws SecurityException for a caller that is not trusted.
 * Subclasses supply only queryInternal and insertInternal, which receive the URI (and values) but
 * no projection, selection or sort order. Once the check passes, getType answers null, and delete
 * and update change nothing and return 0.
 */
package app.scan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public abstract class GuardedContentProvider extends ContentProvider {
    public abstract Cursor queryInternal(Uri uri);
    public abstract Uri insertInternal(Uri uri, ContentValues contentValues);

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The check has to run here, on the thread serving the call, because the caller's UID is
        // only visible there; the same holds for every method below.
        if (!CallerSignatureVerifier.getInstance().isCallerTrusted()) {
            throw new SecurityException("Caller not allowed");
        }
        return queryInternal(uri);
    }

    @Override
    public String getType(Uri uri) {
        if (!CallerSignatureVerifier.getInstance().isCallerTrusted()) {
            throw new SecurityException("Caller not allowed");
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!CallerSignatureVerifier.getInstance().isCallerTrusted()) {
            throw new SecurityException("Caller not allowed");
        }
        return insertInternal(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!CallerSignatureVerifier.getInstance().isCallerTrusted()) {
            throw new SecurityException("Caller not allowed");
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!CallerSignatureVerifier.getInstance().isCallerTrusted()) {
            throw new SecurityException("Caller not allowed");
        }
        return 0;
    }
}
