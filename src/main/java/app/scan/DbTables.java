/*
 * Copies and reads SQLite rows through a CipherSource. copyTableWithMapping turns a one-to-one
 * column map into the one-to-many form that copyRows takes. copyRows reads all rows of one table
 * and inserts them into another, encrypting the chosen target columns. encryptSelectionArgs
 * encrypts query arguments bound to those columns, and encryptCursor copies a cursor into memory
 * while decrypting them. copyRows and encryptCursor match column names exactly, but
 * encryptSelectionArgs compares lowercased words against the set.
 */
package app.scan;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DbTables {

    private static Pattern COLUMN_PATTERN = Pattern.compile("[ ()]");
    private static final Pattern WORD_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Set<String> SQL_KEYWORDS = new HashSet<String>(Arrays.asList("AND", "OR", "NOT", "IN", "LIKE", "GLOB", "IS", "NULL", "BETWEEN"));

    /**
     * mapColumns keys are source column names and values are target names. For
     * {"name":"title","tmp":null}, name is copied into title, while tmp and any unlisted source
     * column are dropped.
     */
    public static void copyTableWithMapping(SQLiteDatabase db, String fromTable, String toTable, Map<String, String> mapColumns, CipherSource cipherSource, Set<String> columnsToEncrypt) {
        Map<String, ArrayList<String>> mMap = null;
        if(mapColumns != null) {
            mMap = new HashMap<String, ArrayList<String>>();
            for (Map.Entry<String, String> entry : mapColumns.entrySet()) {
                ArrayList<String> arrOlds = null;
                // A null target gives a null list, and copyRows skips a column whose list is null.
                if(entry.getValue() != null) {
                    arrOlds = new ArrayList<String>();
                    arrOlds.add(entry.getValue());
                }

                mMap.put(entry.getKey(), arrOlds);
            }
        }

        // A null excludeNewColumn lets every mapped value be written.
        copyRows(db, fromTable, toTable, mMap, cipherSource, columnsToEncrypt, null);
    }

    /**
     * mClms maps each source column to the target columns that receive its value, and a null map
     * copies each column under its own name. Each source row becomes one insert, and a row where
     * no column maps is skipped because its ContentValues stays empty.
     */
    public static void copyRows(SQLiteDatabase db,String fromTable, String toTable, Map<String, ArrayList<String>> mClms, CipherSource cipherSource, Set<String> columnsToEncrypt, String excludeNewColumn) {
        Cursor cursor = null;
        try {
            cursor = db.query(fromTable, null, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int count = cursor.getColumnCount();
                    do {
                        ContentValues contentValues = new ContentValues();
                        // Map columns
                        for (int i = 0; i < count; i++) {
                            String oNameOld	=	cursor.getColumnName(i);

                            ArrayList<String> arrNames = null;
                            if(mClms == null) {
                                arrNames = new ArrayList<String>();
                                arrNames.add(oNameOld);
                            }
                            else
                            {
                                arrNames = mClms.get(oNameOld);
                            }

                            if(arrNames == null)
                                continue;

                            // Values are read with getString before any encryption, so they are
                            // inserted as text, or as null.
                            String valueOld = cursor.getString(i);
                            for(String oName : arrNames)
                            {
                                String value = valueOld;
                                // Encryption is chosen by the target column name, not the source
                                // name.
                                if (cipherSource != null && columnsToEncrypt != null && columnsToEncrypt.contains(oName))
                                    value = cipherSource.encryptString(valueOld);
                                // keep an already set value that equals excludeNewColumn
                                if (excludeNewColumn != null)
                                {
                                    // When several sources feed one target, a later value normally
                                    // overwrites an earlier one. With excludeNewColumn "x",
                                    // sources a and b both mapped to t, and a holding "x", t keeps
                                    // "x" even if b holds "y".
                                    String oldValue = contentValues.getAsString(oName);
                                    if (oldValue != null && oldValue.equals(excludeNewColumn))
                                        continue;
                                }
                                contentValues.put(oName, value);
                            }
                        }
                        // A failed insert throws, and rows already inserted stay unless the caller
                        // wraps the call in a transaction.
                        if (contentValues.size() > 0 && db.insert(toTable, null, contentValues) == -1) {
                            throw new SQLiteException();
                        }
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            // The cursor is closed even when an insert throws.
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Encrypts the arguments whose placeholder belongs to a column of columnsToEncrypt, so they
     * match the encrypted values stored there. Placeholders take the arguments in order, and each
     * belongs to the last column named before it: in "c2=? AND c5 IN (?,?)" with c5 encrypted,
     * the second and third arguments are encrypted. A null set or selection leaves the arguments
     * as they are.
     */
    public static String[] encryptSelectionArgs(CipherSource cipherSource, Set<String> columnsToEncrypt, String selection, String[] selectionArgs) {
        if (columnsToEncrypt == null || selection == null || selectionArgs == null) {
            return selectionArgs;
        }
        // The clone leaves the caller's array untouched.
        String[] result = selectionArgs.clone();
        Matcher word = WORD_PATTERN.matcher(selection);
        String column = null;
        int argument = 0;
        int position = 0;
        // The loop ends at the last '?' or the last argument, whichever comes first, and extra
        // arguments pass through unencrypted.
        for (int mark = selection.indexOf('?'); mark >= 0 && argument < result.length; mark = selection.indexOf('?', mark + 1)) {
            // Only the text between the previous placeholder and this one is scanned. When it
            // holds no column name, the earlier column carries over, which is how both
            // placeholders in "IN (?,?)" get c5.
            word.region(position, mark);
            while (word.find()) {
                // Keywords are skipped without regard to case, so in "c5 IN" the column stays c5.
                // Numbers never match, because a word must start with a letter or underscore.
                if (!SQL_KEYWORDS.contains(word.group().toUpperCase(Locale.US))) {
                    column = word.group().toLowerCase(Locale.US);
                }
            }
            if (column != null && columnsToEncrypt.contains(column)) {
                result[argument] = cipherSource.encryptString(result[argument]);
            }
            argument++;
            position = mark + 1;
        }
        return result;
    }

    public static void dropTable(SQLiteDatabase db, String table) {
        String sqlCode = "DROP TABLE IF EXISTS ";
        // IF EXISTS makes dropping an absent table do nothing.
        db.execSQL(sqlCode+table);
    }



    /**
     * Builds an in-memory copy with the same column names, holding every value as a string and
     * decrypting the listed columns. columnsToEncrypt must not be null here. The source cursor is
     * left after its last row and is not closed. An empty cursor yields an empty result with the
     * same columns.
     */
    public static MatrixCursor encryptCursor(CipherSource cipherSource, Cursor cursor, Set<String> columnsToEncrypt)
    {
        MatrixCursor result = new MatrixCursor(cursor.getColumnNames());

        if(cursor.moveToFirst())
        {
            do {
                Object[] rowObjects = new Object[cursor.getColumnCount()];
                for(int i=0; i<cursor.getColumnCount(); i++)
                {
                    String clName = cursor.getColumnName(i);
                    String value = cursor.getString(i);
                    if(columnsToEncrypt.contains(clName)) {
                        value = cipherSource.decryptString(value);
                    }
                    rowObjects[i] = value;
                }
                result.addRow(rowObjects);
            } while (cursor.moveToNext());
        }

        return result;
    }
}
