/*
 * Counts scan and network telemetry in one TelemetryReport held by a process-wide singleton, and
 * after each update stores it as indented JSON in the ULSETT_z28 setting. The ULSETT_a5 setting
 * turns collection on and off through the listener callback. While it is off, every record method
 * returns at once and the stored JSON is blanked. recordEvent, recordInterval and recordUptime
 * each add one observation to fixed buckets and counters. takeSnapshot hands out the current
 * report, swaps in a fresh one and suspends saving until commitSnapshot; a failed commit first
 * adds the counters of TelemetryReport.load() onto the fresh report, then saves.
 */
package app.scan;

import android.content.Context;

import com.telteno.upstream.PurchaseData;

import java.util.Date;

import org.json.JSONException;

/**
 * All methods are thread safe. The update functions can be called from any
 * thread. takeSnapshot/commitSnapshot should always be called in pairs.
 */
public final class UsageTelemetry implements UltralightSettings.SettingListener {

    /**
     * Created lazily by getInstance under the class lock, so the constructor's side effects run
     * once per process.
     */
    private static UsageTelemetry instance;

    /**
     * Follows setting ULSETT_a5. When it is false, stats may be null, and each record method,
     * takeSnapshot and commitSnapshot return before reading stats.
     */
    private boolean enabled;
    /**
     * The report now being filled. takeSnapshot and setEnabled(true) replace it whole; disabling
     * sets it to null.
     */
    private TelemetryReport stats;
    /**
     * True between a takeSnapshot that returned a report and the next commitSnapshot. Meanwhile
     * updates still go into stats, saveTelemetry is skipped, and a second takeSnapshot returns
     * null.
     */
    private boolean snapshotPending = false;

    private UsageTelemetry(Context context) {
        UltralightSettings ss = UltralightSettings.getInstance();
        // Registers this object for changes to ULSETT_a5 so onSettingChanged can switch collection
        // at runtime; nothing in this class removes the registration.
        ss.addListener("ULSETT_a5", this);
        enabled = ss.getBoolean("ULSETT_a5");
        // Deletes ultralight_telemetry.dat from app-private storage on each construction, which
        // the singleton limits to once per process; the report itself is kept in the settings
        // store by saveTelemetry.
        context.deleteFile("ultralight_telemetry.dat");
        // When collection starts disabled, stats stays null, and no method reads it until
        // setEnabled(true) assigns a loaded report.
        if (enabled)
            stats = TelemetryReport.load();
    }

    /**
     * Synchronized on the class, so concurrent first calls build one instance. Only the
     * constructing call uses the context; later calls ignore it.
     */
    public static synchronized UsageTelemetry getInstance(Context context) {
        if (instance == null)
            instance = new UsageTelemetry(context);
        return instance;
    }

    /**
     * Runs under this object's lock, so it cannot interleave with a record method or a snapshot.
     * Enabling replaces stats with the result of TelemetryReport.load() and discards any in-memory
     * counts. The flag is assigned last, after stats is set.
     */
    private synchronized void setEnabled(boolean enabled) {
        if (!enabled) {
            stats = null;
            // Overwrites the persisted report with an empty string, so no old counts stay stored
            // while collection is off.
            UltralightSettings.getInstance().setString("ULSETT_z28", "");
        } else
            stats = TelemetryReport.load();
        this.enabled = enabled;
    }

    /**
     * Adds one idle-scan interval to the six day buckets of stats.idleScanIntervals, then saves
     * unless a snapshot is pending.
     */
    public synchronized void recordInterval(long usageIntervalMillis) {
        if (!enabled) return;

        IntervalTelemetry.DurationBuckets b = stats.idleScanIntervals;
        // 86,400,000 ms, so days / 6 is 14,400,000 and the first bound is 100,800,000 ms. Example:
        // 30 hours (108,000,000 ms) fails the first test and is below the second bound of
        // 187,200,000 ms, so it lands in within2Days. Zero or negative values land in within1Day.
        long days = (60 * 60 * 24 * 1000L);

        // Each bound is a whole number of days plus four hours.
        if (usageIntervalMillis < days + days / 6)
            b.within1Day += 1;
        else if (usageIntervalMillis < days * 2 + days / 6)
            b.within2Days += 1;
        else if (usageIntervalMillis < days * 3 + days / 6)
            b.within3Days += 1;
        else if (usageIntervalMillis < days * 5 + days / 6)
            b.within5Days += 1;
        else if (usageIntervalMillis < days * 7 + days / 6)
            b.within7Days += 1;
        else
            b.moreThan7Days += 1;

        // While a snapshot is out, the stored JSON keeps its contents from snapshot time. The new
        // count lives only in memory until commitSnapshot saves it.
        if (!snapshotPending)
            saveTelemetry();
    }

