/*
 * Holds package-private verdict counters grouped by source and writes all fourteen of them into a
 * flat JSON object through toJson.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

final class VerdictCounts {
    long cache101;
    long cacheClean;
    long cacheDetection;
    long cacheNoDetection;
    long karma101;
    long karmaClean;
    long karmaDetection;
    long orsp101;
    long orspClean;
    long orspDetection;
    long scanboxClean;
    long scanboxDetection;
    long scanboxIdleSizeExceeded;
    long scanboxTooLarge;

    VerdictCounts() {
    }

    /**
     * Keys are fixed snake_case strings. scanboxClean is written under scanbox_no_detection, so a
     * consumer must look for that key rather than scanbox_clean.
     */
    final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Values are the raw counts at call time. toJson does not reset them, so a later call
        // repeats the earlier totals plus any new increments.
        json.put("cache_clean", this.cacheClean);
        json.put("cache_101", this.cache101);
        json.put("cache_no_detection", this.cacheNoDetection);
        json.put("cache_detection", this.cacheDetection);
        json.put("orsp_clean", this.orspClean);
        json.put("orsp_101", this.orsp101);
        json.put("orsp_detection", this.orspDetection);
        json.put("karma_clean", this.karmaClean);
        json.put("karma_101", this.karma101);
        json.put("karma_detection", this.karmaDetection);
        json.put("scanbox_detection", this.scanboxDetection);
        json.put("scanbox_no_detection", this.scanboxClean);
        json.put("scanbox_too_large", this.scanboxTooLarge);
        json.put("scanbox_idle_size_exceeded", this.scanboxIdleSizeExceeded);
        return json;
    }
}
