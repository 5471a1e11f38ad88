/*
 * Writes the JSON member name selected by an integer index.
 */
package app.scan;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public interface NameWriter {
    void write(JsonWriter writer, int index) throws IOException;
}
