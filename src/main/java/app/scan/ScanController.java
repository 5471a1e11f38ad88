package app.scan;

import app.scan.ScanService.ScanStatus;
import app.scan.ScanTally.DetectionResult;
import app.scan.ScanTally.DetectionResult.ResultFlag;
import app.scan.ScanRecord.Verdict;
import app.scan.ScanTarget.FileType;
import app.scan.VerdictProvider.Result;
import app.scan.VerdictProvider.Result.Outcome;

import com.telteno.ufo.Infection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Looks up verdicts for a scan target, first from the local cache and then by querying the
 * verdict provider entry by entry, retrying when the timeouts allow it.
 */
public final class ScanController {

	private boolean cancelled = false;
	private RetryTimeouts retryPolicy = null;

	public final VerdictProvider cacheClient;
	private final ConnectionMonitor connectivity;

	public ScanController(VerdictProvider cacheClient) {
		this.cacheClient = cacheClient;
		this.connectivity = ConnectionMonitor.getInstance();
	}

	/**
	 * Convert the specified scan result into a verdict, and copy it to the specified result object.
	 *
	 * @param result           A result object representing a scan just finished.
	 * @param detection        The classification to convert.
	 * @param browsedKarmaSdk
	 *            {@code true} to return result code for cache detection. Otherwise, result
	 *            code for Karma SDK detection will be returned.
	 */
	private static void applyResult(ScanRecord result, DetectionResult detection,
									boolean browsedKarmaSdk) {
		// Statuses other than INFECTED, INFECTED_PUA and CLEAN leave the result object untouched.
		if (detection.status == ScanStatus.INFECTED) {
			result.verdict = Verdict.MALWARE;
			result.resultCode = browsedKarmaSdk ?
					ScanRecord.ResultCode.CACHE_DETECTION :
					ScanRecord.ResultCode.KARMA_SDK_DETECTION;
		} else if (detection.status == ScanStatus.INFECTED_PUA) {
			result.verdict = Verdict.PUA;
			result.resultCode = browsedKarmaSdk ?
					ScanRecord.ResultCode.CACHE_DETECTION :
					ScanRecord.ResultCode.KARMA_SDK_DETECTION;
		} else if (detection.status == ScanStatus.CLEAN){
			result.verdict = Verdict.CLEAN;
			// Only CLEAN results read the flag. Flag ordinal 2 always maps to CACHE_NODETECTION,
			// whatever browsedKarmaSdk is, and other ordinals leave resultCode unchanged.
			switch (detection.flag.ordinal()) {
			case 0:
				result.resultCode = browsedKarmaSdk ?
						ScanRecord.ResultCode.CACHE_CLEAN :
						ScanRecord.ResultCode.KARMA_SDK_CLEAN;
				break;
			case 1:
				result.resultCode = browsedKarmaSdk ?
						ScanRecord.ResultCode.CACHE_101 :
						ScanRecord.ResultCode.KARMA_SDK_101;
				break;
			case 2:
				result.resultCode = ScanRecord.ResultCode.CACHE_NODETECTION;
				break;
			}
		}
	}


