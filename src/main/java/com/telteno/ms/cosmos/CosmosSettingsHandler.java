package com.telteno.ms.cosmos;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import app.scan.AdapterResolver;
import app.scan.IndexReader;
import app.scan.JsonCallback;
import app.scan.NameWriter;

import app.scan.cko;
import app.scan.ckv;
import app.scan.ckw;
import app.scan.cls;
import app.scan.cmg;
import app.scan.cmh;
import app.scan.cmi;
import app.scan.cmk;

import org.json.JSONException;

/**
 * Parses the settings response and hands the merged values to every receiver in list order.
 */
public class CosmosSettingsHandler implements JsonCallback {

  private final List<ICosmosValuesHandler> receivers;

  CosmosSettingsHandler(List<ICosmosValuesHandler> pReceivers) {
    // A null receiver list is rejected at construction rather than on the first response.
    if (pReceivers == null) {
      throw new NullPointerException("pReceivers");
    }
    this.receivers = pReceivers;
  }

  public class CosmosValues {
    CosmosMergedValues mergedValues;

    public CosmosValues() {}

    /**
     * Writes an object whose only field is mergedValues; the field is left out when null.
     */
    public final void writeTo(ckw gson, cmh writer, NameWriter nameWriter) throws IOException {
      writer.ι();
      if (this.mergedValues != null) {
        nameWriter.writeName(writer, 15);
        Class<CosmosMergedValues> type = CosmosMergedValues.class;
        AdapterResolver.resolveAdapter(gson, type, this.mergedValues).Ι(writer, this.mergedValues);
      }

      writer.ǃ(3, 5, "}");
    }

    /**
     * Field index 1 fills mergedValues, an explicit JSON null clears it and every other field is
     * skipped.
     */
    public final void readFrom(ckw gson, cmg reader, IndexReader indexReader) throws IOException {
      reader.Ι();
      while (reader.ǃ()) {
        int index = indexReader.readFieldIndex(reader);
        boolean notNull;
        // Index 46 keeps peeking without consuming anything
        do {
          notNull = reader.ɹ() != cmk.NULL;
        } while (index == 46);

        switch (index) {
          case 1: {
            if (notNull) {
              this.mergedValues =
                  (CosmosMergedValues) gson.ı(new cmi<>(CosmosMergedValues.class)).ɩ(reader);
              continue;
            } else {
              this.mergedValues = null;
              reader.і();
              continue;
            }
          }
          default: {
            reader.ӏ();
            continue;
          }
        }
      }

      reader.ɩ();
    }
  }

  @Override
  public final void accept(String object) throws JSONException {
    ckv builder = new ckv();
    // With underscore naming, the mergedValues field matches a merged_values key.
    builder.ǃ = cko.LOWER_CASE_WITH_UNDERSCORES;
    ckw gson = builder.ι();

    Object values = object == null ? null : gson.ǃ(new StringReader(object), CosmosValues.class);

    CosmosMergedValues mergedValues = ((CosmosValues) cls.Ι(CosmosValues.class).cast(values)).mergedValues;


    // The first receiver returning false throws, and the receivers after it are not called.
    for (ICosmosValuesHandler r : this.receivers) {
      if (!r.handleValues(mergedValues)) {
        throw new JSONException("Failed to parse settings");
      }
    }
  }
}
