/*
 * Holds the counters of the on-device reputation lookups and writes them as one JSON object for a
 * telemetry report. Callers bump the plain long fields and feed the histogram and the code counter
 * directly. toJson then takes a snapshot of their current values under fixed keys.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Telemetry of the on-device reputation (karma) lookups.
 */
final class KarmaTelemetry {

    private KarmaTelemetry() {
    }

    /**
     * Files looked up, queries made, failed queries (of them the ones where the engine could not
     * start), the times of the answered queries and the codes of the failed ones.
     */
    static final class CacheCounters {
        long filesScanned;
        long queries;
        long errors;
        long initializationErrors;
        /**
         * The histogram and the code counter are final and built with the counters, so callers add
         * to them in place. toJson nests their own JSON as it stands at that moment.
         */
        final RttHistogram rttHist = new RttHistogram();
        final ReturnCodeStats.Counter errorCodes = new ReturnCodeStats.Counter();

        /**
         * The keys TelemetryReport.parse reads back.
         */
        final JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("files_scanned", filesScanned);
            json.put("queries", queries);
            json.put("errors", errors);
            json.put("initialization_errors", initializationErrors);
            json.put("rtt_hist", rttHist.toJson());
            json.put("error_codes", errorCodes.toJson());
            return json;
        }
    }
}
