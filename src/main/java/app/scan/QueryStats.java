/*
 * Accumulates per-query totals. Every record call adds the transmitted and received bytes and
 * bumps total, while the outcome decides whether the measured values are kept or the error or
 * timeout counter rises.
 */
package app.scan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryStats {
    public long errors;
    public long rxBytes;
    public long timeouts;
    public long total;
    public final List<Long> values = new ArrayList();
    public long txBytes;

    public enum Outcome {
        SUCCESS,
        ERROR,
        TIMEOUT
    }

    public QueryStats(Outcome outcome, long txBytes, long rxBytes, long value) {
        record(outcome, txBytes, rxBytes, value);
    }

    public QueryStats(Outcome outcome, long txBytes, long rxBytes, List<Long> values) {
        record(outcome, txBytes, rxBytes, values);
    }

    /**
     * Wraps the single value in a mutable one-element list and delegates to the list form.
     */
    public final void record(Outcome outcome, long txBytes, long rxBytes, long value) {
        record(outcome, txBytes, rxBytes, new ArrayList(Arrays.asList(new Long[]{Long.valueOf(value)})));
    }

    public final void record(Outcome outcome, long txBytes, long rxBytes, List<Long> values) {
        this.txBytes += txBytes;
        this.rxBytes += rxBytes;
        this.total++;
        // Switches on ordinal, which follows the declaration order SUCCESS, ERROR, TIMEOUT above.
        // Only successes keep their values, so values.size() can exceed total when one success
        // supplies several values.
        switch (outcome.ordinal()) {
            case 0:
                this.values.addAll(values);
                return;
            case 1:
                this.errors++;
                return;
            case 2:
                this.timeouts++;
                return;
            default:
                return;
        }
    }
}
