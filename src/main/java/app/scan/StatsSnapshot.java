package app.scan;

import com.google.android.gms.base.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects query statistics, an error summary and return-code counts, and turns them into JSON.
 */
final class StatsSnapshot {
    /**
     * Every part is created with the snapshot. The fields are package-private, though, and can be
     * replaced.
     */
    ErrorSummary errors = new ErrorSummary();
    R.aux queryStats = new R.aux();
    com.google.android.gms.common.R.if_ returnCodes = new com.google.android.gms.common.R.if_();
    R.IF rttHist = new R.IF();

    public StatsSnapshot() {
    }

    /**
     * The key names make up the output format. ErrorSummary fields are written one by one here, so
     * a new counter there also needs a line here.
     */
    final JSONObject toJson() throws JSONException {
        R.aux stats = this.queryStats;
        JSONObject json = new JSONObject();
        json.put("total_queries", stats.Ι);
        json.put("tx_bytes", stats.ɩ);
        json.put("rx_bytes", stats.ı);
        json.put("total_errors", stats.ǃ);
        json.put("timeouts", stats.ι);
        json.put("skeleton_queries", stats.Ɩ);
        json.put("rtt_hist", this.rttHist.ǃ());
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
        com.google.android.gms.common.R.if_ codes = this.returnCodes;
        // Keys are JSON strings, not numbers. Next to exact codes, the set also holds the
        // non-numeric keys "5xx" and "unknown".
        JSONObject returnCodesJson = new JSONObject();
        returnCodesJson.put("100", codes.ı);
        returnCodesJson.put("200", codes.ǃ);
        returnCodesJson.put("202", codes.Ι);
        returnCodesJson.put("204", codes.ɩ);
        returnCodesJson.put("399", codes.ι);
        returnCodesJson.put("400", codes.ɹ);
        returnCodesJson.put("401", codes.і);
        returnCodesJson.put("408", codes.І);
        returnCodesJson.put("413", codes.Ӏ);
        returnCodesJson.put("429", codes.Ɩ);
        returnCodesJson.put("503", codes.ȷ);
        returnCodesJson.put("5xx", codes.ɾ);
        returnCodesJson.put("unknown", codes.ɪ);
        json.put("return_codes", returnCodesJson);
        return json;
    }
}
