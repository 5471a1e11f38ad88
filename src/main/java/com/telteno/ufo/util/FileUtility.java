package com.telteno.ufo.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import com.google.android.datatransport.runtime.TransportContext;

import app.scan.DatabaseQueries;
import app.scan.DatabaseSupplier;
import app.scan.OpenMode;

/**
 * Query operation that checks whether the events table holds a row for the context given to the
 * constructor.
 */
public final class FileUtility implements DatabaseQueries.QueryCallback {
    
    public static class SourceNotReadableException extends RuntimeException {}
    public static class TargetNotWriteableException extends RuntimeException {}
    
    /**
     * Closes, using {@link Closeable#close()}, the given
     * {@link Closeable}. If, given object is {@code null} the method does
     * nothing.This method will ignore any {@link IOException} that
     * {@link Closeable#close()} might throw.
     * 
     * @param closable
     *            the {@link Closeable} to close, may be {@code null}
     */
    public static void closeQuietly(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException e) {
                e.getMessage();
            }
        }
    }
    
    /**
     * True for a plain file name: not empty, not "." or "..", and without a path separator or a
     * NUL character.
     */
    public static boolean isValidFileName(String name) {
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Computes the CRC32 of everything left in the stream. It reads in 8 KB chunks and stops when
     * read returns 0 or less. An empty stream gives 0.
     */
    public static long crc32(InputStream input) throws IOException {
        CRC32 crc32Calculator = new CRC32();
        try {
            int len = 0;
            byte[] buffer = new byte[8192];
            while ((len = input.read(buffer)) > 0) {
                crc32Calculator.update(buffer, 0, len);
            }
        } finally {
            // The stream is always closed here, even when a read throws, so the caller must not
            // use it afterwards.
            closeQuietly(input);
        }
        
        return crc32Calculator.getValue();
    }

    private DatabaseQueries dbProvider;
    private TransportContext contextKey;
    
    
    public FileUtility(DatabaseQueries aDbProvider, TransportContext context) {
        
        dbProvider = aDbProvider;
        contextKey = context;
    }

    /**
     * Checks whether any event is stored for this object's context.
     */
    @Override
    public final Object apply(final Object db) {
        
        final DatabaseQueries provider = dbProvider;
        
        final TransportContext contextKey = this.contextKey;
        
        // db must be a SQLiteDatabase. No matching context id means no events, so the events table
        // is not queried.
        final Long contextId = DatabaseQueries.findContextId(((SQLiteDatabase) db), contextKey);
        
        if (contextId == null) {
            
            return Boolean.FALSE;
        }
        
        // The query returns at most one row, so only whether a row exists matters.
        return DatabaseQueries.readFirst
            (((SQLiteDatabase) provider.open(new DatabaseSupplier(provider.config), OpenMode.DEFAULT))
            .rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", new String[] { contextId.toString() }), 
                Cursor::moveToNext);
    }
    
    /**
     * Both fields stay null with this constructor. Use the two-argument constructor before calling
     * apply.
     */
    public FileUtility() {}
}