    /**
     * Returns null if a snapshot is already pending or collection is off, so callers must check
     * for null. Every non-null result needs a matching commitSnapshot, or saving stays suspended
     * for all record methods.
     */
    public synchronized TelemetryReport takeSnapshot() {
        if (snapshotPending) return null;
        if (!enabled) return null;

        snapshotPending = true;
        TelemetryReport r = stats;
        // Stamps the outgoing report with the current time. The fresh report is then built from
        // the same uuid and lastSeen values.
        r.lastSeen = new Date();
        // Later counts go into this new report. The returned report is no longer referenced by
        // this class, so the caller owns it.
        stats = new TelemetryReport(r.uuid, r.lastSeen);
        return r;
    }

    @Override
    public void onSettingChanged(String settId, Object newValue) {
        // Only ULSETT_a5 is handled. The cast unboxes newValue, so a null or non-Boolean value
        // throws here. This method is not synchronized, but setEnabled is.
        if ("ULSETT_a5".equals(settId))
            setEnabled((Boolean)newValue);
    }

    /**
     * Ends a snapshot begun by takeSnapshot; a call with nothing pending does nothing. The flag is
     * cleared before the enabled check, so turning collection off during a snapshot still lets a
     * later takeSnapshot proceed. On success, only the fresh report is saved over the stored one.
     */
    public synchronized void commitSnapshot(boolean success) {
        if (!snapshotPending) return;
        snapshotPending = false;
        // When disabled, nothing is merged or saved, and the handed-out report's counts are not
        // restored.
        if (!enabled) return;

        if (!success) {
            // Counters from the report returned by TelemetryReport.load() are added onto those
            // gathered since the snapshot, and its start time is adopted. The next report
            // therefore spans both periods. Any counter left out of the blocks below would be lost
            // on a failed commit.
            TelemetryReport deduped = TelemetryReport.load();
            // Time range update
            stats.startTime = deduped.startTime;
            // Counters
            stats.filesScannedOnInstall += deduped.filesScannedOnInstall;
            stats.filesScannedOnIdle += deduped.filesScannedOnIdle;
            stats.filesScannedOnMemcardInsert += deduped.filesScannedOnMemcardInsert;
            stats.filesScannedOnApicall += deduped.filesScannedOnApicall;
            stats.filesScannedOnReboot += deduped.filesScannedOnReboot;
            stats.malwareInfections += deduped.malwareInfections;
            stats.puaInfections += deduped.puaInfections;
            stats.unusedCounterF += deduped.unusedCounterF;
            stats.unusedCounterD += deduped.unusedCounterD;
            stats.unusedCounterM += deduped.unusedCounterM;
            stats.unusedCounterH += deduped.unusedCounterH;
            stats.unusedCounterG += deduped.unusedCounterG;
            stats.unusedCounterL += deduped.unusedCounterL;
            stats.unusedCounterI += deduped.unusedCounterI;
            stats.unusedCounterB += deduped.unusedCounterB;
            stats.unusedCounterK += deduped.unusedCounterK;
            stats.unusedCounterA += deduped.unusedCounterA;
            stats.unusedCounterJ += deduped.unusedCounterJ;
            stats.unusedCounterE += deduped.unusedCounterE;
            stats.unusedCounterC += deduped.unusedCounterC;
            // Other
            {
                // LorspFrs counters add field by field; the RTT histogram combines through merge.
                LorspFrsStats to = stats.lorspFrs;
                LorspFrsStats from = deduped.lorspFrs;
                to.queries += from.queries;
                to.txBytes += from.txBytes;
                to.rxBytes += from.rxBytes;
                to.errors += from.errors;
                to.timeouts += from.timeouts;
                to.rttHist.merge(from.rttHist);
            }
            {
                KarmaTelemetry.CacheCounters to = stats.karmaSdk;
                KarmaTelemetry.CacheCounters from = deduped.karmaSdk;
                to.filesScanned += from.filesScanned;
                to.queries += from.queries;
                to.errors += from.errors;
                to.initializationErrors += from.initializationErrors;
                to.rttHist.merge(from.rttHist);
                to.errorCodes.merge(from.errorCodes);
            }
            {
                // Scanbox network counts and every HTTP code bucket add field by field. The error
                // summary is combined with add rather than merge.
                StatsSnapshot to = stats.scanbox;
                StatsSnapshot from = deduped.scanbox;
                WallClockFactory.NetworkStats toQueries = to.queryStats;
                WallClockFactory.NetworkStats fromQueries = from.queryStats;
                toQueries.totalQueries += fromQueries.totalQueries;
                toQueries.txBytes += fromQueries.txBytes;
                toQueries.rxBytes += fromQueries.rxBytes;
                toQueries.totalErrors += fromQueries.totalErrors;
                toQueries.timeouts += fromQueries.timeouts;
                toQueries.skeletonQueries += fromQueries.skeletonQueries;
                to.rttHist.merge(from.rttHist);
                to.errors.add(from.errors);
                ReturnCodeCounts toCodes = to.returnCodes;
                ReturnCodeCounts fromCodes = from.returnCodes;
                toCodes.code100 += fromCodes.code100;
                toCodes.code200 += fromCodes.code200;
                toCodes.code202 += fromCodes.code202;
                toCodes.code204 += fromCodes.code204;
                toCodes.code399 += fromCodes.code399;
                toCodes.code400 += fromCodes.code400;
                toCodes.code401 += fromCodes.code401;
                toCodes.code408 += fromCodes.code408;
                toCodes.code413 += fromCodes.code413;
                toCodes.code429 += fromCodes.code429;
                toCodes.code503 += fromCodes.code503;
                toCodes.code5xx += fromCodes.code5xx;
                toCodes.unknown += fromCodes.unknown;
            }
            {
                // For the mind group, wall-clock network counts, connection error kinds and
                // reply-shape histogram fields add one by one, while RTT stats and return codes
                // combine through merge.
                ElapsedRealtimeClockFactory.MetricsReport to = stats.mind;
                ElapsedRealtimeClockFactory.MetricsReport from = deduped.mind;
                WallClockFactory.NetworkStats toWall = to.wallStats;
                WallClockFactory.NetworkStats fromWall = from.wallStats;
                toWall.totalQueries += fromWall.totalQueries;
                toWall.txBytes += fromWall.txBytes;
                toWall.rxBytes += fromWall.rxBytes;
                toWall.totalErrors += fromWall.totalErrors;
                toWall.timeouts += fromWall.timeouts;
                toWall.skeletonQueries += fromWall.skeletonQueries;
                to.rttStats.merge(from.rttStats);
                ScanCounts toCounts = to.connectionErrors;
                ScanCounts fromCounts = from.connectionErrors;
                toCounts.cancelled += fromCounts.cancelled;
                toCounts.cantConnect += fromCounts.cantConnect;
                toCounts.serverNotTrusted += fromCounts.serverNotTrusted;
                toCounts.noContent += fromCounts.noContent;
                toCounts.expired += fromCounts.expired;
                toCounts.unexpectedClose += fromCounts.unexpectedClose;
                toCounts.malformedReply += fromCounts.malformedReply;
                toCounts.readTimeout += fromCounts.readTimeout;
                toCounts.scanReturnedError += fromCounts.scanReturnedError;
                Histogram toHist = toCounts.histogram;
                Histogram fromHist = fromCounts.histogram;
                toHist.previewEmpty += fromHist.previewEmpty;
                toHist.previewNoActionNoResult += fromHist.previewNoActionNoResult;
                toHist.previewNotJson += fromHist.previewNotJson;
                toHist.finalEmpty += fromHist.finalEmpty;
                toHist.finalNoResult += fromHist.finalNoResult;
                toHist.finalHasActionNoResult += fromHist.finalHasActionNoResult;
                toHist.finalHasActionHasResult += fromHist.finalHasActionHasResult;
                toHist.finalNotJson += fromHist.finalNotJson;
                to.returnCodes.merge(from.returnCodes);
            }
            {
                // Doorman counters from the loaded report add into the same-named fields one for
                // one.
                PurchaseData to = stats.doorman;
                PurchaseData from = deduped.doorman;
                to.queries += from.queries;
                to.timeouts += from.timeouts;
                to.errors += from.errors;
                to.socketTimeoutExceptions += from.socketTimeoutExceptions;
                to.socketExceptions += from.socketExceptions;
                to.endOfFileExceptions += from.endOfFileExceptions;
                to.keyManagementExceptions += from.keyManagementExceptions;
                to.noSuchAlgorithmExceptions += from.noSuchAlgorithmExceptions;
                to.certificateExceptions += from.certificateExceptions;
                to.nullPointerExceptions += from.nullPointerExceptions;
                to.otherExceptions += from.otherExceptions;
                to.returnCode200 += from.returnCode200;
                to.returnCode400 += from.returnCode400;
                to.returnCode401 += from.returnCode401;
                to.returnCode403 += from.returnCode403;
                to.returnCode429 += from.returnCode429;
                to.returnCode5xx += from.returnCode5xx;
                to.returnCodeOther += from.returnCodeOther;
            }
            {
                VerdictCounts to = stats.scanVerdicts;
                VerdictCounts from = deduped.scanVerdicts;
                to.cacheDetection += from.cacheDetection;
                to.cacheNoDetection += from.cacheNoDetection;
                to.cacheClean += from.cacheClean;
                to.cache101 += from.cache101;
                to.orspDetection += from.orspDetection;
                to.orspClean += from.orspClean;
                to.orsp101 += from.orsp101;
                to.karmaDetection += from.karmaDetection;
                to.karmaClean += from.karmaClean;
                to.karma101 += from.karma101;
                to.scanboxDetection += from.scanboxDetection;
                to.scanboxClean += from.scanboxClean;
                to.scanboxTooLarge += from.scanboxTooLarge;
                to.scanboxIdleSizeExceeded += from.scanboxIdleSizeExceeded;
            }
            {
                // Interval and uptime buckets are summed bucket by bucket, so counts from
                // recordInterval and recordUptime carry over after a failed commit.
                IntervalTelemetry.DurationBuckets to = stats.idleScanIntervals;
                IntervalTelemetry.DurationBuckets from = deduped.idleScanIntervals;
                to.within1Day += from.within1Day;
                to.within2Days += from.within2Days;
                to.within3Days += from.within3Days;
                to.within5Days += from.within5Days;
                to.within7Days += from.within7Days;
                to.moreThan7Days += from.moreThan7Days;
            }
            {
                UptimeTelemetry.EventCounters to = stats.idleScanWaits;
                UptimeTelemetry.EventCounters from = deduped.idleScanWaits;
                to.under1Hour += from.under1Hour;
                to.under2Hours += from.under2Hours;
                to.under4Hours += from.under4Hours;
                to.under8Hours += from.under8Hours;
                to.under16Hours += from.under16Hours;
                to.over16Hours += from.over16Hours;
            }
        }

        // Runs in both outcomes. After success, this writes the fresh report over the one that was
        // handed out.
        saveTelemetry();
    }

