/*
 * Classifies a scan target from cached data and, when that is not final, from repeated online
 * lookups. scan() collects candidate profiles, fills them from the cache when setting ULSETT_z2 is
 * on, and classifies them. A final status returns at once. Otherwise it loops: it looks up when
 * connected, records query statistics, classifies again, and decides from the lookup status
 * whether to wait on the RetryTimeouts and retry. cancel() may run on another thread; it cancels
 * the lookup task and releases any retry wait in progress. applyResult turns the detection status
 * and flag into the record's verdict and result code.
 */
package app.scan;

import com.telteno.ufo.Infection;

import app.scan.ScanTally.DetectionResult;

import java.util.List;

/**
 * Ultralight scanning operations.
 */
public final class ScanProcessor
{
    /**
     * Read and written through the synchronized helpers, and cleared at the start of every scan.
     */
    private boolean cancelled = false;

    /**
     * Holds the RetryTimeouts only while scan() waits on it, so cancel() can release that wait.
     */
    private RetryTimeouts buffer = null;

    public final AuthLookupTask scanner;

    public ScanProcessor(AuthLookupTask parent)
    {
        this.scanner = parent;
    }

    private synchronized void setCancelled(boolean value)
    {
        this.cancelled = value;
    }

    private synchronized boolean isCancelled()
    {
        return this.cancelled;
    }

