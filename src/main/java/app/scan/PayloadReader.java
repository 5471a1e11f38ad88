/*
 * Provides a CursorReader for DatabaseQueries that joins an event's stored payload parts back into
 * one byte array.
 */
package app.scan;

import java.io.ByteArrayOutputStream;

/**
 * Reads the payload parts of an event stored in event_payloads.
 */
final class PayloadReader {

    private PayloadReader() {
    }

    /**
     * The "bytes" column of every row joined in row order.
     */
    static final DatabaseQueries.CursorReader<byte[]> BYTES = cursor -> {
        // Reads column 0 as the blob, so the query must select the bytes column first. The query's
        // row order decides the order of the parts, and no rows give an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (cursor.moveToNext()) {
            byte[] part = cursor.getBlob(0);
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    };
}
