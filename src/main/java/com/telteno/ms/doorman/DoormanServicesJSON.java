/*
 * Gson model of the doorman answer, nested as allowed_apis, then dis2, then the version key, then
 * a Service holding its URL, headers and params. readJson and writeJson stream only the top-level
 * object. They hand the nested AllowedApis to the adapter Gson supplies for that class.
 */
package com.telteno.ms.doorman;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;

import app.scan.IndexReader;
import app.scan.NameWriter;

/**
 * The doorman's answer: allowed_apis.&lt;api&gt;.&lt;version&gt; gives the address, headers and
 * query parameters of each granted service. The app asks for version 1 of "dis2", the analytics
 * ingestion service. readJson and writeJson use the member names themselves, not the shared name
 * tables.
 */
public class DoormanServicesJSON {
  public AllowedApis allowed_apis;

  public static class AllowedApis {
    public Dis2 dis2;
  }

  public static class Dis2 {
    /**
     * The version number is the JSON key, and a Java field cannot be named "1", so the annotation
     * maps it.
     */
    @SerializedName("1")
    public Service analytics;
  }

  public static class Service {
    @SerializedName("service_url")
    public String serviceUrl;
    public HashMap<String, String> headers;
    public HashMap<String, String> params;
  }

  public final void readJson(Gson gson, JsonReader reader, IndexReader names) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      // Any other key, or a null allowed_apis value, is skipped, so allowed_apis stays null in
      // both cases and callers must check it. nextName is consumed first, and peek runs only when
      // the name matches.
      if ("allowed_apis".equals(reader.nextName()) && reader.peek() != JsonToken.NULL) {
        allowed_apis = gson.getAdapter(AllowedApis.class).read(reader);
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  public final void writeJson(Gson gson, JsonWriter writer, NameWriter names) throws IOException {
    writer.beginObject();
    writer.name("allowed_apis");
    // allowed_apis is handed to the adapter even when it is null.
    gson.getAdapter(AllowedApis.class).write(writer, allowed_apis);
    writer.endObject();
  }
}