	/**
	 * Queries verdicts for the entries of the given target, until one of them yields a final
	 * status or all entries are processed.
	 *
	 * @param scanTarget            Target whose entries are looked up.
	 * @param infection
	 *            Infection information passed on to the classification.
	 * @param timeouts
	 *            Cloud timeouts, may be {@code null}.
	 * @param scanResult
	 *            Scan result is copied to this given object.
	 */
	public final ScanStatus scan(ScanTarget scanTarget, Infection infection,
			RetryTimeouts timeouts, ScanRecord scanResult) {
		// Each scan starts uncancelled, which also clears a cancel() that arrived before this
		// call.
		setCancelled(false);
		ScanStatus reply = ScanStatus.UNKNOWN;

		int timeout1 = 2000;

		scanResult.replyDetail = ResultFlag.NORMAL;

		DetectionResult lastAttempt = new DetectionResult(reply, scanResult.replyDetail);
		List<WifiProfile> freshListToScan = ScanTally.collectTargets(scanTarget);
		// With no entries, neither the cache nor the provider is consulted.
		if (freshListToScan.size() == 0)
			return reply;

		boolean hopeForCache = UltralightSettings.getInstance().getBoolean("ULSETT_z2");
		if (hopeForCache) {
			//if anything is cached, then get local cache data
			VerdictProvider.cache.open();
			//load cached data
			for (WifiProfile hotspot : freshListToScan) {
				// Entries without an ssid cannot be looked up in the cache.
				if ((hotspot.ssid == null) || (hotspot.ssid.length() == 0))
					continue;
				ScanResult found = VerdictProvider.cache.loadEntry(hotspot.ssid);
				if (found != null) {
					//copy to hotspot, the infection scanning can be properly done
					hotspot.networkId = found.score;
					hotspot.bssid = found.path;
					hotspot.keyType = found.detail;
				}
			}
			lastAttempt = ScanTally.classify(scanTarget, freshListToScan, infection);
		}
		// A final status from the cache ends the scan here with cache result codes, and no
		// provider request is made.
		boolean keepGoing = (lastAttempt.status == ScanStatus.CANCELLED) //no further scan
				|| (lastAttempt.status == ScanStatus.CLEAN)
				|| (lastAttempt.status == ScanStatus.INFECTED)
				|| (lastAttempt.status == ScanStatus.INFECTED_PUA);
		if (keepGoing) {
			//can be returned instantly from here
			applyResult(scanResult, lastAttempt, true);
			scanResult.replyDetail = lastAttempt.flag;
			return lastAttempt.status;
		}

		keepGoing = !isCancelled();

		//goes forward with cache request
		Result lastCall = new Result();			//store the last cloud reply
		Iterator<WifiProfile> iterator = freshListToScan.iterator();
		WifiProfile pendingRetry = null;	//entry to query again after a wait
		WifiProfile queried = null;			//entry queried in the current pass
		String tag = "kfr1: "+lastAttempt.status.label+" "+lastAttempt.flag.value+" ("+scanTarget.getMd5()+")";
		if (tag != null)
			AppLog.info("Ultralight", tag);

		while (keepGoing) {
			/*
			 * Submit requests only while connected; otherwise record the missing network
			 * and let the retry handling below wait
			 */
			if (connectivity.isConnected(ScanService.appContext)) {
				// When entries run out while connected, UNKNOWN is returned at once, skipping the
				// closing log line and the cancellation check.
				if (pendingRetry == null && !iterator.hasNext()) {
					return ScanStatus.UNKNOWN;
				}
				WifiProfile nextScan = (pendingRetry != null) ? pendingRetry : iterator.next();
				pendingRetry = null;
				queried = nextScan;

				boolean trusted = false;
				if (scanTarget.getFileType() == FileType.APK) {
					ApkInfo apk = (ApkInfo) scanTarget;
					// Only APK targets can be trusted, and only for entries whose ssid names their
					// signer.
					trusted = apk.isSignedBy(nextScan.ssid);
				}
				lastCall = cacheClient.scan(nextScan, trusted);

				//collect data related to the returned structure in the result object
				int outcome = lastCall.status.ordinal();
				long timestamp = lastCall.timestamp;
				Tally scanned = scanResult.details;
				// The first reply creates the tally, and later replies are added to it.
				if (scanned == null) {
					scanResult.details = new Tally(outcome, timestamp);
				} else {
					scanned.add(outcome, timestamp);
				}

				ArrayList<WifiProfile> lastScan = new ArrayList<WifiProfile>();
				lastScan.add(nextScan);
				// Each queried entry is classified on its own.
				lastAttempt = ScanTally.classify(scanTarget, lastScan, infection);

				//finished here and found something
				boolean finished = (lastAttempt.status == ScanStatus.CANCELLED)
						|| (lastAttempt.status == ScanStatus.CLEAN)
						|| (lastAttempt.status == ScanStatus.INFECTED)
						|| (lastAttempt.status == ScanStatus.INFECTED_PUA);

				if (finished) {
					scanResult.replyDetail = lastAttempt.flag;
					applyResult(scanResult, lastAttempt, false);
					reply = lastAttempt.status;
					break;
				}
			} else {
				// Mark the missing network so the switch below decides whether to wait out the
				// added timeout or stop.
				lastCall.status = Outcome.ERROR_NO_NETWORK;
				queried = null;
				// No network connection. Just wait
				if (null != timeouts) {
					timeouts.addTimeout(300);
				}
			}

			// The ordinals in the first group wait for the pending timeout and then retry. Ordinal
			// 4 waits with a growing timeout. Ordinals 3 and 7 end the loop. Any other outcome
			// moves to the next entry without waiting.
			switch (lastCall.status.ordinal()) {
			case 1:
			case 2:
			case 5:
			case 6:
				// Wait for the pending timeout and retry, if retries remain
				if (null != timeouts
						&& ((timeouts.remainingRetries > 0) || (timeouts.overrideTimeout > 0))) {
					if (queried != null) {
						pendingRetry = queried;
					}
					// Exposed while waiting so that cancel() can reset its barrier during the
					// wait.
					retryPolicy = timeouts;
					keepGoing = timeouts.waitNextTimeout();
					retryPolicy = null;
					continue;
				}
				break;

			case 3:
			case 7:
				break;

			case 4:
				// Exponential backoff between retries
				if (null != timeouts
						&& ((timeouts.remainingRetries > 0) || (timeouts.overrideTimeout > 0))) {
					timeouts.addTimeout(timeout1);
					// The timeout doubles for each retry of this kind: 2000, 4000, 8000, and so
					// on.
					timeout1 <<= 1;
					retryPolicy = timeouts;
					keepGoing = timeouts.waitNextTimeout();
					retryPolicy = null;
					continue;
				}
				break;

			default:
				// Go on with the next entry right away
				continue;
			}
			keepGoing = false;
		}

		tag = "kfr2: "+lastAttempt.status.label+" "+lastAttempt.flag.value+" ("+scanTarget.getMd5()+")";
		if (tag != null)
			AppLog.info("Ultralight", tag);

		// Cancellation takes precedence over any verdict found in the loop.
		if (isCancelled())
			return ScanStatus.CANCELLED;

		return reply;
	}

	private synchronized boolean isCancelled() {
		return cancelled;
	}

	private synchronized void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/**
	 * Cancels the current file scan.
	 */
	public final synchronized void cancel() {
		// The cancelled flag is set only when a provider client exists.
		if (cacheClient != null) {
			cacheClient.cancel();
			setCancelled(true);
		}
		if(null != retryPolicy) {
			retryPolicy.barrier.reset();
		}
	}

}
