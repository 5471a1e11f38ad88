/*
 * Bundles four groups of statistics into one object: the error summary, the network query totals,
 * the return-code counts and a round-trip-time histogram. toJson flattens them into a single JSON
 * report. Each group is created along with the snapshot, so toJson reads them without null checks
 * unless a field is replaced.
 */
package app.scan;


import org.json.JSONException;
import org.json.JSONObject;

final class StatsSnapshot {
    ErrorSummary errors = new ErrorSummary();
    WallClockFactory.NetworkStats queryStats = new WallClockFactory.NetworkStats();
    ReturnCodeCounts returnCodes = new ReturnCodeCounts();
    RttHistogram rttHist = new RttHistogram();

    public StatsSnapshot() {
    }

    /**
     * Top-level keys carry the query totals and the nested rtt_hist object, followed by the
     * error_summary and return_codes sub-objects built field by field. A JSONException from put or
     * from rttHist.toJson propagates to the caller.
     */
    final JSONObject toJson() throws JSONException {
        WallClockFactory.NetworkStats stats = this.queryStats;
        JSONObject json = new JSONObject();
        json.put("total_queries", stats.totalQueries);
        json.put("tx_bytes", stats.txBytes);
        json.put("rx_bytes", stats.rxBytes);
        json.put("total_errors", stats.totalErrors);
        json.put("timeouts", stats.timeouts);
        json.put("skeleton_queries", stats.skeletonQueries);
        json.put("rtt_hist", this.rttHist.toJson());
        // Each ErrorSummary counter is written under a snake_case key. A counter added to
        // ErrorSummary appears in the report only if a matching put is added here.
        ErrorSummary errorSummary = this.errors;
        JSONObject errorSummaryJson = new JSONObject();
        errorSummaryJson.put("cancelled", errorSummary.cancelled);
        errorSummaryJson.put("cant_connect", errorSummary.cantConnect);
        errorSummaryJson.put("server_not_trusted", errorSummary.serverNotTrusted);
        errorSummaryJson.put("no_content", errorSummary.noContent);
        errorSummaryJson.put("unexpected_100", errorSummary.unexpected100);
        errorSummaryJson.put("unexpected_close", errorSummary.unexpectedClose);
        errorSummaryJson.put("malformed_reply", errorSummary.malformedReply);
        errorSummaryJson.put("read_timeout", errorSummary.readTimeout);
        errorSummaryJson.put("scan_returned_error", errorSummary.scanReturnedError);
        json.put("error_summary", errorSummaryJson);
        ReturnCodeCounts codes = this.returnCodes;
        JSONObject returnCodesJson = new JSONObject();
        // Return-code keys are the numeric strings themselves plus the 5xx and unknown buckets, so
        // the JSON names do not depend on the Java field names.
        returnCodesJson.put("100", codes.code100);
        returnCodesJson.put("200", codes.code200);
        returnCodesJson.put("202", codes.code202);
        returnCodesJson.put("204", codes.code204);
        returnCodesJson.put("399", codes.code399);
        returnCodesJson.put("400", codes.code400);
        returnCodesJson.put("401", codes.code401);
        returnCodesJson.put("408", codes.code408);
        returnCodesJson.put("413", codes.code413);
        returnCodesJson.put("429", codes.code429);
        returnCodesJson.put("503", codes.code503);
        returnCodesJson.put("5xx", codes.code5xx);
        returnCodesJson.put("unknown", codes.unknown);
        json.put("return_codes", returnCodesJson);
        return json;
    }
}
