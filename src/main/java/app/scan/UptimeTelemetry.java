/*
 * Holds uptime counters per bucket and serializes them to JSON for telemetry; the outer class has
 * a private constructor and serves only as a namespace.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Telemetry of how long the device had been up when an idle scan waited.
 */
final class UptimeTelemetry {

    private UptimeTelemetry() {
    }

    /**
     * Counts in doubling hour buckets. Each JSON key is the lower bound of its bucket in hours.
     */
    static final class EventCounters {
        long under1Hour;
        long under2Hours;
        long under4Hours;
        long under8Hours;
        long under16Hours;
        long over16Hours;

        final JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // Key "2" holds under4Hours, the 2 to 4 hour bucket, and key "16" holds everything
            // from 16 hours up.
            json.put("0", under1Hour);
            json.put("1", under2Hours);
            json.put("2", under4Hours);
            json.put("4", under8Hours);
            json.put("8", under16Hours);
            json.put("16", over16Hours);
            return json;
        }
    }
}
