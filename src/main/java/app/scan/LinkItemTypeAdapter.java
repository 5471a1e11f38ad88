/*
 * Gson adapter that converts LinkItem objects to and from JSON: a null value is written as JSON
 * null, and a JSON null is read back as null. Non-null values go to the item's own writeJson and
 * readJson methods, together with the two collaborators given to the constructor.
 */
package app.scan;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class LinkItemTypeAdapter extends TypeAdapter implements GeneratedAdapter {
    private IndexReader gson;
    private NameWriter delegate;


    public LinkItemTypeAdapter(IndexReader gson, NameWriter delegate) {
        this.gson = gson;
        this.delegate = delegate;
    }

    @Override
    public final void write(JsonWriter writer, Object value) throws IOException {
        if (value == null)
        {
            writer.nullValue();
        }
        else
        {
            LinkSets.LinkSet.LinkItem item = (LinkSets.LinkSet.LinkItem) value;
            item.writeJson(writer, delegate);
        }
    }

    @Override
    public final Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        else
        {
            // A fresh item is filled by readJson from the reader's current position, which peek
            // showed is not null.
            LinkSets.LinkSet.LinkItem item = new LinkSets.LinkSet.LinkItem();
            item.readJson(reader, gson);
            return item;
        }
    }
}
