/*
 * Holds scan telemetry counters and round-trips them through a versioned JSON document stored in
 * UltralightSettings under ULSETT_z28. load reads that string and parses it. A wrong type tag, an
 * unparsable start time or any missing counter discards the stored document, and a fresh report
 * with a random UUID and the current time is used instead. toJson writes the same layout, handing
 * several nested sections to their own toJson methods, while parse fills the nested objects in
 * place. A key renamed on one side must therefore be renamed on the other. Start times use the
 * same UTC, US-locale millisecond pattern in both directions.
 */
package app.scan;

import com.telteno.upstream.PurchaseData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Telemetry counters which are stored as JSON in the settings.
 */
public final class TelemetryReport
{
    /**
     * Identifies the report. parse keeps the stored value, or generates a new one when the key is
     * absent.
     */
    final UUID uuid;
    /**
     * Start of the counting period, held as a private copy of the caller's Date.
     */
    Date startTime;

    /**
     * Files scanned, split by the trigger that started the scan. Each is read from and written to
     * a scanned_files_on_* key.
     */
    long filesScannedOnInstall;
    long filesScannedOnIdle;
    long filesScannedOnMemcardInsert;
    long filesScannedOnApicall;
    long filesScannedOnReboot;

    /**
     * Detection totals, stored together under the infections object.
     */
    long malwareInfections;
    long puaInfections;

    /**
     * Nested sections. The constructor creates every one of them, so parse can write into them
     * directly.
     */
    VerdictCounts scanVerdicts;
    LorspFrsStats lorspFrs;
    KarmaTelemetry.CacheCounters karmaSdk;
    StatsSnapshot scanbox;
    ElapsedRealtimeClockFactory.MetricsReport mind;
    PurchaseData doorman;
    IntervalTelemetry.DurationBuckets idleScanIntervals;
    UptimeTelemetry.EventCounters idleScanWaits;

    long unusedCounterA;
    long unusedCounterB;
    long unusedCounterC;
    long unusedCounterD;
    long unusedCounterE;
    long unusedCounterF;
    long unusedCounterG;
    long unusedCounterH;
    long unusedCounterI;
    long unusedCounterJ;
    long unusedCounterK;
    long unusedCounterL;
    long unusedCounterM;

    Date lastSeen;

    /**
     * Creates an instance of TelemetryReport with the given UUID
     * and start time.
     *
     * @param uuid The UUID to use.
     * @param startTime The start time to use.
     */
    public TelemetryReport(final UUID uuid, final Date startTime)
    {
        this.uuid = uuid;
        // Cloning means later changes to the caller's Date do not move this report's start time. A
        // null startTime throws NullPointerException here.
        this.startTime = (Date)startTime.clone();
        // Every section is allocated up front because parse and toJson use these objects without
        // null checks.
        lorspFrs = new LorspFrsStats();
        karmaSdk = new KarmaTelemetry.CacheCounters();
        scanbox = new StatsSnapshot();
        mind = new ElapsedRealtimeClockFactory.MetricsReport();
        doorman = new PurchaseData();
        scanVerdicts = new VerdictCounts();
        idleScanIntervals = new IntervalTelemetry.DurationBuckets();
        idleScanWaits = new UptimeTelemetry.EventCounters();
    }

    /**
     * Creates and loads an instance of TelemetryReport from the current settings.
     *
     * @return A new instance with settings retrieved from UltralightSettings.
     */
    public static TelemetryReport load()
    {
        // The stored string goes to parse whole. Any rejection there is handled below.
        final String stored = UltralightSettings.getInstance().getString("ULSETT_z28");
        TelemetryReport previous = parse(stored);

        // The fallback means load never returns null to its callers.
        if(previous == null) {
            // Stats parse failed. Restore to default (empty) state.
            previous = new TelemetryReport(UUID.randomUUID(), new Date());
        }

        return previous;
    }

