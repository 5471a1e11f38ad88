/*
 * Holds bucketed counts of the gaps between idle scans and turns them into a JSON object keyed by
 * hour bounds.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Telemetry of the gaps between idle scans.
 */
final class IntervalTelemetry {

    private IntervalTelemetry() {
    }

    /**
     * Gap counts by whole days plus four hours. Each JSON key is the lower bound of its bucket in
     * hours.
     */
    static final class DurationBuckets {
        /**
         * Package-private counters that start at 0; callers increment them, and toJson copies them
         * as they stand.
         */
        long within1Day;
        long within2Days;
        long within3Days;
        long within5Days;
        long within7Days;
        long moreThan7Days;

        final JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("0", within1Day);
            // 28 is one 24-hour day plus 4, and this bucket runs up to the next key, 52. Likewise,
            // 124 is 5 days plus 4.
            json.put("28", within2Days);
            json.put("52", within3Days);
            json.put("76", within5Days);
            json.put("124", within7Days);
            json.put("172", moreThan7Days);
            return json;
        }
    }
}
