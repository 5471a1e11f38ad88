/*
 * Collects what one file scan produced, for telemetry: ScanWorker creates it with the trigger,
 * each lookup stage then sets resultCode, verdict and replyDetail, and the scanners export their
 * stats into it before UsageTelemetry records it.
 */
package app.scan;

import app.scan.ScanTally.DetectionResult.ResultFlag;

/**
 * Mutable record of one scan. Only trigger is fixed at construction; the other fields are filled
 * in later.
 */
public final class ScanRecord {
    final Trigger trigger;
    public ResultCode resultCode;
    public String errorMessage = null;
    public ScanTally serverReply;
    public ScanStats scanStats;
    public QueryStats queryStats;
    public ServerStats serverStats;
    public Verdict verdict;
    public ResultFlag replyDetail;
    public Tally details;

    /**
     * The prefix names the stage that settled the file: CACHE_ for the hash cache and SCANBOX_ for
     * either upload path, so a verdict from the cloud uploader is also recorded as SCANBOX_.
     */
    public enum ResultCode {
        UNKNOWN,
        CACHE_CLEAN,
        CACHE_101,
        CACHE_NODETECTION,
        CACHE_DETECTION,
        ORSP_CLEAN,
        ORSP_101,
        ORSP_DETECTION,
        KARMA_SDK_CLEAN,
        KARMA_SDK_101,
        KARMA_SDK_DETECTION,
        SCANBOX_DETECTION,
        SCANBOX_CLEAN,
        SCANBOX_TOO_LARGE,
        SCANBOX_IDLE_SIZE_EXCEEDED
    }

    public enum Trigger {
        ON_INSTALL,
        IDLE,
        API_CALL,
        MEMCARD_INSERTED,
        BOOT_SCAN
    }

    public enum Verdict {
        UNKNOWN,
        CLEAN,
        MALWARE,
        PUA
    }

    /**
     * Starts with UNKNOWN code and verdict and no reply detail. errorMessage stays null unless
     * set.
     */
    public ScanRecord(Trigger trigger) {
        this.trigger = trigger;
        this.resultCode = ResultCode.UNKNOWN;
        this.verdict = Verdict.UNKNOWN;
        this.replyDetail = null;
    }
}
