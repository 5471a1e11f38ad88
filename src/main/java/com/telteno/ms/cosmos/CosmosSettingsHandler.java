/*
 * Turns the JSON text of a settings sync into CosmosMergedValues and passes the result to each
 * receiver in list order. Parsing uses a Gson with lower-case-underscore field naming and the
 * generated adapter factory. The nested CosmosValues wrapper reads and writes only its merged
 * values member and skips every other member. A receiver that returns false aborts the sync with a
 * JSONException.
 */
package com.telteno.ms.cosmos;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import app.scan.AdapterResolver;
import app.scan.GeneratedAdapterFactory;
import app.scan.IndexReader;
import app.scan.JsonCallback;
import app.scan.NameWriter;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.Primitives;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.json.JSONException;

public class CosmosSettingsHandler implements JsonCallback {

  private final List<ICosmosValuesHandler> receivers;

  CosmosSettingsHandler(List<ICosmosValuesHandler> pReceivers) {
    // A null list is rejected at construction, so accept never iterates over a null list.
    if (pReceivers == null) {
      throw new NullPointerException("pReceivers");
    }
    this.receivers = pReceivers;
  }

  /**
   * Wrapper for the top-level response object. Its readJson and writeJson identify members by the
   * index from the supplied IndexReader and NameWriter.
   */
  public class CosmosValues {
    CosmosMergedValues mergedValues;

    public CosmosValues() {}

    public final void writeJson(Gson gson, JsonWriter writer, NameWriter nameWriter) throws IOException {
      writer.beginObject();
      if (this.mergedValues != null) {
        // The member is written only when present, so a null field produces an empty object.
        nameWriter.write(writer, 15);
        Class<CosmosMergedValues> type = CosmosMergedValues.class;
        AdapterResolver.resolveAdapter(gson, type, this.mergedValues).write(writer, this.mergedValues);
      }

      writer.endObject();
    }

    public final void readJson(Gson gson, JsonReader reader, IndexReader indexReader) throws IOException {
      reader.beginObject();
      while (reader.hasNext()) {
        int index = indexReader.read(reader);
        // The peek comes first so that a JSON null clears the field and is consumed with nextNull
        // instead of reaching the adapter.
        boolean notNull = reader.peek() != JsonToken.NULL;

        switch (index) {
          case 1: {
            if (notNull) {
              this.mergedValues =
                  (CosmosMergedValues) gson.getAdapter(TypeToken.get(CosmosMergedValues.class)).read(reader);
              continue;
            } else {
              this.mergedValues = null;
              reader.nextNull();
              continue;
            }
          }
          default: {
            // Unknown member indexes are skipped, so extra fields in the response do not break
            // parsing.
            reader.skipValue();
            continue;
          }
        }
      }

      reader.endObject();
    }
  }

  @Override
  public final void accept(String object) throws JSONException {
    // A new Gson is built on every call.
    GsonBuilder builder = new GsonBuilder();
    builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
    builder.registerTypeAdapterFactory(new GeneratedAdapterFactory());
    Gson gson = builder.create();

    Object values = object == null ? null : gson.fromJson(new StringReader(object), CosmosValues.class);

    CosmosMergedValues mergedValues = ((CosmosValues) Primitives.wrap(CosmosValues.class).cast(values)).mergedValues;


    for (ICosmosValuesHandler r : this.receivers) {
      // The first receiver that returns false throws, so later receivers never see this payload.
      if (!r.handleValues(mergedValues)) {
        throw new JSONException("Failed to parse settings");
      }
    }
  }
}
