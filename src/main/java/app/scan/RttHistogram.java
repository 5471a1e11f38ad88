/*
 * Counts round-trip times into nine fixed buckets. Histograms can be merged bucket by bucket, and
 * they convert to and from JSON with the decimal lower bound of each bucket as its key.
 */
package app.scan;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts round-trip times in milliseconds into buckets. Each bucket is keyed in JSON by its lower
 * bound and holds the times from that bound up to the next one.
 */
public final class RttHistogram {
    private static final long[] LOWER_BOUNDS = {0, 100, 250, 500, 1000, 2500, 5000, 10000, 30000};

    private final long[] counts = new long[LOWER_BOUNDS.length];

    public final void add(List<Long> rttMillis) {
        for (Long rtt : rttMillis) {
            int bucket = 0;
            // Moves up while the time reaches the next bound. For example, 300 ms lands in the 250
            // bucket, 30000 ms and above in the last, and a negative time stays in bucket 0.
            while (bucket + 1 < LOWER_BOUNDS.length && rtt >= LOWER_BOUNDS[bucket + 1]) {
                bucket++;
            }
            counts[bucket]++;
        }
    }

    public final void merge(RttHistogram other) {
        for (int i = 0; i < counts.length; i++) {
            // Works because both histograms share the same fixed bounds, so index i is the same
            // bucket in each.
            counts[i] += other.counts[i];
        }
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < counts.length; i++) {
            json.put(Long.toString(LOWER_BOUNDS[i]), counts[i]);
        }
        return json;
    }

    /**
     * Every bucket key must be present, as toJson writes them.
     */
    public final void fromJson(JSONObject json) throws JSONException {
        for (int i = 0; i < counts.length; i++) {
            // getLong throws JSONException when a bucket key is missing.
            counts[i] = json.getLong(Long.toString(LOWER_BOUNDS[i]));
        }
    }
}
