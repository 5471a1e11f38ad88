/*
 * Converts DoormanServicesJSON objects to and from JSON for Gson by handing the real work to the
 * object's own writeJson and readJson methods. A JSON null and a Java null map to each other in
 * both directions. Writing passes the shared Gson and the element writer, and reading fills a
 * freshly constructed instance using the index reader given at construction.
 */
package app.scan;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.telteno.ms.doorman.DoormanServicesJSON;

import java.io.IOException;

public final class DoormanServicesJsonAdapter extends TypeAdapter implements GeneratedAdapter {
    private NameWriter elementAdapter;
    private Gson gson;
    private IndexReader typeToken;

    public DoormanServicesJsonAdapter(Gson gson2, IndexReader typeToken2, NameWriter elementAdapter2) {
        this.gson = gson2;
        this.typeToken = typeToken2;
        this.elementAdapter = elementAdapter2;
    }

    @Override
    public final void write(JsonWriter out, Object value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        DoormanServicesJSON doormanServicesJSON = (DoormanServicesJSON) value;
        doormanServicesJSON.writeJson(this.gson, out, this.elementAdapter);
    }

    @Override
    public final Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            // The null token must be consumed so the reader moves past it before null is returned
            // to the caller.
            reader.nextNull();
            return null;
        }
        DoormanServicesJSON actual = new DoormanServicesJSON();
        actual.readJson(this.gson, reader, this.typeToken);
        return actual;
    }
}
