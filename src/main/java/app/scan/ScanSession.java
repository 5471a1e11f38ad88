/*
 * Runs one cloud scan of a ScanTarget, with retries. scan builds a metadata JSON once: size,
 * hashes and network type, plus package, certificate and permission data for APKs. It then loops.
 * It stops if the target's failure count has reached 10 or the session is cancelled. Otherwise it
 * builds a fresh HttpRequest and ScanReply under the session lock, submits outside the lock, adds
 * statistics to the ScanRecord, and picks return, retry after a RetryTimeouts wait, or give up.
 * cancel, called from another thread, reaches the current reply and retry wait through the shared
 * reply and retryState fields.
 */
package app.scan;

import app.scan.ScanReply.ReplyStatus;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScanSession {
    private boolean cancelled;
    public final ScanRequestBuilder settings;
    /**
     * Set only when an attempt is about to wait for a retry, so cancel can reset that state's
     * barrier.
     */
    private RetryTimeouts retryState;
    /**
     * Reason for the latest false result. It is reset to NO_ERROR at the start of each attempt, so
     * it describes only the last attempt.
     */
    public ScanErrorCode error;
    /**
     * Replaced on every attempt. cancel and getSkeletonRecipe read it under the session lock.
     */
    public ScanReply reply;
    /**
     * Per-hash failure counter. Once a hash reaches 10 failures, scan refuses it with
     * MIND_OVERHEATED.
     */
    public final ResultCache errorLog;
    /**
     * Reset to 0 after an attempt that stayed at the metadata post. Otherwise it grows by that
     * attempt's bytesSent, so sample-upload retries add up.
     */
    public long uploadedBytes;
    
    public enum ScanErrorCode {
        NO_ERROR,
        AUTH_ERROR,
        AUTH_NETWORK_ERROR,
        MIND_OVERHEATED,
        SERVER_ERROR,
        NO_NETWORK,
        TOO_LARGE;
    }

    /**
     * Opens the result cache from ScanService.appContext, so that context must be set before a
     * session is built.
     */
    public ScanSession(final ScanRequestBuilder scanRequestBuilder) {
        super();
        this.cancelled = false;
        this.retryState = null;
        this.error = ScanErrorCode.NO_ERROR;
        this.settings = scanRequestBuilder;
        (this.errorLog = ResultCache.getInstance(ScanService.appContext)).open();
    }

    public final synchronized boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Synchronized like cancel, so the recipe comes from a fully built reply. Returns null before
     * the first attempt.
     */
    public final synchronized String getSkeletonRecipe() {
        if (this.reply != null) {
            return this.reply.getSkeletonRecipe();
        }
        return null;
    }

    /**
     * Setting the flag first lets the scanning thread stop at its next isCancelled check.
     * Cancelling the reply reaches a submit in progress, and resetting the retry barrier affects a
     * pending retry wait.
     */
    public final synchronized void cancel() {
        this.setCancelled(true);
        if (this.reply != null) {
            this.reply.cancel();
        }
        this.settings.resetSession();
        if (this.retryState != null) {
            this.retryState.barrier.reset();
        }
    }

    public final synchronized void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Returns true for status OK with an HTTP code from 200 to 299, or for SKELETON_APK_REQUIRED
     * and IDLE_SCAN_SIZE_LIMIT_EXCEEDED. Otherwise it returns false, with error set where a reason
     * is known.
     */
    public final boolean scan(final ScanTarget scanTarget, final RetryTimeouts retryState, final boolean testCall, final ScanRecord scanRecord, final long idleScanProgress) {
        try {
            final ConnectionMonitor instance = ConnectionMonitor.getInstance();
            final JSONObject metadata = new JSONObject();
            ScanUploader.putLong(metadata, "file_size", scanTarget.getSize());
            ScanUploader.putIfNotNull(metadata, "sha1", scanTarget.getMd5());
            ScanUploader.putIfNotNull(metadata, "sha256", scanTarget.getSha256());
            ScanUploader.putIfNotNull(metadata, "context", "local_file");
            final JSONObject device = new JSONObject();
            final ConnectionMonitor currentNetwork = ConnectionMonitor.getInstance();
            final Context appContext = ScanService.appContext;
            currentNetwork.refreshConnectionState(appContext);
            String networkGeneration;
            if (currentNetwork.state == ConnectionMonitor.ConnectionState.WIFI_AVAILABLE) {
                networkGeneration = "Wifi";
            }
            else {
                networkGeneration = UpdateInfo.getNetworkGeneration(appContext);
            }
            ScanUploader.putIfNotNull(device, "network_type", networkGeneration);
            ScanUploader.putObject(metadata, "device", device);
            ScanUploader.putIfNotNull(metadata, "endpoint_type", "android");
            // APK targets are cast to ApkInfo, and detected ones also to PackageFile. A
            // ClassCastException here is not caught.
            if (scanTarget.getFileType() == ScanTarget.FileType.APK) {
                final ApkInfo apkInfo = (ApkInfo)scanTarget;
                ScanUploader.putIfNotNull(metadata, "application_name", apkInfo.getAppLabel());
                ScanUploader.putIfNotNull(metadata, "installer", apkInfo.getInstaller());
                ScanUploader.putIfNotNull(metadata, "package_name", apkInfo.getPackageName());
                ScanUploader.putIfNotNull(metadata, "app_version", apkInfo.getVersionName());
                ScanUploader.putIfNotNull(metadata, "file_path", AntiTheftCommandSender.getStorageLocation(apkInfo.getAbsolutePath()));
                ScanUploader.putArray(metadata, "certificates", ScanUploader.certificatesJson(apkInfo));
                final JSONArray permissions = ScanUploader.permissionsJson(apkInfo);
                try {
                    metadata.put("uses_permissions", (Object)permissions);
                }
                catch (JSONException e) {}
                ScanUploader.putLong(metadata, "tampered", apkInfo.fromFile ? 1L : 0L);
                // A detected APK sends the orig_ size and hash fields under skeleton_apk.
                // Otherwise the metadata advertises skeleton_apk in client_features and adds the
                // resources.arsc hashes.
                if (scanTarget.isDetected()) {
                    final PackageFile packageFile = (PackageFile)apkInfo;
                    final JSONObject skeleton = new JSONObject();
                    ScanUploader.putLong(skeleton, "orig_file_size", packageFile.sizeBytes);
                    ScanUploader.putIfNotNull(skeleton, "orig_sha1", packageFile.packageName2);
                    ScanUploader.putIfNotNull(skeleton, "orig_sha256", packageFile.label);
                    try {
                        metadata.put("skeleton_apk", (Object)skeleton);
                    }
                    catch (JSONException e) {}
                }
                else {
                    ScanUploader.putArray(metadata, "resources_arsc_ssdeep_hash", ScanUploader.resourceArscHashes(apkInfo));
                    final JSONArray features = new JSONArray();
                    features.put((Object)"skeleton_apk");
                    try {
                        metadata.put("client_features", (Object)features);
                    }
                    catch (JSONException e) {}
                }
            }
            final String userAgent = UserAgentData.getUserAgent(ScanService.appContext);
            int authRetried = 0;
            boolean retry = true;
            // The metadata is built once and reused on every pass; only the request, the reply and
            // the idle progress field are redone.
            while (retry) {
                this.error = ScanErrorCode.NO_ERROR;
                final String md5 = scanTarget.getMd5();
                final ResultCache errorLog = this.errorLog;
                // Files that already failed too often are not sent again
                if (!TextUtils.isEmpty((CharSequence)md5) && errorLog.getCount(md5) >= 10) {
                    this.error = ScanErrorCode.MIND_OVERHEATED;
                    return false;
                }
                if (this.isCancelled()) {
                    return false;
                }
                long retryAfter;
                int httpCode;
                ReplyStatus replyStatus;
                // When offline, no request is made. The attempt is logged as CANT_CONNECT with
                // httpCode -1 and falls through to the retry logic.
                if (instance.isConnected(ScanService.appContext)) {
                    // Building the request holds the session lock, so cancel() and
                    // getSkeletonRecipe() never see a half-replaced reply.
                    synchronized (this) {
                        final String setting = this.settings.getSetting("scan", "fso_rest");
                        final StringBuilder urlBuilder = new StringBuilder(setting);
                        final Map<String, String> params = this.settings.getParams("scan", "fso_rest");
                        // noParams is also passed to appendTestCall, telling it whether any
                        // parameters were appended before it.
                        final boolean noParams = params == null || params.size() <= 0;
                        if (!noParams) {
                            ScanRequestBuilder.appendParams(urlBuilder, params, true);
                        }
                        if (testCall) {
                            ScanRequestBuilder.appendTestCall(urlBuilder, noParams);
                        }
                        final URL url = new URL(urlBuilder.toString());
                        final Map<String, String> headers = this.settings.getHeaders("scan", "fso_rest");
                        final UltralightSettings clientSettings = UltralightSettings.getInstance();
                        // Each client setting is sent as a header valued "1" or "0".
                        headers.put("allow_upstream_metadata", clientSettings.getBoolean("ULSETT_a9") ? "1" : "0");
                        headers.put("allow_upstream_application_files", clientSettings.getBoolean("ULSETT_a10") ? "1" : "0");
                        headers.put("allow_upstream_data_files", clientSettings.getBoolean("ULSETT_a16") ? "1" : "0");
                        headers.put("allow_3rd_hash_lookup", clientSettings.getBoolean("ULSETT_a17") ? "1" : "0");
                        headers.put("allow_3rd_cloud_upload", clientSettings.getBoolean("ULSETT_a18") ? "1" : "0");
                        // A new request per attempt, so each attempt starts with no response code,
                        // headers or attached sample from the last one.
                        final HttpRequest httpRequest = new HttpRequest(url, 60000, null, headers, userAgent, true);
                        this.reply = new ScanReply(httpRequest);
                        // Only a positive progress value is added. The shared metadata object
                        // keeps it for later attempts.
                        if (idleScanProgress > 0L) {
                            try {
                                metadata.put("idle_scan_progress", idleScanProgress);
                            }
                            catch (JSONException e) {}
                        }
                    }
                    // Submitted outside the lock so cancel, which synchronizes on the session, can
                    // run during the posts and cancel this reply.
                    replyStatus = this.reply.submit(scanTarget, metadata);
                    synchronized (this) {
                        httpCode = this.reply.request.responseCode;
                        retryAfter = this.reply.getRetryAfter();
                        if (this.reply.isPreview) {
                            this.uploadedBytes = 0L;
                        }
                        else {
                            this.uploadedBytes += this.reply.request.bytesSent;
                        }
                        QueryStats.Outcome outcome = QueryStats.Outcome.ERROR;
                        // Switches on the ordinal. 0 is OK, while 9 (SKELETON_APK_REQUIRED) and 10
                        // (IDLE_SCAN_SIZE_LIMIT_EXCEEDED) also count as success. 8 (READ_TIMEOUT)
                        // counts as a timeout, and everything else as an error.
                        switch (replyStatus.ordinal()) {
                            case 0: {
                                outcome = QueryStats.Outcome.SUCCESS;
                                break;
                            }
                            case 9:
                            case 10: {
                                outcome = QueryStats.Outcome.SUCCESS;
                                break;
                            }
                            case 8: {
                                outcome = QueryStats.Outcome.TIMEOUT;
                                break;
                            }
                        }
                        final long bytesSent = this.reply.request.bytesSent;
                        final long bytesReceived = this.reply.request.responseBytes;
                        final List<Long> timings = this.reply.timings;
                        final List<Integer> httpCodes = this.reply.httpCodes;
                        final boolean detected = scanTarget.isDetected();
                        final ScanReply.ReplyIssue issue = this.reply.issue;
                        // The first attempt creates the ServerStats and later attempts append to
                        // it, so one record covers every attempt for this target.
                        if (scanRecord.serverStats == null) {
                            scanRecord.serverStats = new ServerStats(outcome, bytesSent, bytesReceived, timings, replyStatus, httpCodes, detected, issue);
                        }
                        else {
                            scanRecord.serverStats.addReply(outcome, bytesSent, bytesReceived, timings, replyStatus, httpCodes, detected, issue);
                        }
                        final StringBuilder logBuilder = new StringBuilder("mrq: ");
                        logBuilder.append(replyStatus.code);
                        logBuilder.append(" (");
                        logBuilder.append(scanTarget.getMd5());
                        logBuilder.append(")");
                        final String logLine = logBuilder.toString();
                        if (logLine != null) {
                            AppLog.info("Ultralight", logLine);
                        }
                    }
                }
                else {
                    replyStatus = ReplyStatus.CANT_CONNECT;
                    final StringBuilder offlineBuilder = new StringBuilder("mrq0: ");
                    offlineBuilder.append(replyStatus.code);
                    offlineBuilder.append(" (");
                    offlineBuilder.append(scanTarget.getMd5());
                    offlineBuilder.append(")");
                    final String offlineLine = offlineBuilder.toString();
                    if (offlineLine != null) {
                        AppLog.info("Ultralight", offlineLine);
                    }
                    if (retryState != null) {
                        retryState.addTimeout(100);
                    }
                    retryAfter = -1L;
                    httpCode = -1;
                }
                boolean notAnswered;
                // An OK status with a 5xx code still counts as unanswered, and any other status is
                // unanswered whatever the code.
                if (replyStatus == ReplyStatus.OK) {
                    notAnswered = (httpCode >= 500 && httpCode < 600);
                }
                else {
                    notAnswered = true;
                }
                // An answered reply other than 401 or 429 ends the loop. A 2xx code returns true.
                // Any other code, such as 404, adds a failure for the hash and returns false; 413
                // also sets TOO_LARGE.
                if (!notAnswered && httpCode != 401 && httpCode != 429) {
                    if (httpCode < 200 || httpCode >= 300) {
                        if (httpCode == 413) {
                            this.error = ScanErrorCode.TOO_LARGE;
                        }
                        final String rejectedMd5 = scanTarget.getMd5();
                        this.errorLog.incrementCount(rejectedMd5);
                        return false;
                    }
                    return true;
                }
                else {
                    // These two statuses are never OK, so they always reach this branch and return
                    // true without retrying. The caller can then read getSkeletonRecipe.
                    if (replyStatus == ReplyStatus.SKELETON_APK_REQUIRED) {
                        return true;
                    }
                    if (replyStatus == ReplyStatus.IDLE_SCAN_SIZE_LIMIT_EXCEEDED) {
                        return true;
                    }
                    if (replyStatus == ReplyStatus.CANCELLED) {
                        return false;
                    }
                    // NO_CONTENT with code -1 ends without a retry. NO_CONTENT with a real HTTP
                    // code falls through to the retry checks.
                    if (replyStatus == ReplyStatus.NO_CONTENT && httpCode == -1) {
                        return false;
                    }
                    // These failures count toward the 10-failure limit. Other statuses, such as
                    // CANT_CONNECT or EXPIRED, count only when the HTTP code is 5xx.
                    if (replyStatus == ReplyStatus.READ_TIMEOUT || replyStatus == ReplyStatus.UNEXPECTED_CLOSE || replyStatus == ReplyStatus.MALFORMED_REPLY || (httpCode >= 500 && httpCode < 600)) {
                        final String failedMd5 = scanTarget.getMd5();
                        this.errorLog.incrementCount(failedMd5);
                        this.error = ScanErrorCode.SERVER_ERROR;
                    }
                    // A retry needs a RetryTimeouts with retries left or a pending override
                    // timeout. Without one, the loop ends and scan returns false.
                    if (retryState != null && (retryState.remainingRetries > 0 || retryState.overrideTimeout > 0L)) {
                        this.retryState = retryState;
                        if (httpCode == 401) {
                            this.error = ScanErrorCode.AUTH_ERROR;
                            this.settings.reauthenticate();
                            // The first 401 without Retry-After sends again at once with a new
                            // token. A later one, or one with Retry-After, waits like any other
                            // failure.
                            if (authRetried == 0 && retryAfter <= 0L) {
                                retry = true;
                                authRetried = 1;
                                continue;
                            }
                        }
                        // Retry-After is in seconds, capped at one minute
                        if (retryAfter > 0L) {
                            // For example, Retry-After 30 gives 30000 ms, while 120 is capped to
                            // 60000 ms.
                            this.retryState.overrideTimeout = ((retryAfter > 60L) ? 60000L : (1000L * retryAfter));
                        }
                        // The loop repeats only while waitNextTimeout returns true.
                        retry = this.retryState.waitNextTimeout();
                        continue;
                    }
                    retry = false;
                }
            }
            // Reached when retries run out or no retry state was given; error keeps the value from
            // the last attempt.
            return false;
        }
        catch (UltralightAuthenticationException e) {
            // Authentication failures thrown inside the loop end the scan at once, without a
            // retry.
            this.error = ScanErrorCode.AUTH_ERROR;
            return false;
        }
        catch (UltralightAuthNetworkException e) {
            this.error = ScanErrorCode.AUTH_NETWORK_ERROR;
            return false;
        }
        catch (MalformedURLException e) {
            // A bad endpoint URL returns false with error still NO_ERROR from the reset at the
            // start of the attempt.
            return false;
        }
    }
}
