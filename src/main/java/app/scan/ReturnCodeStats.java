/*
 * Counter keeps a tally per return code in a sorted map. It can add a list of codes, merge another
 * counter, and write itself to or read itself from JSON, with each code as a decimal key and its
 * count as the value.
 */
package app.scan;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts of return codes as they come, for services whose codes have no fixed set.
 */
public final class ReturnCodeStats {

    private ReturnCodeStats() {
    }

    /**
     * One count per code; in JSON each code is a key in its string form.
     */
    public static final class Counter {
        /**
         * Sorted, so toJson visits the codes in ascending numeric order.
         */
        private final TreeMap<Integer, Long> counts = new TreeMap<>();

        public final void add(List<Integer> codes) {
            for (Integer code : codes) {
                Long count = counts.get(code);
                // A new code starts at 1. Duplicate codes in one list each count, so [200, 200]
                // adds 2.
                counts.put(code, count == null ? 1L : count + 1);
            }
        }

        public final void merge(Counter other) {
            for (Map.Entry<Integer, Long> entry : other.counts.entrySet()) {
                Long count = counts.get(entry.getKey());
                counts.put(entry.getKey(), count == null ? entry.getValue() : count + entry.getValue());
            }
        }

        public final JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            for (Map.Entry<Integer, Long> entry : counts.entrySet()) {
                // The key is the decimal form of the code; for example, 404 becomes "404".
                json.put(entry.getKey().toString(), entry.getValue().longValue());
            }
            return json;
        }

        /**
         * Replaces the counts with those in json; a key that is not a number fails the parse.
         */
        public final void fromJson(JSONObject json) throws JSONException {
            // Cleared first, so reading replaces the counts instead of adding to them.
            counts.clear();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    counts.put(Integer.valueOf(key), json.getLong(key));
                } catch (NumberFormatException e) {
                    // The number error is rethrown as JSONException, so callers handle one
                    // exception type for any bad input.
                    throw new JSONException("Not a return code: " + key);
                }
            }
        }
    }
}
