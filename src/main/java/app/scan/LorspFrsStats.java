/*
 * Collects file reputation query totals in plain long fields plus a round-trip histogram. toJson
 * writes a snapshot of all of them, the histogram as its own nested JSON.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Totals of the file reputation queries: count, bytes, errors, timeouts and the round-trip times.
 */
final class LorspFrsStats {
    long queries;
    long txBytes;
    long rxBytes;
    long errors;
    long timeouts;
    final RttHistogram rttHist = new RttHistogram();

    /**
     * The keys TelemetryReport.parse reads back.
     */
    final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("queries", queries);
        json.put("tx_bytes", txBytes);
        json.put("rx_bytes", rxBytes);
        json.put("errors", errors);
        json.put("timeouts", timeouts);
        json.put("rtt_hist", rttHist.toJson());
        return json;
    }
}