    /**
     * Sorts an uptime into six ranges whose upper bounds are 1, 2, 4, 8 and 16 hours (3,600,000 ms
     * per hour). Example: 5 hours (18,000,000 ms) is not below 14,400,000 but is below 28,800,000,
     * so under8Hours grows.
     */
    public synchronized void recordUptime(long uptimeMillis) {
        if (!enabled) return;
        UptimeTelemetry.EventCounters b = stats.idleScanWaits;
        if (uptimeMillis < 1000L * 60L * 60L)
            b.under1Hour ++;
        else if (uptimeMillis < 1000L * 60L * 60L * 2)
            b.under2Hours ++;
        else if (uptimeMillis < 1000L * 60L * 60L * 4)
            b.under4Hours ++;
        else if (uptimeMillis < 1000L * 60L * 60L * 8)
            b.under8Hours ++;
        else if (uptimeMillis < 1000L * 60L * 60L * 16)
            b.under16Hours ++;
        else
            b.over16Hours ++;

        // Same rule as recordInterval: no save while a snapshot is pending.
        if (!snapshotPending)
            saveTelemetry();
    }

    /**
     * Adds one ScanRecord to the report. It counts the trigger and verdict, then each optional
     * stats group that is non-null, then the result code, and saves unless a snapshot is pending.
     */
    public synchronized void recordEvent(ScanRecord scanResult) {
        if (!enabled) return;

        TelemetryReport r = stats;
        // Trigger ordinals 0 to 4 each select one per-trigger file counter; any other ordinal
        // counts no file.
        switch (scanResult.trigger.ordinal()) {
            case 0:
                r.filesScannedOnInstall ++;
                break;
            case 1:
                r.filesScannedOnIdle ++;
                break;
            case 2:
                r.filesScannedOnApicall ++;
                break;
            case 3:
                r.filesScannedOnMemcardInsert ++;
                break;
            case 4:
                r.filesScannedOnReboot ++;
                break;
        }

        // Only verdict ordinals 2 and 3 are counted, as malware and PUA; other verdicts leave both
        // unchanged.
        switch (scanResult.verdict.ordinal()) {
            case 2:
                r.malwareInfections ++;
                break;
            case 3:
                r.puaInfections++;
                break;
        }

        if (scanResult.queryStats != null) {
            // Inside this block the local stats hides the field of the same name, so the report is
            // reached through r.
            QueryStats stats = scanResult.queryStats;
            LorspFrsStats l = r.lorspFrs;
            l.queries += stats.total;
            l.rxBytes += stats.rxBytes;
            l.txBytes += stats.txBytes;
            l.errors += stats.errors;
            l.timeouts += stats.timeouts;
            l.rttHist.add(stats.values);
        }

        if (scanResult.details != null) {
            Tally tally = scanResult.details;
            KarmaTelemetry.CacheCounters k = r.karmaSdk;
            // filesScanned grows by one per event that has details, while queries, errors and
            // initialization errors add the tally's own counts.
            k.filesScanned++;
            k.queries += tally.count;
            k.errors += tally.nonZeroCount;
            k.initializationErrors += tally.minusOneCount;
            k.rttHist.add(tally.longValues);
            k.errorCodes.add(tally.intValues);
        }

        if (scanResult.scanStats != null) {
            ScanStats s = scanResult.scanStats;
            StatsSnapshot b = r.scanbox;
            {
                WallClockFactory.NetworkStats to = b.queryStats;
                to.totalQueries += s.total;
                to.txBytes += s.txBytes;
                to.rxBytes += s.rxBytes;
                to.totalErrors += s.errors;
                to.timeouts += s.timeouts;
                // skeletonQueries receives the successes count from the scan stats.
                to.skeletonQueries += s.successes;
            }
            b.rttHist.add(s.values);
            // The error summary is updated from the whole ScanStats object, not from single
            // fields.
            b.errors.recordScan(s);
            {
                ReturnCodeCounts to = b.returnCodes;
                // Each HTTP code is counted once. -1 is skipped, listed codes go to their own
                // bucket, other codes from 500 to 599 go to code5xx, and the rest go to unknown.
                // Example: 502 goes to code5xx, 503 only to code503, 404 to unknown.
                for (int httpCode: s.httpCodes) {
                    switch (httpCode) {
                        case -1:
                            // Not counted.
                            break;
                        case 100:
                            to.code100++;
                            break;
                        case 200:
                            to.code200++;
                            break;
                        case 202:
                            to.code202++;
                            break;
                        case 204:
                            to.code204++;
                            break;
                        case 399:
                            to.code399++;
                            break;
                        case 400:
                            to.code400++;
                            break;
                        case 401:
                            to.code401++;
                            break;
                        case 408:
                            to.code408++;
                            break;
                        case 413:
                            to.code413++;
                            break;
                        case 429:
                            to.code429++;
                            break;
                        case 503:
                            to.code503++;
                            break;
                        default:
                            if (httpCode >= 500 && httpCode <= 599) {
                                // All 5xx but 503 - server errors.
                                to.code5xx++;
                                break;
                            }
                            to.unknown++;
                            break;
                    }
                }
            }
        }

        if (scanResult.serverStats != null) {
            ServerStats s = scanResult.serverStats;
            ElapsedRealtimeClockFactory.MetricsReport b = r.mind;
            {
                WallClockFactory.NetworkStats to = b.wallStats;
                to.totalQueries += s.total;
                to.txBytes += s.txBytes;
                to.rxBytes += s.rxBytes;
                to.totalErrors += s.errors;
                to.timeouts += s.timeouts;
                to.skeletonQueries += s.successes;
            }
            b.rttStats.add(s.values);
            {
                ScanCounts to = b.connectionErrors;
                // Reply status ordinals 1 to 8 each map to one connection-error counter; ordinal 0
                // and any above 8 are not counted.
                for (ScanReply.ReplyStatus status: s.triggers) {
                    switch (status.ordinal()) {
                        case 1:
                            to.cancelled++;
                            break;
                        case 2:
                            to.cantConnect++;
                            break;
                        case 3:
                            to.serverNotTrusted++;
                            break;
                        case 4:
                            to.noContent++;
                            break;
                        case 5:
                            to.expired++;
                            break;
                        case 6:
                            to.unexpectedClose++;
                            break;
                        case 7:
                            to.malformedReply++;
                            break;
                        case 8:
                            to.readTimeout++;
                            break;
                    }
                }
                // Codes of 400 and above count as scan errors except 401, 413 and 429; for example
                // 404 and 500 count, 429 does not. The same list is also added whole to
                // returnCodes below.
                for (int code: s.httpCodes) {
                    if (code >= 400 && code != 401 && code != 413 && code != 429)
                        to.scanReturnedError++;
                }
                Histogram h = to.histogram;
                // Malformed-reply issue ordinals 1 to 8 each hit one histogram field; ordinal 0
                // and others are skipped.
                for (ScanReply.ReplyIssue issue: s.malformedDetails) {
                    switch (issue.ordinal()) {
                        case 1:
                            h.previewNoActionNoResult++;
                            break;
                        case 2:
                            h.previewEmpty++;
                            break;
                        case 3:
                            h.previewNotJson++;
                            break;
                        case 4:
                            h.finalNoResult++;
                            break;
                        case 5:
                            h.finalHasActionNoResult++;
                            break;
                        case 6:
                            h.finalHasActionHasResult++;
                            break;
                        case 7:
                            h.finalEmpty++;
                            break;
                        case 8:
                            h.finalNotJson++;
                            break;
                    }
                }
            }
            b.returnCodes.add(s.httpCodes);
        }

        if (scanResult.serverReply != null) {
            ScanTally s = scanResult.serverReply;
            PurchaseData b = r.doorman;
            // Each ScanTally field is added to the doorman counter on the same line, paired as
            // written here.
            b.queries += s.fileCount;
            b.timeouts += s.threatCount;
            b.errors += s.elapsedMs;
            b.socketTimeoutExceptions += s.archiveCount;
            b.socketExceptions += s.scanDepth;
            b.endOfFileExceptions += s.cleanCount;
            b.keyManagementExceptions += s.bytesScanned;
            b.noSuchAlgorithmExceptions += s.unknownCount;
            b.certificateExceptions += s.maxDepth;
            b.nullPointerExceptions += s.skippedCount;
            b.otherExceptions += s.totalSize;
            // -1 is skipped; 200, 400, 401, 403 and 429 have their own buckets; 500 to 599 go to
            // returnCode5xx; anything else, such as 404, goes to returnCodeOther.
            for (int replyCode: s.detectionIds) {
                switch (replyCode) {
                    case -1:
                        // Not counted.
                        break;
                    case 200:
                        b.returnCode200++;
                        break;
                    case 403:
                        b.returnCode403++;
                        break;
                    case 429:
                        b.returnCode429++;
                        break;
                    case 400:
                        b.returnCode400++;
                        break;
                    case 401:
                        b.returnCode401++;
                        break;
                    default:
                        if (replyCode >= 500 & replyCode <= 599)
                            b.returnCode5xx++;
                        else
                            b.returnCodeOther++;
                        break;
                }
            }
        }

        VerdictCounts v = r.scanVerdicts;
        // Result-code ordinals 1 to 14 each increment one verdict counter; ordinal 0 counts
        // nothing.
        switch (scanResult.resultCode.ordinal()) {
            case 1:
                v.cacheDetection ++;
                break;
            case 2:
                v.cacheNoDetection ++;
                break;
            case 3:
                v.cacheClean ++;
                break;
            case 4:
                v.cache101 ++;
                break;
            case 5:
                v.orspDetection++;
                break;
            case 6:
                v.orspClean++;
                break;
            case 7:
                v.orsp101++;
                break;
            case 8:
                v.karmaDetection++;
                break;
            case 9:
                v.karmaClean++;
                break;
            case 10:
                v.karma101++;
                break;
            case 11:
                v.scanboxDetection++;
                break;
            case 12:
                v.scanboxClean++;
                break;
            case 13:
                v.scanboxTooLarge++;
                break;
            case 14:
                v.scanboxIdleSizeExceeded++;
                break;
        }

        if (!snapshotPending)
            saveTelemetry();
    }

    /**
     * Writes the whole report as JSON indented by four spaces into setting ULSETT_z28. It takes no
     * lock itself and is called only from synchronized methods that have already checked enabled.
     * On a JSONException the trace is printed and setString is never reached, so the stored value
     * stays as it was.
     */
    private void saveTelemetry() {
        TelemetryReport r = stats;
        UltralightSettings store = UltralightSettings.getInstance();
        try {
            store.setString("ULSETT_z28", r.toJson().toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
