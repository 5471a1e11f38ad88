/*
 * Builds JSON payloads for marketing attribution and metrics. The outer object holds an origin and
 * a referrer URL, while Gauge and Counter each serialize one metric reading through toJson. JSON
 * errors are logged, and the partly filled object is returned or kept instead of being thrown.
 */
package app.scan;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for marketing data.
 */
public final class MarketingData {
  /**
   * Stays null when the no-argument constructor is used.
   */
  JSONObject json;

  public static final class Gauge {
    private final String name;
    private final JSONObject value;
    private final long timestamp;

    public Gauge(String name, Map value) {
      // The timestamp is the wall-clock time in milliseconds at which the gauge is created.
      this(name, value, System.currentTimeMillis());
    }

    private Gauge(String name, Map value, long timestamp) {
      this.name = name;
      // Stored as a JSONObject built from the map's entries.
      this.value = new JSONObject(value);
      this.timestamp = timestamp;
    }

    public final JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
        json.put("name", name);
        json.put("value", value);
        json.put("timestamp", timestamp);
      } catch (JSONException e) {
        UpstreamLog.logError("Upstream.UpstreamMetric.Gauge", e.toString());
        UpstreamLog.logError("Upstream.UpstreamMetric.Gauge", Log.getStackTraceString(e));
      }
      return json;
    }
  }

  public static final class Counter {
    private double value;
    private long periodEnd;
    private long periodStart;

    public final JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
        json.put("name", null);
        // put throws JSONException for NaN or infinite doubles; the error is then logged and the
        // object is returned without value or the period fields.
        json.put("value", value);
        json.put("period_start", periodStart);
        json.put("period_end", periodEnd);
      } catch (JSONException e) {
        UpstreamLog.logError("Upstream.UpstreamMetric.Counter", e.toString());
        UpstreamLog.logError("Upstream.UpstreamMetric.Counter", Log.getStackTraceString(e));
      }
      return json;
    }
  }

  public MarketingData() {
  }

  /**
   * Constructor with params.
   *
   * @param origin attribution origin
   * @param url referrer URL, stored as an empty string when null
   */
  public MarketingData(String origin,
                       String url) {
    json = new JSONObject();

    // A null URL becomes an empty string, so the referrer_url key is always written.
    String safeUrl = url;
    if (safeUrl == null) {
      safeUrl = "";
    }

    try {
      json.put("origin", origin);
      if (false) {
        json.put("source", null);
      }
      if (false) {
        json.put("campaign", null);
      }
      if (false) {
        json.put("medium", null);
      }
      json.put("referrer_url", safeUrl);
    } catch (JSONException e) {
      UpstreamLog.logError("Upstream.MarketingData", e.toString());
      UpstreamLog.logError("Upstream.MarketingData", Log.getStackTraceString(e));
    }
  }
}
