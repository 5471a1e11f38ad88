/*
 * Counts scan failures by category. recordScan folds one ScanStats into the counters by walking
 * its verdict list and its HTTP codes, and add merges another summary into this one field by
 * field. The counters are package-private so StatsSnapshot.toJson can read them directly into its
 * error_summary object.
 */
package app.scan;

import java.util.Iterator;

public final class ErrorSummary {
    long cancelled;
    long cantConnect;
    long malformedReply;
    long noContent;
    long readTimeout;
    long scanReturnedError;
    long serverNotTrusted;
    long unexpected100;
    long unexpectedClose;

    /**
     * Each verdict is mapped by its enum ordinal: ordinals 1 to 8 each add one to a counter, and
     * ordinal 0 or any higher ordinal is ignored. Reordering the constants of IcapClient.Status2
     * would silently shift the counts.
     */
    public final void recordScan(ScanStats scanStats) {
        Iterator it = scanStats.verdicts.iterator();
        while (it.hasNext()) {
            switch (((IcapClient.Status2) it.next()).ordinal()) {
                case 1:
                    this.cancelled++;
                    break;
                case 2:
                    this.cantConnect++;
                    break;
                case 3:
                    this.serverNotTrusted++;
                    break;
                case 4:
                    this.noContent++;
                    break;
                case 5:
                    this.unexpected100++;
                    break;
                case 6:
                    this.unexpectedClose++;
                    break;
                case 7:
                    this.malformedReply++;
                    break;
                case 8:
                    this.readTimeout++;
                    break;
            }
        }
        Iterator codes = scanStats.httpCodes.iterator();
        while (codes.hasNext()) {
            int intValue = ((Integer) codes.next()).intValue();
            // Any code of 400 or above counts as a scan error except 413 and 429. So 404 or 503
            // adds one, while 413, 429 or 399 adds nothing.
            if (intValue > 399 && intValue != 429 && intValue != 413) {
                this.scanReturnedError++;
            }
        }
    }

    /**
     * Sums each counter, so 2 cancelled here plus 3 in the argument gives 5; the argument itself
     * is left unchanged.
     */
    public final void add(ErrorSummary errorSummary) {
        this.cancelled += errorSummary.cancelled;
        this.cantConnect += errorSummary.cantConnect;
        this.serverNotTrusted += errorSummary.serverNotTrusted;
        this.noContent += errorSummary.noContent;
        this.unexpected100 += errorSummary.unexpected100;
        this.unexpectedClose += errorSummary.unexpectedClose;
        this.malformedReply += errorSummary.malformedReply;
        this.readTimeout += errorSummary.readTimeout;
        this.scanReturnedError += errorSummary.scanReturnedError;
    }
}
