/*
 * Static helpers for showing the scanned file on one line: the path from its Uri, and a shortening
 * that keeps both ends of a long name.
 */
package app.scan;

import android.content.Context;
import android.net.Uri;

/**
 * File-name helpers for the scan progress line.
 */
public final class RetryPolicy {
    private static final int MAX_NAME_LENGTH = 40;

    private RetryPolicy() {
    }

    /** The path of the file a scan reports, which ScanStateHandler keeps as a file: Uri. */
    public static String getFilePathFromUri(Context context, Uri uri) {
        return uri.getPath();
    }

    /** The name cut to fit one line, its start and end kept around an ellipsis; "" for none. */
    public static String truncate(String name) {
        if (name == null) {
            return "";
        }
        if (name.length() <= MAX_NAME_LENGTH) {
            return name;
        }
        // half is 19, so a name longer than 40 becomes its first 19 characters, an ellipsis and
        // its last 19, 39 characters in all.
        int half = (MAX_NAME_LENGTH - 1) / 2;
        return name.substring(0, half) + "\u2026" + name.substring(name.length() - half);
    }
}