    /**
     * Determine detection result and result flag based on lookup result.
     *
     * @param result Ultralight result holder
     * @param detectionResult DetectionResult for determining result flag and detection code
     * @param cached true if result was from cache, otherwise false if truly ORSP (online) result
     */
    private static void applyResult(ScanRecord result, DetectionResult detectionResult, boolean cached)
    {
        // Statuses other than the three handled here leave the record unchanged.
        ScanService.ScanStatus status = detectionResult.status;

        if (status == ScanService.ScanStatus.INFECTED)
        {
            result.verdict = ScanRecord.Verdict.MALWARE;

            if (cached)
            {
                result.resultCode = ScanRecord.ResultCode.CACHE_DETECTION;
            }
            else
            {
                result.resultCode = ScanRecord.ResultCode.ORSP_DETECTION;
            }
        }
        else if (status == ScanService.ScanStatus.INFECTED_PUA)
        {
            result.verdict = ScanRecord.Verdict.PUA;

            if (cached)
            {
                result.resultCode = ScanRecord.ResultCode.CACHE_DETECTION;
            }
            else
            {
                result.resultCode = ScanRecord.ResultCode.ORSP_DETECTION;
            }
        }
        else if (status == ScanService.ScanStatus.CLEAN)
        {
            result.verdict = ScanRecord.Verdict.CLEAN;

            // Result flag by ordinal.
            switch (detectionResult.flag.ordinal())
            {
                // For example a CLEAN status with flag ordinal 1 from an online result gives
                // ORSP_101.
                case 0:
                {
                    if (cached)
                    {
                        result.resultCode = ScanRecord.ResultCode.CACHE_CLEAN;
                    }
                    else
                    {
                        result.resultCode = ScanRecord.ResultCode.ORSP_CLEAN;
                    }
                    break;
                }
                case 1:
                {
                    if (cached)
                    {
                        result.resultCode = ScanRecord.ResultCode.CACHE_101;
                    }
                    else
                    {
                        result.resultCode = ScanRecord.ResultCode.ORSP_101;
                    }
                    break;
                }
                case 2:
                {
                    // Ordinal 2 gives CACHE_NODETECTION whether or not the result was cached, and
                    // other ordinals leave the result code as it was.
                    result.resultCode = ScanRecord.ResultCode.CACHE_NODETECTION;
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final void cancel()
    {
        // The flag is set before taking the lock, so a scan loop checking it stops even while this
        // call waits for the lock.
        this.setCancelled(true);

        synchronized (this)
        {
            // Cancel the scanner.
            scanner.cancel();

            // Force exit on buffered timeout operation.
            if (this.buffer != null)
            {
                // Resetting the barrier ends a waitNextTimeout in progress, so the scan loop can
                // see the cancellation.
                this.buffer.barrier.reset();
            }
        }
    }

    /**
     * Driver for scanning core.
     *
     * @param target target to scan
     * @param blocklist infection info used when classifying results
     * @param retryTimeouts timeout configuration for retries
     * @param result detection result
     *
     * @return status
     */
    public final ScanService.ScanStatus scan(ScanTarget target, Infection blocklist,
            RetryTimeouts retryTimeouts, ScanRecord result)
    {
        // Status OK until proven otherwise.
        result.replyDetail = DetectionResult.ResultFlag.NORMAL;

        // Clearing the flag here means a cancel() made before this scan started has no effect on
        // it.
        setCancelled(false);

        DetectionResult detectionResult = new DetectionResult(ScanService.ScanStatus.UNKNOWN, result.replyDetail);

        // Collect candidate targets.
        List<WifiProfile> candidateSSIDs = ScanTally.collectTargets(target);

        // Nothing to scan.
        if (candidateSSIDs.size() == 0)
        {
            // With no candidates the status stays UNKNOWN and only replyDetail has been set on the
            // record.
            return detectionResult.status;
        }

        UltralightSettings settings = UltralightSettings.getInstance();
        if (settings.getBoolean("ULSETT_z2"))
        {
            AuthLookupTask.cache.open();

            for (WifiProfile profile : candidateSSIDs)
            {
                String ssid = profile.ssid;
                if ((ssid != null) && (ssid.length() != 0))
                {
                    ScanResult currentSsid = AuthLookupTask.cache.loadEntry(ssid);
                    if (currentSsid != null)
                    {
                        // A cache hit copies score, path and detail into the profile, and an entry
                        // of type 2 also marks it active.
                        profile.networkId = currentSsid.score;
                        profile.bssid = currentSsid.path;
                        profile.keyType = currentSsid.detail;
                        if (currentSsid.type == 2)
                        {
                            profile.active = true;
                        }
                    }
                }
            }

            // Classify targets from cached data.
            detectionResult = ScanTally.classify(target, candidateSSIDs, blocklist);
        }

        String message = "cfr: " + detectionResult.status.code + " " + detectionResult.flag.value + " (" + target.getMd5() + ")";
        if (message != null)
        {
            AppLog.info("Ultralight", message);
        }

        // Determine result if it is already final.
        ScanService.ScanStatus status = detectionResult.status;
        // A final status from cached data is reported as a cache result, without any online
        // lookup.
        if ((status == ScanService.ScanStatus.CANCELLED) || (status == ScanService.ScanStatus.CLEAN)
                || (status == ScanService.ScanStatus.INFECTED) || (status == ScanService.ScanStatus.INFECTED_PUA))
        {
            // Fill out final result.
            applyResult(result, detectionResult, true);

            // Set detection flag.
            result.replyDetail = detectionResult.flag;

            // Finally, we have a status to report.
            return detectionResult.status;
        }

        // Starts as ERROR, so if the scan is already cancelled and the loop never runs, the
        // cancelled check below decides the result.
        AuthLookupTask.LookupResult lookupResult = new AuthLookupTask.LookupResult(
            AuthLookupTask.LookupResult.Status2.ERROR, 0L, 0L, 0L);

        boolean retry = !isCancelled();
        ConnectionMonitor networkState = ConnectionMonitor.getInstance();
        while (retry)
        {
            if (networkState.isConnected(ScanService.appContext))
            {
                lookupResult = scanner.lookup(candidateSSIDs);

                QueryStats.Outcome outcome = QueryStats.Outcome.SUCCESS;

                // Map lookup status (by ordinal) to a query outcome.
                switch (lookupResult.status.ordinal())
                {
                    case 2:
                    case 4:
                    case 5:
                    {
                        outcome = QueryStats.Outcome.ERROR;
                        break;
                    }
                    case 3:
                    case 6:
                    {
                        outcome = QueryStats.Outcome.TIMEOUT;
                        break;
                    }
                    default:
                        break;
                }

                // Authentication timeouts are left out of the query statistics.
                if (lookupResult.status != AuthLookupTask.LookupResult.Status2.AUTHENTICATION_TIMEOUT)
                {
                    long expiry = lookupResult.cacheUntilMs;

                    long timestamp = lookupResult.timestampMs;

                    long elapsed = lookupResult.elapsedMs;

                    // Record query statistics.
                    QueryStats stats = result.queryStats;
                    // The first recorded lookup creates the statistics object, and later lookups
                    // add to it.
                    if (stats == null)
                    {
                        result.queryStats = new QueryStats(outcome, expiry, timestamp, elapsed);
                    }
                    else
                    {
                        stats.record(outcome, expiry, timestamp, elapsed);
                    }
                }
            }
            else
            {
                lookupResult.status = AuthLookupTask.LookupResult.Status2.ERROR_NO_NETWORK;
                // Without a network no lookup is made, and a timeout of 100 is added to the retry
                // configuration when one is given.
                if (retryTimeouts != null)
                {
                    retryTimeouts.addTimeout(100);
                }
            }

            // Determine result again (query may have completed).
            detectionResult = ScanTally.classify(target, candidateSSIDs, blocklist);

            // Set detection flag.
            result.replyDetail = detectionResult.flag;

            status = detectionResult.status;
            if ((status == ScanService.ScanStatus.CANCELLED) || (status == ScanService.ScanStatus.CLEAN)
                    || (status == ScanService.ScanStatus.INFECTED) || (status == ScanService.ScanStatus.INFECTED_PUA))
            {
                retry = false;
            }
            else
            {
                // Decide on retry by lookup status ordinal.
                switch (lookupResult.status.ordinal())
                {
                    case 2:
                    case 3:
                    case 6:
                    case 7:
                    {
                        if ((retryTimeouts != null) && ((retryTimeouts.remainingRetries > 0) || (retryTimeouts.overrideTimeout > 0L)))
                        {
                            // The buffer is set only for the length of the wait, so cancel() can
                            // reset its barrier.
                            this.buffer = retryTimeouts;
                            retry = retryTimeouts.waitNextTimeout();
                            this.buffer = null;
                        }
                        else
                        {
                            retry = false;
                        }
                        break;
                    }
                    case 0:
                    case 4:
                    case 5:
                    {
                        retry = false;
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        String finalMessage = "fr: " + detectionResult.status.code + " " + detectionResult.flag.value + " (" + target.getMd5() + ")";
        if (finalMessage != null)
        {
            AppLog.info("Ultralight", finalMessage);
        }

        // Processing cancelled.
        if ((lookupResult.status == AuthLookupTask.LookupResult.Status2.CANCELLED) || (this.cancelled))
        {
            return ScanService.ScanStatus.CANCELLED;
        }

        if (lookupResult.status == AuthLookupTask.LookupResult.Status2.EXPIRED)
        {
            return ScanService.ScanStatus.EXPIRED;
        }

        if (lookupResult.status == AuthLookupTask.LookupResult.Status2.AUTHENTICATION_TIMEOUT)
        {
            return ScanService.ScanStatus.AUTHENTICATION_ERROR;
        }

        status = detectionResult.status;
        if ((status != ScanService.ScanStatus.CANCELLED) && (status != ScanService.ScanStatus.CLEAN)
                && (status != ScanService.ScanStatus.INFECTED) && (status != ScanService.ScanStatus.INFECTED_PUA))
        {
            AuthLookupTask.LookupResult.Status2 lookupStatus = lookupResult.status;
            if (lookupStatus != AuthLookupTask.LookupResult.Status2.OK)
            {
                // Without a network the record is still filled as an online result; other lookup
                // failures return ERROR and leave the record unfilled.
                if (lookupStatus == AuthLookupTask.LookupResult.Status2.ERROR_NO_NETWORK)
                {
                    applyResult(result, detectionResult, false);

                    return ScanService.ScanStatus.ERROR_NO_NETWORK;
                }

                return ScanService.ScanStatus.ERROR;
            }
        }

        // Determine positive exit condition - referral or online result.
        applyResult(result, detectionResult,false);

        return detectionResult.status;
    }
}
