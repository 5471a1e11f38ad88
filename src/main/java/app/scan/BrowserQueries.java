/*
 * Exposes the stock browser's history projection, the positions of its URL, date and title
 * columns, and BookmarkColumns names. All of these are read through one helper that turns any
 * reflection failure into an IllegalStateException.
 */
package app.scan;

import android.provider.Browser;

/**
 * The stock browser's history projection and column names (android.provider.Browser), which the
 * SDK no longer makes public from API 23: read by reflection, as BrowserItem reads BOOKMARKS_URI.
 */
public final class BrowserQueries {
    /**
     * These values are read when the class initializes. If a field is missing, the exception from
     * read makes initialization fail, so the first use of the class throws
     * ExceptionInInitializerError.
     */
    public static final String[] columns = (String[]) read(Browser.class, "HISTORY_PROJECTION");
    /**
     * The casts unbox the Integer field values; each index points into columns.
     */
    public static final int urlIndex = (Integer) read(Browser.class, "HISTORY_PROJECTION_URL_INDEX");
    public static final int dateIndex = (Integer) read(Browser.class, "HISTORY_PROJECTION_DATE_INDEX");
    public static final int titleIndex = (Integer) read(Browser.class, "HISTORY_PROJECTION_TITLE_INDEX");

    private BrowserQueries() {
    }

    /** The BookmarkColumns constant of that name, e.g. "DATE" gives "date". */
    public static Object getColumnName(String name) {
        try {
            // The $ is the binary name of the nested class, which Class.forName needs.
            return read(Class.forName("android.provider.Browser$BookmarkColumns"), name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Class<?> owner, String field) {
        try {
            // The receiver is null because the fields are static; getField finds only public
            // fields.
            return owner.getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
