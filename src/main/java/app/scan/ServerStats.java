/*
 * Extends QueryStats with a per-reply status list, collected HTTP codes, a success count and
 * details of malformed replies. The constructor records the first reply and addReply records each
 * further one under the same rules.
 */
package app.scan;

import app.scan.ScanReply.ReplyIssue;
import app.scan.ScanReply.ReplyStatus;

import java.util.ArrayList;
import java.util.List;

public final class ServerStats extends QueryStats {
    public final List<ReplyStatus> triggers = new ArrayList();
    /**
     * Gets an entry only for MALFORMED_REPLY statuses, so its size equals the number of those
     * statuses in triggers.
     */
    public final List<ReplyIssue> malformedDetails;
    public long successes;
    public final List<Integer> httpCodes;

    public ServerStats(Outcome outcome, long txBytes, long rxBytes, List<Long> values, ReplyStatus replyStatus, List<Integer> httpCodes, boolean countAsSuccess, ReplyIssue replyIssue) {
        super(outcome, txBytes, rxBytes, values);
        this.triggers.add(replyStatus);
        this.httpCodes = new ArrayList();
        this.httpCodes.addAll(httpCodes);
        // successes stays at its default of 0 unless the caller allows counting and the outcome is
        // SUCCESS.
        if (countAsSuccess && outcome == Outcome.SUCCESS) {
            this.successes = 1;
        }
        this.malformedDetails = new ArrayList();
        if (replyStatus == ReplyStatus.MALFORMED_REPLY) {
            this.malformedDetails.add(replyIssue);
        }
    }

    public final void addReply(Outcome outcome, long txBytes, long rxBytes, List<Long> values, ReplyStatus replyStatus, List<Integer> httpCodes, boolean countAsSuccess, ReplyIssue replyIssue) {
        super.record(outcome, txBytes, rxBytes, values);
        this.triggers.add(replyStatus);
        this.httpCodes.addAll(httpCodes);
        if (countAsSuccess && outcome == Outcome.SUCCESS) {
            this.successes++;
        }
        if (replyStatus == ReplyStatus.MALFORMED_REPLY) {
            this.malformedDetails.add(replyIssue);
        }
    }
}
