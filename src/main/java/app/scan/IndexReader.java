/*
 * Turns the next JSON member name into an int index, so callers can handle members by number
 * instead of by string.
 */
package app.scan;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public interface IndexReader {
    /**
     * Reads the next member name from reader and returns its index, or -1 for an unknown name.
     */
    int read(JsonReader reader) throws IOException;
}
