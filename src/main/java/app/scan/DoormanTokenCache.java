/*
 * Keeps a per-API, per-version token cache that is fetched from the Doorman tokens endpoint and
 * persisted as JSON in the settings store under ULSETT_z18. Every public lookup (getSetting,
 * getParams, getHeaders) first runs ensureFresh. Once the current time passes an entry's
 * half-life, ensureFresh calls fetchTokens, which posts a body from buildTokenRequest, stores a
 * successful reply through storeAllowedApis and may recurse through retryIfNeeded. Request counts,
 * status codes and timings accumulate across fetches until exportStats hands them to a ScanRecord
 * and zeroes them. resetSession can stop a fetch from another thread through the shared lock and
 * stopped flag, and getSetting clears that flag again.
 */
package app.scan;

import android.text.TextUtils;

import com.telteno.ufo.SettingException;
import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DoormanTokenCache extends ScanRequestBuilder {
    /**
     * connectTimeMs, sendTimeMs, readTimeMs, waitTimeMs and totalTimeMs add up the matching
     * HttpRequest figures from each POST in fetchTokens, and exportStats zeroes them.
     */
    private long connectTimeMs;
    private long errorCount;
    /**
     * Each entry contributes its label and priority to request_apis in buildTokenRequest.
     */
    private final List<ComponentHelper> apis;
    private HttpRequest httpRequest;
    /**
     * Guards the stopped flag and the cancel of httpRequest, shared between resetSession and the
     * start of fetchTokens.
     */
    private final Object lock;
    private long parseTimeMs;
    private long readTimeMs;
    private long requestCount;
    /**
     * Created lazily by ensureFresh and then reused; its retry budget is refilled before and after
     * each refresh.
     */
    private RetryTimeouts retryState;
    /**
     * Nested as api name, then version, then an entry holding service_url, params, headers,
     * expires and halfexpires in epoch milliseconds; every assignment gives a non-null object,
     * starting with loadCache in the constructor.
     */
    private JSONObject tokenCache;
    private long sendTimeMs;
    /**
     * Set by fetchTokens for network-type failures; getSetting reads it to choose which exception
     * to throw for an expired entry.
     */
    private boolean serviceError;
    private boolean stopped;
    /**
     * Holds one response code per POST, in order, until exportStats clears it.
     */
    private List<Integer> statusCodes;
    private long successCount;
    private long totalTimeMs;
    private long waitTimeMs;
    private long retryCount;

    @Override
    public final Map<String, String> getParams(String api,
                                               String version) throws UltralightAuthenticationException {
        return readSection(api, version, "params");
    }

    /**
     * Passes the accumulated counters to result.serverReply, creating the ScanTally on the first
     * export and accumulating into it afterwards, then zeroes every counter so the next export
     * covers only later requests.
     */
    public final void exportStats(ScanRecord result) {
        List<Integer> codes = this.statusCodes;
        long requests = this.requestCount;
        long successes = this.successCount;
        long errors = this.errorCount;
        long connectMs = this.connectTimeMs;
        long sendMs = this.sendTimeMs;
        long retries = this.retryCount;
        long totalMs = this.totalTimeMs;
        long readMs = this.readTimeMs;
        long waitMs = this.waitTimeMs;
        ScanTally tally = result.serverReply;
        if (tally == null) {
            result.serverReply = new ScanTally(codes, requests, successes, errors, connectMs,
                    sendMs, retries, totalMs, readMs, waitMs);
        } else {
            tally.accumulate(codes, requests, successes, errors, connectMs, sendMs, retries,
                    totalMs, readMs, waitMs);
        }
        this.requestCount = 0L;
        this.successCount = 0L;
        this.errorCount = 0L;
        this.statusCodes.clear();
        this.connectTimeMs = 0L;
        this.sendTimeMs = 0L;
        this.retryCount = 0L;
        this.parseTimeMs = 0L;
        this.totalTimeMs = 0L;
        this.readTimeMs = 0L;
        this.waitTimeMs = 0L;
    }

    public DoormanTokenCache(ArrayList<ComponentHelper> apis) {
        // Uses the shared UltralightSettings instance as the backing store.
        this(UltralightSettings.getInstance(), apis);
    }

    /**
     * Copies one named section of the cached entry into a new map. If the api, version or section
     * is missing, the JSONException is swallowed and the map comes back empty or with only the
     * keys read before the failure; ensureFresh may throw before any of this.
     */
    private Map<String, String> readSection(String api, String version, String section)
            throws UltralightAuthenticationException {
        this.ensureFresh(api, version);
        AbstractMap<String, String> values = new HashMap<>();

        try {
            JSONObject sectionJson = this.tokenCache.getJSONObject(api).getJSONObject(version).getJSONObject(section);
            Iterator<String> keys = sectionJson.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                String value = sectionJson.getString(key);
                values.put(key, value);
            }
        } catch (JSONException e) {
        }

        return values;
    }

    @Override
    public final void resetSession() {
        // Uses the same lock as the stopped check in fetchTokens, so a fetch either sees stopped
        // before it starts or has its in-flight request cancelled here; the retry barrier is reset
        // as well.
        Object sync = this.lock;
        synchronized (sync) {
            this.stopped = true;
            HttpRequest request = this.httpRequest;
            if (request != null) {
                request.cancel();
            }

            RetryTimeouts retries = this.retryState;
            if (retries != null) {
                retries.barrier.reset();
            }
        }
    }

    @Override
    public final void reauthenticate() {
        // Drops every cached token in memory and in the store, so the next getHalfExpiry reloads
        // an empty cache, returns 0 and forces a fetch.
        this.tokenCache = new JSONObject();
        this.store.setString("ULSETT_z18", this.tokenCache.toString());
    }

    private void fetchTokens(RetryTimeouts retries)
            throws UltralightAuthenticationException {
        // Checked under the lock so a concurrent resetSession is observed; a stopped cache makes
        // no request.
        Object sync = this.lock;
        synchronized (sync) {
            if (this.stopped) {
                return;
            }
        }

        // Cleared on each attempt, so the last attempt in a retry chain decides the exception type
        // in getSetting.
        this.serviceError = false;

        try {
            // A non-empty ULSETT_z37 replaces the default endpoint.
            String address = "https://api.doorman.fsapi.com/doorman/v1/tokens";
            if (!TextUtils.isEmpty(this.store.getString("ULSETT_z37"))) {
                address = this.store.getString("ULSETT_z37");
            }

            URL url = new URL(address);
            url.getHost();
            String userAgent = UserAgentData
                    .getUserAgent(ScanService.appContext);

            AbstractMap<String, String> headers;
            // Auth type 2 sends the ULSETT_z36 value as a bearer header and throws before any
            // request when it is empty; other types send no extra headers and put credentials in
            // the body instead.
            if (this.store.getLong("ULSETT_z27") == 2L) {
                headers = new HashMap<>();
                if (TextUtils.isEmpty(this.store.getString("ULSETT_z36"))) {
                    throw new UltralightAuthenticationException("OAUTH2 Bearer missing!");
                }

                headers.put("Authorization",
                        "Bearer " + this.store.getString("ULSETT_z36"));
            } else {
                headers = null;
            }

            // Kept in a field so resetSession can cancel it.
            this.httpRequest = new HttpRequest(url, 10000, "application/json",
                    headers, userAgent, false);
            JSONObject request = this.buildTokenRequest(userAgent);
            String body = request.toString();
            int result = this.httpRequest.post(body, 0);
            // Every attempt, including each retry, adds one status code and one request to the
            // counters.
            this.statusCodes.add(this.httpRequest.responseCode);
            ++this.requestCount;
            if (result == 0) {
                ++this.successCount;
            }

            this.connectTimeMs += this.httpRequest.connectMs;
            this.sendTimeMs += this.httpRequest.sendMs;
            this.readTimeMs += this.httpRequest.readMs;
            this.waitTimeMs += this.httpRequest.waitMs;
            this.totalTimeMs += this.httpRequest.elapsedMillis;
            this.retryCount += this.httpRequest.retryCount;
            // Result 102 wipes the cache in memory and in the store and returns without counting
            // an error.
            if (result == 102) {
                this.tokenCache = new JSONObject();
                this.store.setString("ULSETT_z18", this.tokenCache.toString());
                return;
            }

            // Result 104 first retries when not stopped; afterwards it still falls through to the
            // error branch below, where it is counted and classified by response code.
            if (result == 104 && !this.stopped) {
                this.retryIfNeeded(retries);
            }

            if (result == 0) {
                this.storeAllowedApis(this.httpRequest.response.toString());
            } else {
                ++this.errorCount;
                // Only 403 returns without setting serviceError, so an expired entry then surfaces
                // as UltralightAuthenticationException rather than a network error; 5xx responses
                // also try a retry.
                if (this.httpRequest.responseCode == 400) {
                    this.serviceError = true;
                } else if (this.httpRequest.responseCode == 403) {
                    return;
                } else if (this.httpRequest.responseCode == 429) {
                    this.serviceError = true;
                } else if (this.httpRequest.responseCode >= 500
                        && this.httpRequest.responseCode <= 599) {
                    this.serviceError = true;
                    this.retryIfNeeded(retries);
                } else {
                    this.serviceError = true;
                }
            }
        } catch (MalformedURLException e) {
        } catch (UnknownHostException e) {
            // UnknownHostException is an IOException, so it has to be caught first; only it marks
            // a service error, while malformed URLs and other I/O failures leave serviceError
            // false.
            this.serviceError = true;
        } catch (IOException e) {
        }

    }

    /**
     * Reloads from the store when the api is absent in memory, and returns 0 for any missing
     * entry, so an unknown api or version always triggers a fetch.
     */
    private long getHalfExpiry(String api, String version) {
        if (!this.tokenCache.has(api)) {
            this.loadCache();
        }

        try {
            long halfExpires = this.tokenCache.getJSONObject(api).getJSONObject(version)
                    .getLong("halfexpires");
            return halfExpires;
        } catch (JSONException e) {
            return 0L;
        }
    }

    @Override
    public final String getSetting(String api,
                                   String version) throws UltralightAuthNetworkException,
            UltralightAuthenticationException {
        // Clears a stop left by an earlier resetSession before refreshing.
        this.stopped = false;
        this.ensureFresh(api, version);
        // Expired means now is at or past expires, or there is no entry at all; serviceError then
        // chooses a network failure over an authentication failure.
        if (this.isExpired(api, version)) {
            if (this.serviceError) {
                throw new UltralightAuthNetworkException("Network error");
            } else {
                throw new UltralightAuthenticationException("No service");
            }
        } else {
            // Returns an empty string when the entry has no service_url.
            String serviceUrl = "";

            try {
                serviceUrl = this.tokenCache.getJSONObject(api).getJSONObject(version)
                        .getString("service_url");
            } catch (Exception e) {
            }

            return serviceUrl;
        }
    }

    // Tokens are fetched again once half of their lifetime has passed
    private void ensureFresh(String api, String version)
            throws UltralightAuthenticationException {
        // Example: with ttl 3600 stored at time T, halfexpires is T+1,800,000, so calls after 30
        // minutes refetch, while expires at T+3,600,000 keeps the old token usable until a refetch
        // succeeds or it runs out.
        if (System.currentTimeMillis() > this.getHalfExpiry(api, version)) {
            if (this.retryState == null) {
                this.retryState = new RetryTimeouts();
            }

            RetryTimeouts retries = this.retryState;
            // Refills remainingRetries to the number of configured timeouts and resets the
            // barrier, so earlier waits don't carry over into this refresh.
            retries.barrier.reset();
            retries.remainingRetries = retries.timeouts.length;

            try {
                this.fetchTokens(this.retryState);
            } catch (UltralightAuthenticationException e) {
                // A failed refresh is fatal only when the current entry has already expired; then
                // the stored cache setting is emptied and the exception rethrown, otherwise the
                // still-valid token stays in use.
                if (this.isExpired(api, version)) {
                    this.store.setString("ULSETT_z18", (new JSONObject())
                            .toString());
                    throw e;
                }
            }

            // Refilled again so the next refresh starts with a full budget.
            retries = this.retryState;
            retries.barrier.reset();
            retries.remainingRetries = retries.timeouts.length;
        }

    }

    @Override
    public final Map<String, String> getHeaders(String api,
                                                String version) throws UltralightAuthenticationException {
        return this.readSection(api, version, "headers");
    }

    /**
     * Turns each version entry's ttl seconds into absolute expires and halfexpires times. Entries
     * are changed in place inside allowedApis, so the string stored under ULSETT_z18 has the same
     * api, version and entry shape that loadCache reads back. Returns false and leaves both cache
     * copies unchanged for a null response or any missing or mistyped field.
     */
    private boolean storeAllowedApis(String response) {
        if (response == null) {
            return false;
        } else {
            try {
                JSONObject responseJson = new JSONObject(response);
                JSONObject cache = new JSONObject();
                JSONObject allowedApis = responseJson.getJSONObject("allowed_apis");
                Iterator<String> apiNames = allowedApis.keys();

                while (apiNames.hasNext()) {
                    String apiName = apiNames.next();
                    JSONObject versions;
                    JSONObject apiJson = allowedApis.getJSONObject(apiName);
                    versions = new JSONObject();
                    Iterator<String> versionKeys = apiJson.keys();
                    while (versionKeys.hasNext()) {
                        String versionKey = versionKeys.next();
                        JSONObject entry = apiJson.getJSONObject(versionKey);
                        // For example, ttl 600 gives expires now+600,000 ms and halfexpires
                        // now+300,000 ms.
                        long ttlMs = entry.getLong("ttl") * 1000;
                        long expires = System.currentTimeMillis() + ttlMs;
                        long halfExpires = System.currentTimeMillis() + ttlMs / 2;
                        entry.remove("ttl");
                        entry.put("expires", expires);
                        entry.put("halfexpires", halfExpires);
                        versions.put(versionKey, entry);

                    }
                    cache.put(apiName, versions);
                }

                this.store.setString("ULSETT_z18", allowedApis.toString());
                this.tokenCache = cache;
                return true;
            } catch (JSONException e) {
                e.getMessage();
                return false;
            }
        }
    }

    /**
     * Falls back to an empty cache when the setting is absent or can't be parsed, so tokenCache is
     * never null.
     */
    private void loadCache() {
        try {
            this.tokenCache = new JSONObject(
                    this.store.getString("ULSETT_z18"));
        } catch (SettingException e) {
            this.tokenCache = new JSONObject();
        } catch (JSONException e) {
            this.tokenCache = new JSONObject();
        }

    }

    /**
     * Retries while retry slots remain or an override timeout is set, and only when
     * waitNextTimeout returns true. The recursive fetchTokens gets the same RetryTimeouts, so the
     * budget is shared across the whole retry chain.
     */
    private void retryIfNeeded(RetryTimeouts retries) throws UltralightAuthenticationException {
        boolean canRetry;
        if (retries.remainingRetries <= 0 && retries.overrideTimeout <= 0L) {
            canRetry = false;
        } else {
            canRetry = true;
        }

        if (canRetry && retries.waitNextTimeout()) {
            this.fetchTokens(retries);
        }

    }

    /**
     * loadCache runs here, restoring tokens persisted by an earlier instance.
     */
    private DoormanTokenCache(UltralightSettings settings, ArrayList<ComponentHelper> apis) {
        super(settings);
        this.lock = new Object();
        this.stopped = false;
        this.serviceError = false;
        this.statusCodes = new ArrayList<>();
        this.retryState = null;
        this.loadCache();
        this.apis = apis;
    }

    /**
     * A missing api, version or expires field counts as expired.
     */
    private boolean isExpired(String api, String version) {
        try {
            long expires = this.tokenCache.getJSONObject(api).getJSONObject(version)
                    .getLong("expires");
            return System.currentTimeMillis() >= expires ? true : false;
        } catch (JSONException e) {
            return true;
        }
    }

    /**
     * Maps each api label to {version: priority} under request_apis, adds credentials for auth
     * types 0 and 1, and names the auth type. Types 0 and 1 read the same ULSETT_z13 and
     * ULSETT_z14 values but send them under different field names. An unknown type throws
     * JSONException, which is caught here, so the returned request then holds only request_apis.
     */
    private JSONObject buildTokenRequest(String clientName)
            throws UltralightAuthenticationException {
        JSONObject request = new JSONObject();

        try {
            JSONObject requestApis = new JSONObject();
            Iterator<ComponentHelper> apiIterator = this.apis.iterator();

            while (apiIterator.hasNext()) {
                ComponentHelper api = apiIterator.next();
                JSONObject apiJson = new JSONObject();
                apiJson.put("version", api.priority);
                requestApis.put(api.label, apiJson);
            }

            request.put("request_apis", requestApis);
            long authType = this.store.getLong("ULSETT_z27");
            if (authType != 2L) {
                JSONObject credentials = new JSONObject();
                String secret;
                String name;
                if (authType == 0L) {
                    name = this.store.getString("ULSETT_z13");
                    secret = this.store.getString("ULSETT_z14");
                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(secret)) {
                        throw new UltralightAuthenticationException(
                                "No credentials!");
                    }

                    credentials.put("username", name);
                    credentials.put("password_sha1", secret);
                } else {
                    if (authType != 1L) {
                        throw new JSONException(
                                "Could not specify a valid auth type.");
                    }

                    name = this.store.getString("ULSETT_z13");
                    secret = this.store.getString("ULSETT_z14");
                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(secret)) {
                        throw new UltralightAuthenticationException(
                                "No license!");
                    }

                    credentials.put("domain", name);
                    credentials.put("id", secret);
                }

                request.put("credentials", credentials);
            }

            request.put("client_name", clientName);
            String authTypeName;
            if (authType == 1L) {
                authTypeName = "license";
            } else if (authType == 2L) {
                authTypeName = "oauth2";
            } else {
                authTypeName = "simple";
            }

            request.put("auth_type", authTypeName);
        } catch (JSONException e) {
            e.getMessage();
        }

        return request;
    }
}
