/*
 * Supplies a new wall-clock Clock on each get call. It also nests NetworkStats, a set of public
 * long counters that toJson writes under fixed snake-case keys. MetricsReport uses that JSON
 * object as the base of its report.
 */
package app.scan;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.time.Clock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory that supplies a {@link WallClock}.
 */
public final class WallClockFactory implements Factory<Clock> {

    @Override
    public final Clock get() {
        return new WallClock();
    }

    public static final class NetworkStats {
        /**
         * A shared factory instance kept as a static on the stats class; toJson does not use it.
         */
        public static final WallClockFactory INSTANCE = new WallClockFactory();
        public long txBytes;
        public long skeletonQueries;
        public long totalErrors;
        public long rxBytes;
        public long totalQueries;
        public long timeouts;

        public NetworkStats() {
        }

        /**
         * Package-private, so it is reachable from MetricsReport in the same package. Counters
         * that were never incremented are written as 0.
         */
        final JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("total_queries", this.totalQueries);
            json.put("tx_bytes", this.txBytes);
            json.put("rx_bytes", this.rxBytes);
            json.put("total_errors", this.totalErrors);
            json.put("timeouts", this.timeouts);
            json.put("skeleton_queries", this.skeletonQueries);
            return json;
        }
    }
}
