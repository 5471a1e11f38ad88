package app.scan;

import com.telteno.ms.doorman.DoormanServicesJSON;

import java.io.IOException;

/**
 * Delegates JSON conversion to DoormanServicesJSON itself. JSON null and Java null map to each
 * other.
 */
public final class DoormanServicesJsonAdapter extends JsonValueAdapter implements GeneratedAdapter {
    private NameWriter elementAdapter;
    private JsonMapper gson;
    private IndexReader typeToken;

    public DoormanServicesJsonAdapter(JsonMapper gson2, IndexReader typeToken2, NameWriter elementAdapter2) {
        this.gson = gson2;
        this.typeToken = typeToken2;
        this.elementAdapter = elementAdapter2;
    }

    @Override
    public final void write(JsonOutput out, Object value) throws IOException {
        if (value == null) {
            out.writeNull();
            return;
        }
        // Any value that is not a DoormanServicesJSON throws ClassCastException.
        DoormanServicesJSON doormanServicesJSON = (DoormanServicesJSON) value;
        doormanServicesJSON.writeJson(this.gson, out, this.elementAdapter);
    }

    @Override
    public final Object read(JsonInput reader) throws IOException {
        if (reader.peekKind() == JsonTokenKind.NULL) {
            // Consumes the null token so the reader moves past it.
            reader.skipNull();
            return null;
        }
        DoormanServicesJSON actual = new DoormanServicesJSON();
        actual.readJson(this.gson, reader, this.typeToken);
        return actual;
    }
}
