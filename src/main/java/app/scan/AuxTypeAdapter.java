/*
 * Gson type adapter that turns UpdateModels.LinkSets to and from JSON by handing the stream to the
 * object's own writeJson and readJson methods. It passes the Gson instance plus a NameWriter when
 * writing or an IndexReader when reading. JSON null and Java null map to each other.
 */
package app.scan;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class AuxTypeAdapter extends TypeAdapter implements GeneratedAdapter {

  private Gson context;
  private IndexReader typeAdapter;
  private NameWriter factory;
  
  public AuxTypeAdapter (Gson context, IndexReader typeAdapter, NameWriter factory) {
    this.context = context;
    this.typeAdapter = typeAdapter;
    this.factory = factory;
  }

  @Override
  public final void write(JsonWriter out, Object objectIn)  throws IOException {
    if (objectIn == null) {
      out.nullValue();
      return;
    }
    ((UpdateModels.LinkSets) objectIn).writeJson(context, out, factory);
  }

  @Override
  public final Object read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    // A fresh empty instance is filled in place by readJson and then returned.
    UpdateModels.LinkSets cl = new UpdateModels.LinkSets();
    cl.readJson(context, in, typeAdapter);
    return cl;
  }
}