    /**
     * Returns null instead of throwing on malformed JSON, a type other than ul-telemetry-v5, an
     * unparsable start_time or any missing counter. One bad field therefore discards the whole
     * stored report.
     */
    private static TelemetryReport parse(final String input)
    {
        final JSONTokener tokener = new JSONTokener(input);
        JSONObject root;
        try {
            root = (JSONObject)tokener.nextValue();
        } catch (JSONException e) {
            e.getMessage();
            return null;
        }

        try {
            // The type tag gates the layout: a document carrying any other tag is rejected
            // outright, not converted.
            if(root.getString("type").equals("ul-telemetry-v5") == false) {
                return null;
            }
        } catch (JSONException e) {
            e.getMessage();
            return null;
        }

        // Pattern, locale and zone must match toJson exactly. Note that the milliseconds follow a
        // colon rather than a dot.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date d;
        try {
            d = sdf.parse(root.getString("start_time"));
        } catch (ParseException e) {
            e.getMessage();
            return null;
        } catch (JSONException e) {
            e.getMessage();
            return null;
        }

        // uuid is optional. When it is missing, a fresh random UUID is used, so the loaded report
        // gets a new identity.
        UUID uuid = UUID.fromString(root.optString("uuid", UUID.randomUUID().toString()));

        try {
            // The constructor clones d and allocates empty sections, which the blocks below fill
            // in place.
            final TelemetryReport report = new TelemetryReport(uuid, d);

            report.filesScannedOnInstall = root.getLong("scanned_files_on_install");
            report.filesScannedOnIdle = root.getLong("scanned_files_on_idle");
            report.filesScannedOnMemcardInsert = root.getLong("scanned_files_on_memcard_insert");
            report.filesScannedOnApicall = root.getLong("scanned_files_on_apicall");
            report.filesScannedOnReboot = root.getLong("scanned_files_on_reboot");

            {
                final JSONObject inf = root.getJSONObject("infections");

                report.malwareInfections = inf.getLong("malware");
                report.puaInfections = inf.getLong("pua");
            }

            {
                // Key names do not always follow field names. For example, scanbox_no_detection
                // fills scanboxClean.
                final VerdictCounts vc = report.scanVerdicts;
                final JSONObject vdict = root.getJSONObject("scan_verdicts");

                vc.cacheClean        = vdict.getLong("cache_clean");
                vc.cache101          = vdict.getLong("cache_101");
                vc.cacheNoDetection  = vdict.getLong("cache_no_detection");
                vc.cacheDetection    = vdict.getLong("cache_detection");
                vc.orspClean         = vdict.getLong("orsp_clean");
                vc.orsp101           = vdict.getLong("orsp_101");
                vc.orspDetection     = vdict.getLong("orsp_detection");
                vc.karmaClean        = vdict.getLong("karma_clean");
                vc.karma101          = vdict.getLong("karma_101");
                vc.karmaDetection    = vdict.getLong("karma_detection");
                vc.scanboxDetection  = vdict.getLong("scanbox_detection");
                vc.scanboxClean      = vdict.getLong("scanbox_no_detection");
                vc.scanboxTooLarge   = vdict.getLong("scanbox_too_large");
                vc.scanboxIdleSizeExceeded = vdict.getLong("scanbox_idle_size_exceeded");
            }

            {
                final LorspFrsStats frs = report.lorspFrs;
                final JSONObject fes = root.getJSONObject("lorsp_frs");

                frs.queries  = fes.getLong("queries");
                frs.txBytes  = fes.getLong("tx_bytes");
                frs.rxBytes  = fes.getLong("rx_bytes");
                frs.errors   = fes.getLong("errors");
                frs.timeouts = fes.getLong("timeouts");

                // The RTT histogram reads its own sub-object through fromJson, so its key layout
                // is defined by that class.
                final JSONObject th = fes.getJSONObject("rtt_hist");
                frs.rttHist.fromJson(th);
            }

            {
                final KarmaTelemetry.CacheCounters ks = report.karmaSdk;
                final JSONObject kse  = root.getJSONObject("karma_sdk");

                ks.filesScanned = kse.getLong("files_scanned");
                ks.queries = kse.getLong("queries");
                ks.errors = kse.getLong("errors");
                ks.initializationErrors = kse.getLong("initialization_errors");

                ks.rttHist.fromJson(kse.getJSONObject("rtt_hist"));
                ks.errorCodes.fromJson(kse.getJSONObject("error_codes"));
            }

            {
                final StatsSnapshot sc = report.scanbox;
                final JSONObject sce = root.getJSONObject("scanbox");

                // The network counters sit in the snapshot's queryStats object, not on the
                // snapshot itself.
                final WallClockFactory.NetworkStats ncs = sc.queryStats;

                ncs.totalQueries = sce.getLong("total_queries");
                ncs.txBytes = sce.getLong("tx_bytes");
                ncs.rxBytes = sce.getLong("rx_bytes");
                ncs.totalErrors = sce.getLong("total_errors");
                ncs.timeouts = sce.getLong("timeouts");
                ncs.skeletonQueries = sce.getLong("skeleton_queries");

                sc.rttHist.fromJson(sce.getJSONObject("rtt_hist"));

                ErrorSummary es = sc.errors;
                JSONObject eo = sce.getJSONObject("error_summary");

                es.cancelled        = eo.getLong("cancelled");
                es.cantConnect      = eo.getLong("cant_connect");
                es.serverNotTrusted = eo.getLong("server_not_trusted");
                es.noContent        = eo.getLong("no_content");
                es.unexpected100    = eo.getLong("unexpected_100");
                es.unexpectedClose  = eo.getLong("unexpected_close");
                es.malformedReply   = eo.getLong("malformed_reply");
                es.readTimeout      = eo.getLong("read_timeout");
                es.scanReturnedError= eo.getLong("scan_returned_error");

                ReturnCodeCounts rc = sc.returnCodes;
                JSONObject ro = sce.getJSONObject("return_codes");

                // The keys are HTTP status numbers written as strings, plus the literal keys 5xx
                // and unknown.
                rc.code100 = ro.getLong("100");
                rc.code200 = ro.getLong("200");
                rc.code202 = ro.getLong("202");
                rc.code204 = ro.getLong("204");
                rc.code399 = ro.getLong("399");
                rc.code400 = ro.getLong("400");
                rc.code401 = ro.getLong("401");
                rc.code408 = ro.getLong("408");
                rc.code413 = ro.getLong("413");
                rc.code429 = ro.getLong("429");
                rc.code503 = ro.getLong("503");
                rc.code5xx = ro.getLong("5xx");
                rc.unknown = ro.getLong("unknown");
            }

            {
                final ElapsedRealtimeClockFactory.MetricsReport ms = report.mind;
                final JSONObject mso  = root.getJSONObject("mind");

                final WallClockFactory.NetworkStats mns = ms.wallStats;

                mns.totalQueries     = mso.getLong("total_queries");
                mns.txBytes        = mso.getLong("tx_bytes");
                mns.rxBytes        = mso.getLong("rx_bytes");
                mns.totalErrors      = mso.getLong("total_errors");
                mns.timeouts       = mso.getLong("timeouts");
                mns.skeletonQueries  = mso.getLong("skeleton_queries");

                ms.rttStats.fromJson(mso.getJSONObject("rtt_hist"));

                ScanCounts ec = ms.connectionErrors;
                JSONObject en = mso.getJSONObject("error_summary");

                ec.cancelled         = en.getLong("cancelled");
                ec.cantConnect       = en.getLong("cant_connect");
                ec.serverNotTrusted  = en.getLong("server_not_trusted");
                ec.noContent         = en.getLong("no_content");
                // This summary has an expired key where the scanbox summary has unexpected_100, so
                // the two error sections are not interchangeable.
                ec.expired           = en.getLong("expired");
                ec.unexpectedClose   = en.getLong("unexpected_close");
                ec.malformedReply    = en.getLong("malformed_reply");
                ec.readTimeout       = en.getLong("read_timeout");
                ec.scanReturnedError = en.getLong("scan_returned_error");

                // Malformed-reply counts come from a nested object inside error_summary, split
                // into preview and final cases.
                Histogram is = ec.histogram;
                JSONObject ei = en.getJSONObject("malformed_reply_details");

                is.previewEmpty            = ei.getLong("preview_empty");
                is.previewNoActionNoResult = ei.getLong("preview_no_action_no_result");
                is.previewNotJson          = ei.getLong("preview_not_json");
                is.finalEmpty              = ei.getLong("final_empty");
                is.finalNoResult           = ei.getLong("final_no_result");
                is.finalHasActionNoResult  = ei.getLong("final_has_action_no_result");
                is.finalHasActionHasResult = ei.getLong("final_has_action_has_result");
                is.finalNotJson            = ei.getLong("final_not_json");

                ms.returnCodes.fromJson(mso.getJSONObject("return_codes"));
            }

            {
                // The doorman section has three groups: the flat query counters, the counts per
                // return code under return_codes, and the counts per exception kind under
                // query_exceptions.
                final PurchaseData ds = report.doorman;
                final JSONObject dso  = root.getJSONObject("doorman");

                ds.queries = dso.getLong("queries");
                ds.timeouts = dso.getLong("timeouts");
                ds.errors = dso.getLong("errors");

                final JSONObject drco = dso.getJSONObject("return_codes");

                ds.returnCode200 = drco.getLong("200");
                ds.returnCode400 = drco.getLong("400");
                ds.returnCode401 = drco.getLong("401");
                ds.returnCode403 = drco.getLong("403");
                ds.returnCode429 = drco.getLong("429");
                ds.returnCode5xx = drco.getLong("5xx");
                ds.returnCodeOther = drco.getLong("other");

                final JSONObject deo = dso.getJSONObject("query_exceptions");

                ds.socketTimeoutExceptions = deo.getLong("socket_timeout_exceptions");
                ds.socketExceptions = deo.getLong("socket_exceptions");
                ds.endOfFileExceptions = deo.getLong("end_of_file_exceptions");
                ds.keyManagementExceptions = deo.getLong("key_management_exceptions");
                ds.noSuchAlgorithmExceptions = deo.getLong("no_such_algorithm_exceptions");
                ds.certificateExceptions = deo.getLong("certificate_exceptions");
                ds.nullPointerExceptions = deo.getLong("nullpointer_exceptions");
                ds.otherExceptions = deo.getLong("other_exceptions");
            }

            {
                // idle_scan wraps two histograms, matching the object toJson builds from
                // idleScanIntervals and idleScanWaits.
                final JSONObject is = root.getJSONObject("idle_scan");
                final IntervalTelemetry.DurationBuckets is0 = report.idleScanIntervals;

                {
                    final JSONObject ih = is.getJSONObject("interval_hist");

                    // parse expects exactly the key strings 0, 28, 52, 76, 124 and 172, mapped in
                    // that order to the six named buckets. A histogram written with other keys
                    // fails the whole parse.
                    is0.within1Day   = ih.getLong("0");
                    is0.within2Days  = ih.getLong("28");
                    is0.within3Days  = ih.getLong("52");
                    is0.within5Days  = ih.getLong("76");
                    is0.within7Days = ih.getLong("124");
                    is0.moreThan7Days = ih.getLong("172");
                }

                final UptimeTelemetry.EventCounters iw0 = report.idleScanWaits;

                {
                    final JSONObject iw = is.getJSONObject("wait_hist");

                    // The key strings 0, 1, 2, 4, 8 and 16 map in order to the six wait buckets.
                    iw0.under1Hour = iw.getLong("0");
                    iw0.under2Hours = iw.getLong("1");
                    iw0.under4Hours = iw.getLong("2");
                    iw0.under8Hours = iw.getLong("4");
                    iw0.under16Hours = iw.getLong("8");
                    iw0.over16Hours = iw.getLong("16");
                }
            }

            return report;
        } catch (JSONException e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * Builds the document that parse reads. It writes the type tag, uuid and UTC start_time, then
     * the flat counters, then the nested sections. Most sections are produced by the sections' own
     * toJson methods.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();

        root.put("type", "ul-telemetry-v5");
        root.put("uuid", uuid.toString());

        // Must stay identical to the pattern in parse, or stored start times will fail to parse
        // and reset the report.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        root.put("start_time", sdf.format(startTime));

        root.put("scanned_files_on_install", filesScannedOnInstall);
        root.put("scanned_files_on_idle", filesScannedOnIdle);
        root.put("scanned_files_on_memcard_insert", filesScannedOnMemcardInsert);
        root.put("scanned_files_on_apicall", filesScannedOnApicall);
        root.put("scanned_files_on_reboot", filesScannedOnReboot);

        {
            final JSONObject jo = new JSONObject();

            jo.put("malware", malwareInfections);
            jo.put("pua", puaInfections);

            root.put("infections", jo);
        }

        root.put("scan_verdicts", scanVerdicts.toJson());

        root.put("lorsp_frs", lorspFrs.toJson());
        root.put("karma_sdk", karmaSdk.toJson());
        root.put("scanbox",   scanbox.toJson());
        root.put("mind",      mind.toJson());
        root.put("doorman",   doorman.toJson());

        {
            // The idle_scan wrapper is needed because parse looks up both histograms inside this
            // object.
            JSONObject is = new JSONObject();

            is.put("interval_hist", idleScanIntervals.toJson());
            is.put("wait_hist", idleScanWaits.toJson());

            root.put("idle_scan", is);
        }

        return root;
    }

}
