/*
 * Supplies a new elapsed-realtime clock on each get call. It also nests MetricsReport, which
 * gathers network counters, an RTT histogram, connection-error counts and return-code stats, and
 * serializes them all into one JSON object. The report's toJson builds on the NetworkStats JSON
 * and adds nested objects to it.
 */
package app.scan;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.time.Clock;

import org.json.JSONObject;

/**
 * Factory that supplies an {@link ElapsedRealtimeClock}.
 */
public final class ElapsedRealtimeClockFactory implements Factory<Clock> {
    @Override
    public final Clock get() {
        return new ElapsedRealtimeClock();
    }

    public static final class MetricsReport {
        /**
         * A shared factory instance held as a static on the report class; toJson does not use it.
         */
        public static final ElapsedRealtimeClockFactory INSTANCE = new ElapsedRealtimeClockFactory();
        public WallClockFactory.NetworkStats wallStats = new WallClockFactory.NetworkStats();
        public RttHistogram rttStats = new RttHistogram();
        public ScanCounts connectionErrors = new ScanCounts();
        public ReturnCodeStats.Counter returnCodes = new ReturnCodeStats.Counter();

        public final org.json.JSONObject toJson() throws org.json.JSONException {
            // The NetworkStats object becomes the top-level result, so its keys such as
            // total_queries and tx_bytes sit beside rtt_hist, error_summary and return_codes
            // instead of being nested.
            JSONObject json = wallStats.toJson();
            json.put("rtt_hist", this.rttStats.toJson());
            // The error counters are copied field by field into a new object under fixed
            // snake-case keys, so renaming a ScanCounts field does not change the JSON key.
            ScanCounts scanCounts = connectionErrors;
            JSONObject json2 = new org.json.JSONObject();
            json2.put("cancelled", scanCounts.cancelled);
            json2.put("cant_connect", scanCounts.cantConnect);
            json2.put("server_not_trusted", scanCounts.serverNotTrusted);
            json2.put("no_content", scanCounts.noContent);
            json2.put("expired", scanCounts.expired);
            json2.put("unexpected_close", scanCounts.unexpectedClose);
            json2.put("malformed_reply", scanCounts.malformedReply);
            json2.put("read_timeout", scanCounts.readTimeout);
            json2.put("scan_returned_error", scanCounts.scanReturnedError);
            // The malformed-reply breakdown goes one level deeper, under error_summary as
            // malformed_reply_details, so the full path is
            // error_summary.malformed_reply_details.preview_empty and so on.
            Histogram mReason = scanCounts.histogram;
            JSONObject json3 = new org.json.JSONObject();
            json3.put("preview_empty", mReason.previewEmpty);
            json3.put("preview_no_action_no_result", mReason.previewNoActionNoResult);
            json3.put("preview_not_json", mReason.previewNotJson);
            json3.put("final_empty", mReason.finalEmpty);
            json3.put("final_no_result", mReason.finalNoResult);
            json3.put("final_has_action_no_result", mReason.finalHasActionNoResult);
            json3.put("final_has_action_has_result", mReason.finalHasActionHasResult);
            json3.put("final_not_json", mReason.finalNotJson);
            json2.put("malformed_reply_details", json3);
            json.put("error_summary", json2);
            json.put("return_codes", this.returnCodes.toJson());
            return json;
        }
    }
}
