package app.scan;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class TaskThrottleRegistry {
    /**
     * Single map calls are synchronized; iterating requires synchronizing on the map itself.
     */
    public final Map<String, Entry> entries = Collections.synchronizedMap(new HashMap<>());

    public static final class Entry {
        public long timestamp;
        public int count;

        public Entry(long timestamp) {
            this.timestamp = timestamp;
            // count starts at 1 for the event that creates the entry.
            this.count = 1;
        }
    }
}
