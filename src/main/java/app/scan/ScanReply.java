/*
 * Sends one scan target to a cloud scanning endpoint and interprets the JSON reply. submit first
 * posts only a metadata form field, the preview. If that reply asks for a sample upload, it
 * attaches the file and posts again on the same HttpRequest, then classifies the second reply.
 * Each call resets the shared state (response, isPreview, issue, httpCodes, timings) that the
 * public getters and the calling session read afterwards. cancel may run on another thread: it
 * sets a synchronized flag and cancels the request, and submit rechecks that flag before the
 * upload and again before returning.
 */
package app.scan;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScanReply
{
    /**
     * Records the first problem found in a reply. Each assignment in submit is guarded by a
     * NO_ERROR check, so a later failure never overwrites an earlier one.
     */
    ReplyIssue issue;
    /**
     * Parsed body of the latest reply. It is null before submit parses anything and while the
     * sample upload is in flight; the getters return their default value when it is null.
     */
    private JSONObject response;
    private boolean cancelled;
    /**
     * True while only the metadata post has been made. submit clears it just before attaching the
     * sample, so the session and the JSON error path can tell which of the two replies they are
     * handling.
     */
    boolean isPreview;
    /**
     * Gets one entry per completed post in submit, so after a call these lists hold zero, one or
     * two values, in request order.
     */
    List<Integer> httpCodes;
    List<Long> timings;
    final HttpRequest request;
    
    public enum ReplyIssue
    {
        NO_ERROR, 
        PREVIEW_NO_ACTION_OR_RESULT, 
        PREVIEW_RESPONSE_EMPTY, 
        PREVIEW_RESPONSE_NOT_JSON, 
        FINAL_NO_RESULT, 
        FINAL_HAS_ACTION_NO_RESULT, 
        FINAL_HAS_ACTION_WITH_RESULT, 
        FINAL_RESPONSE_EMPTY, 
        FINAL_RESPONSE_NOT_JSON;
    }
    
    public enum ReplyStatus
    {
        /**
         * These numeric codes are what the log lines print, but ScanSession switches on the
         * ordinal instead, so reordering the constants changes its mapping.
         */
        OK(1),
        CANCELLED(2),
        CANT_CONNECT(3),
        SERVER_NOT_TRUSTED(4),
        NO_CONTENT(5),
        EXPIRED(6),
        UNEXPECTED_CLOSE(7),
        MALFORMED_REPLY(8),
        READ_TIMEOUT(9),
        SKELETON_APK_REQUIRED(10),
        IDLE_SCAN_SIZE_LIMIT_EXCEEDED(11);

        final int code;
        
        private ReplyStatus(final int code) {
            this.code = code;
        }
    }
    
    /**
     * Starts in preview mode and not cancelled. The one request is reused for both posts of every
     * submit.
     */
    public ScanReply(final HttpRequest request) {
        super();
        this.cancelled = false;
        this.isPreview = true;
        this.httpCodes = new ArrayList<Integer>();
        this.timings = new ArrayList<Long>();
        this.request = request;
    }
    
    /**
     * Maps a nonzero result from HttpRequest.post to a status: 101 is NO_CONTENT, 102 EXPIRED, 103
     * CANCELLED and 104 CANT_CONNECT. Any other code falls through to OK.
     */
    private static ReplyStatus statusFromCode(final int code) {
        ReplyStatus replyStatus = ReplyStatus.OK;
        switch (code) {
            case 103: {
                replyStatus = ReplyStatus.CANCELLED;
                break;
            }
            case 104: {
                replyStatus = ReplyStatus.CANT_CONNECT;
                break;
            }
            case 101: {
                replyStatus = ReplyStatus.NO_CONTENT;
                break;
            }
            case 102: {
                replyStatus = ReplyStatus.EXPIRED;
                break;
            }
        }
        return replyStatus;
    }
    
    private synchronized boolean isCancelled() {
        return this.cancelled;
    }
    
    /**
     * Used only after a finish_idle_scan action. A scan_result of infected, suspected or grayware
     * gives OK. Anything else, a missing key or an unreadable value gives
     * IDLE_SCAN_SIZE_LIMIT_EXCEEDED, which the session also treats as a finished call.
     */
    private static ReplyStatus resultStatus(final JSONObject jsonObject) {
        try {
            if (jsonObject.has("scan_result")) {
                final String result = jsonObject.getString("scan_result");
                if ("infected".equals(result) || "suspected".equals(result) || "grayware".equals(result)) {
                    return ReplyStatus.OK;
                }
            }
        }
        catch (JSONException e) {}
        return ReplyStatus.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
    }
    
    private static boolean hasAction(final JSONObject jsonObject, final String action) throws JSONException {
        return jsonObject.has("request_actions") && hasActionIn(jsonObject.getJSONArray("request_actions"), action);
    }
    
    /**
     * A reply counts as a verdict only for the five listed scan_result strings, compared
     * case-sensitively; for example "Clean" or "unknown" yields false.
     */
    private static boolean hasScanResult(final JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("scan_result")) {
            final String result = jsonObject.getString("scan_result");
            if ("clean".equals(result) || "infected".equals(result) || "suspected".equals(result) || "grayware".equals(result) || "whitelisted".equals(result)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True when any request_actions entry names one of the three upload-style actions, compared
     * after lowercasing. A null object returns false. An entry that is not a JSON object makes
     * getJSONObject throw, and submit records that as a non-JSON reply.
     */
    private static boolean hasUploadRequest(final JSONObject jsonObject) throws JSONException {
        if (jsonObject != null && jsonObject.has("request_actions")) {
            final JSONArray jsonArray = jsonObject.getJSONArray("request_actions");
            for (int i = 0; i < jsonArray.length(); ++i) {
                final JSONObject entry = jsonArray.getJSONObject(i);
                if (entry.has("action")) {
                    final String lowerCase = entry.getString("action").toLowerCase(Locale.US);
                    if ("upload_sample".equals(lowerCase) || "upload_skeleton_apk".equals(lowerCase) || "finish_idle_scan".equals(lowerCase)) {
                        final String message = "mrva: ".concat(String.valueOf(lowerCase));
                        if (message != null) {
                            AppLog.info("Ultralight", message);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Unlike the private static overload, this catches JSON errors and returns false, so callers
     * need no exception handling.
     */
    public final boolean hasFinishIdleScanAction() {
        if (this.response == null) {
            return false;
        }
        try {
            if (this.response.has("request_actions")) {
                return hasActionIn(this.response.getJSONArray("request_actions"), "finish_idle_scan");
            }
        }
        catch (JSONException e) {}
        return false;
    }
    
    /**
     * Synchronized with isCancelled so the thread running submit sees the flag. It also cancels
     * the request that may be in flight.
     */
    public final synchronized void cancel() {
        this.cancelled = true;
        this.request.cancel();
    }
    
    /**
     * Returns params.skeleton_apk_recipe from the first upload_skeleton_apk entry whose params
     * object has that key. Any JSON error gives null.
     */
    public final String getSkeletonRecipe() {
        if (this.response == null) {
            return null;
        }
        try {
            if (this.response.has("request_actions")) {
                final JSONArray jsonArray = this.response.getJSONArray("request_actions");
                for (int i = 0; i < jsonArray.length(); ++i) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.has("action") && "upload_skeleton_apk".equals(jsonObject.getString("action").toLowerCase(Locale.US)) && jsonObject.has("params")) {
                        final JSONObject params = jsonObject.getJSONObject("params");
                        if (params.has("skeleton_apk_recipe")) {
                            return params.getString("skeleton_apk_recipe");
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            return null;
        }
        return null;
    }
    
    /**
     * Strips one pair of surrounding double quotes, so "\"Abc\"" becomes "Abc". The length check
     * keeps a lone quote character unchanged, since trimming it would need a start index past the
     * end.
     */
    public final String getInfectionName() {
        if (this.response == null || !this.response.has("infection_name")) {
            return null;
        }
        try {
            String name;
            if ((name = this.response.getString("infection_name")) != null && name.length() > 1 && name.charAt(0) == '\"' && name.charAt(name.length() - 1) == '\"') {
                name = name.substring(1, name.length() - 1);
            }
            return name;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Parses the first value of the retry-after header as a long; ScanSession treats it as
     * seconds. Returns -1 when there are no headers, no such key, or the value is not a plain
     * integer.
     */
    public final long getRetryAfter() {
        long retryAfter = -1L;
        if (this.request.responseHeaders != null) {
            try {
                if (this.request.responseHeaders.containsKey("retry-after")) {
                    retryAfter = Long.parseLong(this.request.responseHeaders.get("retry-after").get(0));
                }
            }
            catch (NumberFormatException e) {}
            return retryAfter;
        }
        return -1L;
    }
    
    /**
     * Returns CANCELLED or NO_CONTENT before any network call. Every other path ends at the final
     * cancellation check, so a cancel that lands during either post wins over the computed status.
     */
    public final ReplyStatus submit(final ScanTarget scanTarget, final JSONObject jsonObject) {
        ReplyStatus replyStatus = ReplyStatus.CANT_CONNECT;
        this.isPreview = true;
        this.response = null;
        this.httpCodes.clear();
        this.timings.clear();
        this.issue = ReplyIssue.NO_ERROR;
        // Drops a sample left attached by an earlier submit, so the first post carries only the
        // metadata field.
        if (this.request.files != null) {
            this.request.files.remove("sample");
        }
        if (this.isCancelled()) {
            return ReplyStatus.CANCELLED;
        }
        if (scanTarget == null || !scanTarget.isReadableFile()) {
            AppLog.info("Ultralight", "mrq: nofile");
            return ReplyStatus.NO_CONTENT;
        }
        try {
            final HttpRequest request = this.request;
            final String metadataJson = jsonObject.toString();
            // formFields is created only when absent, because the request may have been built
            // without any form fields.
            if (!TextUtils.isEmpty((CharSequence)"metadata") && !TextUtils.isEmpty((CharSequence)metadataJson)) {
                if (request.formFields == null) {
                    request.formFields = new HashMap<String, String>();
                }
                request.formFields.put("metadata", metadataJson);
            }
            // A result of 0 means the post completed and a body is available. Any other value is
            // mapped by statusFromCode, and no JSON is parsed.
            final int result = this.request.post(null, 0);
            this.httpCodes.add(this.request.responseCode);
            this.timings.add(this.request.elapsedMillis);
            if (result != 0) {
                replyStatus = statusFromCode(result);
            }
            else {
                final String body = this.request.response.toString();
                // An empty body makes the JSONObject constructor throw. Setting
                // PREVIEW_RESPONSE_EMPTY first means the catch below, which only fills an unset
                // issue, keeps this more specific reason.
                if (TextUtils.isEmpty((CharSequence)body) && this.issue == ReplyIssue.NO_ERROR) {
                    this.issue = ReplyIssue.PREVIEW_RESPONSE_EMPTY;
                }
                this.response = new JSONObject(body);
                // Precedence: a skeleton request beats finish_idle_scan, which beats
                // upload_sample. For example, a reply listing both upload_sample and
                // upload_skeleton_apk returns SKELETON_APK_REQUIRED without uploading.
                if (hasUploadRequest(this.response)) {
                    if (hasSkeletonAction(this.response)) {
                        replyStatus = ReplyStatus.SKELETON_APK_REQUIRED;
                    }
                    else if (hasFinishIdleScanAction(this.response)) {
                        replyStatus = resultStatus(this.response);
                    }
                    else if (hasAction(this.response, "upload_sample")) {
                        // Checked again because the flag may have been set while the preview post
                        // ran, and the upload is the costly step.
                        if (this.isCancelled()) {
                            return ReplyStatus.CANCELLED;
                        }
                        final String message = "mfu (" + scanTarget.getMd5() + ")";
                        if (message != null) {
                            AppLog.info("Ultralight", message);
                        }
                        // Clearing response and isPreview before the second post means the getters
                        // see no stale preview data if the upload fails. It also means a parse
                        // error is recorded as a final-reply issue.
                        this.response = null;
                        this.isPreview = false;
                        final HttpRequest uploadRequest = this.request;
                        final String absolutePath = scanTarget.getAbsolutePath();
                        if (!TextUtils.isEmpty((CharSequence)"sample") && !TextUtils.isEmpty((CharSequence)absolutePath)) {
                            if (uploadRequest.files == null) {
                                uploadRequest.files = new HashMap<String, String>();
                            }
                            uploadRequest.files.put("sample", absolutePath);
                        }
                        // Reuses the same request, now with the sample attached, so the metadata
                        // form field from the first post is sent again with it.
                        final int uploadResult = this.request.post(null, 0);
                        this.httpCodes.add(this.request.responseCode);
                        this.timings.add(this.request.elapsedMillis);
                        if (uploadResult != 0) {
                            replyStatus = statusFromCode(uploadResult);
                        }
                        else {
                            final String uploadBody = this.request.response.toString();
                            if (TextUtils.isEmpty((CharSequence)uploadBody) && this.issue == ReplyIssue.NO_ERROR) {
                                this.issue = ReplyIssue.FINAL_RESPONSE_EMPTY;
                            }
                            this.response = new JSONObject(uploadBody);
                            final boolean hasScanResult = hasScanResult(this.response);
                            final boolean hasUploadRequest = hasUploadRequest(this.response);
                            // The final reply must carry a verdict and no further upload request.
                            // For example, {"scan_result":"clean"} gives OK, while a verdict plus
                            // another upload_sample action gives MALFORMED_REPLY with
                            // FINAL_HAS_ACTION_WITH_RESULT.
                            if (hasScanResult && !hasUploadRequest) {
                                replyStatus = ReplyStatus.OK;
                            }
                            else if (!hasScanResult && !hasUploadRequest) {
                                replyStatus = ReplyStatus.MALFORMED_REPLY;
                                if (this.issue == ReplyIssue.NO_ERROR) {
                                    this.issue = ReplyIssue.FINAL_NO_RESULT;
                                }
                            }
                            else if (!hasScanResult && hasUploadRequest) {
                                replyStatus = ReplyStatus.MALFORMED_REPLY;
                                if (this.issue == ReplyIssue.NO_ERROR) {
                                    this.issue = ReplyIssue.FINAL_HAS_ACTION_NO_RESULT;
                                }
                            }
                            else {
                                replyStatus = ReplyStatus.MALFORMED_REPLY;
                                if (this.issue == ReplyIssue.NO_ERROR) {
                                    this.issue = ReplyIssue.FINAL_HAS_ACTION_WITH_RESULT;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no upload action, the preview reply must itself hold the verdict; for
                    // example, {"scan_result":"whitelisted"} gives OK after a single post.
                    if (hasScanResult(this.response)) {
                        replyStatus = ReplyStatus.OK;
                    }
                    else {
                        replyStatus = ReplyStatus.MALFORMED_REPLY;
                        if (this.issue == ReplyIssue.NO_ERROR) {
                            this.issue = ReplyIssue.PREVIEW_NO_ACTION_OR_RESULT;
                        }
                    }
                    final String message = "mrq: noVA " + replyStatus.code;
                    if (message != null) {
                        AppLog.info("Ultralight", message);
                    }
                }
            }
        }
        catch (JSONException e) {
            // isPreview decides which NOT_JSON issue is recorded. An empty-body issue set just
            // before the parse takes precedence.
            replyStatus = ReplyStatus.MALFORMED_REPLY;
            LocationHelper.logException(e);
            if (this.isPreview) {
                if (this.issue == ReplyIssue.NO_ERROR) {
                    this.issue = ReplyIssue.PREVIEW_RESPONSE_NOT_JSON;
                }
            }
            else if (this.issue == ReplyIssue.NO_ERROR) {
                this.issue = ReplyIssue.FINAL_RESPONSE_NOT_JSON;
            }
        }
        catch (IOException e) {
            // An IOException during either post ends as NO_CONTENT with no issue recorded.
            replyStatus = ReplyStatus.NO_CONTENT;
            LocationHelper.logException(e);
        }
        catch (NullPointerException e) {
            // A null metadata object passed to submit ends up here as NO_CONTENT.
            replyStatus = ReplyStatus.NO_CONTENT;
            LocationHelper.logException(e);
        }
        return this.isCancelled() ? ReplyStatus.CANCELLED : replyStatus;
    }
    
    public final boolean hasSkeletonRequest() {
        if (this.response == null) {
            return false;
        }
        try {
            if (this.response.has("request_actions")) {
                return hasActionIn(this.response.getJSONArray("request_actions"), "upload_skeleton_apk");
            }
        }
        catch (JSONException e) {}
        return false;
    }
    
    /**
     * Returns the raw scan_result string, not checked against the verdict list, or "" rather than
     * null when it is absent.
     */
    public final String getScanResult() {
        if (this.response != null) {
            try {
                if (this.response.has("scan_result")) {
                    return this.response.getString("scan_result");
                }
            }
            catch (JSONException e) {}
        }
        return "";
    }
    
    /**
     * Returns caching_info.ttl, or 0 when there is no reply, no caching_info, or ttl is missing or
     * not numeric.
     */
    public final int getCacheTtl() {
        if (this.response != null) {
            try {
                if (this.response.has("caching_info")) {
                    return this.response.getJSONObject("caching_info").getInt("ttl");
                }
            }
            catch (JSONException e) {}
        }
        return 0;
    }
    
    /**
     * The action argument must already be lowercase, because only the reply's value is lowercased
     * with Locale.US. A null array or an empty action returns false. Each match is logged.
     */
    private static boolean hasActionIn(final JSONArray jsonArray, final String action) throws JSONException {
        if (jsonArray != null && !TextUtils.isEmpty((CharSequence)action)) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("action")) {
                    final String lowerCase = jsonObject.getString("action").toLowerCase(Locale.US);
                    if (action.equals(lowerCase)) {
                        final String message = "mrra: ".concat(String.valueOf(lowerCase));
                        if (message != null) {
                            AppLog.info("Ultralight", message);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private static boolean hasFinishIdleScanAction(final JSONObject jsonObject) throws JSONException {
        return jsonObject.has("request_actions") && hasActionIn(jsonObject.getJSONArray("request_actions"), "finish_idle_scan");
    }
    
    private static boolean hasSkeletonAction(final JSONObject jsonObject) throws JSONException {
        return jsonObject.has("request_actions") && hasActionIn(jsonObject.getJSONArray("request_actions"), "upload_skeleton_apk");
    }
}
