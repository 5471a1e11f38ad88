/*
 * Extends QueryStats with per-scan verdicts, HTTP codes and a success count. The constructor
 * records the first scan and addScan records each later one. ErrorSummary.recordScan reads
 * verdicts and httpCodes.
 */
package app.scan;

import java.util.ArrayList;
import java.util.List;

public final class ScanStats extends QueryStats {
    /**
     * Package-private so ErrorSummary can iterate it; it gets one entry per recorded scan.
     */
    final List<IcapClient.Status2> verdicts = new ArrayList();
    public final List<Integer> httpCodes;
    public long successes;

    public ScanStats(Outcome outcome, long txBytes, long rxBytes, long value, IcapClient.Status2 status, List<Integer> httpCodes, boolean countAsSuccess) {
        super(outcome, txBytes, rxBytes, value);
        this.verdicts.add(status);
        this.httpCodes = new ArrayList();
        this.httpCodes.addAll(httpCodes);
        this.successes = 0L;
        // A scan counts as a success only when the caller allows it and the outcome is SUCCESS.
        if (countAsSuccess && outcome == Outcome.SUCCESS) {
            this.successes = 1L;
        }
    }

    public final void addScan(Outcome outcome, long txBytes, long rxBytes, long value, IcapClient.Status2 status, List<Integer> httpCodes, boolean countAsSuccess) {
        super.record(outcome, txBytes, rxBytes, value);
        this.verdicts.add(status);
        this.httpCodes.addAll(httpCodes);
        if (countAsSuccess && outcome == Outcome.SUCCESS) {
            this.successes++;
        }
    }
}
