package app.scan;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up the status of a batch of keys from the backend.
 *
 * <br>
 * <b>Documentation of internal return codes:</b><br/>
 * <br>
 * 0 - Success	<br>
 * 100 - General local error	<br>
 * 102 - Authentication Error	<br>
 * 103 - Cancelled	<br>
 * 104 - Network error	<br>
 */
public final class AuthLookupTask {
    /**
     * Shared by every instance; each constructor replaces it with ResultCache.getInstance, so all
     * tasks store into the same cache.
     */
    static ResultCache cache;

    // Cancelled
    private boolean cancelled = false;

    /**
     * Assigned under the lock in fetchStatuses and read by cancelRequest under the same lock, so
     * cancel() sees either no request or a fully built one.
     */
    private HttpRequest request;


    /** Set when the last fetchStatuses call failed with an authentication
     * network error. This is used in lookup to determine a suitable error code.
     */
    private boolean networkFailed = false;

    // allOk is true if all lookups were answered. If the response contains
    // "missing" entries, it will be set to false when it is detected.
    //
    private boolean allOk = true;
    private boolean fromCache;
    public ScanRequestBuilder config;

    /**
     * Only status can be reassigned after construction; the three numeric fields are fixed.
     */
    public static final class LookupResult {
        public Status2 status;

        public final long timestampMs;

        public final long cacheUntilMs;

        public final long elapsedMs;

        public LookupResult(Status2 status, long timestampMs, long cacheUntilMs, long elapsedMs) {
            this.status = status;
            this.timestampMs = timestampMs;
            this.cacheUntilMs = cacheUntilMs;
            this.elapsedMs = elapsedMs;
        }

        public enum Status2 {
            /**
             * All lookups were answered.
             */
            OK,

            /**
             * The batch was answered and more entries remain to be looked up.
             */
            OK_MORE_AVAILABLE,

            /**
             * Part or all of the lookups failed for an internal or remote data
             * reason, eg. the server returned an unexpected reply.
             */
            ERROR,

            /**
             * A network error occurred while the request's fromCache flag was set.
             */
            ERROR_TIMEOUT,

            /**
             * The call was canceled before completion of the task.
             */
            CANCELLED,

            /**
             * The call failed because authentication failed.
             */
            EXPIRED,
            /**
             * Authentication failed with a network error.
             */
            AUTHENTICATION_TIMEOUT,

            /**
             * Not returned by this class.
             */
            ERROR_NO_NETWORK
        };
    }

    /**
     * Also resets the static cache for every other instance.
     */
    public AuthLookupTask(final ScanRequestBuilder config) {
        cache = ResultCache.getInstance(ScanService.appContext);
        this.config = config;

    }

    /**
     * Sends the keys of profiles to the backend and sets networkId of each
     * entry to the returned status.
     *
     * @param profiles Entries to look up, by key.
     * @param addCache Whether answered entries are stored in the cache.
     * @return 0 for success, non-zero for error code.
     */
    private int fetchStatuses(final Map<String, WifiProfile> profiles, final boolean addCache) {
        // Reset on every call, including the recursive retry, so the flags and counters only
        // describe the last request sent.
        networkFailed = false;
        allOk = true;
        bytesReceived = 0;
        bytesSent = 0;
        elapsedMs = 0;

        try {
            // Checking cancelled and creating the request under one lock keeps cancel() from
            // running between them and missing the new request.
            synchronized (this) {
                if (cancelled) {
                    return 103;
                }
                final StringBuilder urlBuilder = new StringBuilder(config.getSetting("lorsp", "fr"));
                // Optionally ask for test results
                boolean first = true;
                // The first flag records whether "?" has been written, so later parameters are
                // joined with "&".
                if (UltralightSettings.getInstance().getBoolean("ULSETT_a4")) {
                    ScanRequestBuilder.appendTestCall(urlBuilder, first);
                    first = false;
                }
                final Map<String, String> additionalParams = config.getParams("lorsp", "fr");
                if (additionalParams != null && additionalParams.size() > 0) {
                    for (final Map.Entry<String, String> param : additionalParams.entrySet()) {
                        urlBuilder.append(first ? "?" : "&");
                        first = false;
                        urlBuilder.append(param.getKey())
                                .append("=")
                                .append(param.getValue());
                    }
                }
                final URL url = new URL(urlBuilder.toString());
                Map<String, String> headers;
                headers = config.getHeaders("lorsp", "fr");
                final String userAgent = UserAgentData.getUserAgent(ScanService.appContext);
                request = new HttpRequest(url, 10000, "text/plain; charset=utf-8", headers, userAgent, false);
            }
            // Sent outside the lock so cancel() can reach request.cancel() while the send is
            // running. Keys go as newline-separated text.
            int result = !cancelled ? request.post(buildKeyList(profiles), 0) : 103;
            // On an authentication error, reauthenticate and resend at most twice. retryCount is
            // only reset by lookup, so one lookup makes at most three requests.
            if (result == 102 && retryCount < 2) {
                retryCount++;
                config.reauthenticate();
                return fetchStatuses(profiles, addCache);
            }
            // Transfer figures and fromCache are taken before the result check, so lookup can use
            // them after a failed request too.
            String processed = request.response.toString();
            bytesReceived = request.responseBytes;
            bytesSent = request.bytesSent;
            elapsedMs = request.elapsedMillis;
            fromCache = request.timedOut;
            if (result != 0) {
                return result;
            }
            final JSONObject reply = new JSONObject(processed);
            final String responseKey = UltralightSettings.getInstance().getLong("ULSETT_z29") == 1 ? "gen_r" : "fso_r";
            for (final Map.Entry<String, WifiProfile> profile : profiles.entrySet()) {
                synchronized (this) {
                    if (cancelled) {
                        return 103;
                    }
                }
                final String currKey = profile.getKey();
                // A null key is skipped without clearing allOk.
                if (currKey == null) {
                    continue;
                }
                final WifiProfile entry = profile.getValue();
                // The markers -2, -3 and -4 stay negative, so lookup(List) selects these entries
                // again on its next call.
                if (!reply.has(currKey)) {
                    entry.networkId = -2;
                    allOk = false;
                    continue;
                }
                if (reply.isNull(currKey)) {
                    entry.networkId = -3;
                    allOk = false;
                    continue;
                }
                JSONObject keyEntry = reply.getJSONObject(currKey);
                boolean store = addCache;
                if (keyEntry.has(responseKey)) {
                    entry.networkId = keyEntry.getInt(responseKey);
                } else {
                    // An entry without a status field can still receive infname2 and cert_limit
                    // values, but it is never cached.
                    entry.networkId = -4;
                    allOk = false;
                    store = false;
                }
                int ttlSeconds = 0;
                if (keyEntry.has("ttls")) {
                    ttlSeconds = keyEntry.getInt("ttls");
                } else {
                    // Without a TTL the result is not cached
                    store = false;
                }
                String infname = null;
                if (keyEntry.has("infname2")) {
                    entry.bssid = infname = keyEntry.getString("infname2");
                }
                String keyType = null;
                JSONObject certLimit = null;
                if (keyEntry.has("cert_limit")) {
                    certLimit = keyEntry.getJSONObject("cert_limit");
                    if (certLimit.has("not_perm")) {
                        entry.keyType = keyType = certLimit.getString("not_perm");
                    }
                }
                // Expiry is now plus ttls in milliseconds; ttls 3600 gives one hour. The 1000L
                // factor keeps large ttls from overflowing int.
                if (store) {
                    cache.open();
                    cache.storeEntry(new ScanResult(currKey, ttlSeconds * 1000L + System.currentTimeMillis(), entry.networkId, infname, 1, keyType));
                }
            }
        } catch (final MalformedURLException e) {
            // Local error
            return 100;
        } catch (final IOException e) {
            // Cancellation takes precedence over the network error code.
            if (cancelled) {
                return 103;
            }
            return 104;
        } catch (final JSONException e) {
            // Malformed response
            return 100;
        } catch (UltralightAuthenticationException e) {
            return cancelled ? 103 : 102;
        } catch (UltralightAuthNetworkException e) {
            // lookup uses this flag only when the result is 104 and fromCache is false.
            networkFailed = true;
            if (cancelled) {
                return 103;
            }
            return 104;
        }
        // Success here can still include unanswered entries; allOk tells them apart.
        return 0;
    }

    private int retryCount = 0;

    

    
    
    private void cancelRequest() {
        synchronized (this) {
            if (request != null) {
                request.cancel();
            }
        }
    }

    /**
     * Each key is followed by "\n": keys a and b give "a\nb\n", in HashMap iteration order.
     */
    private static final String buildKeyList(final Map<String, WifiProfile> profiles) {
        StringBuilder remoteKeyList = new StringBuilder();
        for (String key : profiles.keySet()) {
            remoteKeyList.append(key).append("\n");
        }
        return remoteKeyList.toString();
    }

    /**
     * Looks up one batch of at most 50 entries that have a non-empty key and
     * a negative networkId.
     *
     * @param profiles entries to be looked up. Must be non-null.
     * @return A LookupResult with the status of the lookup. After successful
     * completion, the networkId of the looked up entries is set to the
     * returned status.
     */
    public final LookupResult lookup(final List<WifiProfile> profiles) {
        // Clears an earlier cancel so the same task can be reused for the next batch.
        this.cancelled = false;
        final Map<String, WifiProfile> profileMap = new HashMap<String, WifiProfile>();
        // Collect entries without a status, up to one batch.
        WifiProfile current = null;
        final Iterator<WifiProfile> entries = profiles.iterator();
        while (entries.hasNext()) {
            current = entries.next();
            if (current.ssid != null) {
                if (current.ssid.length() != 0 && current.networkId < 0) {
                    // Entries with the same ssid share one slot; only the last one put is sent and
                    // updated.
                    profileMap.put(current.ssid, current);
                }
            }

            // When the batch fills, the iterator stops, so hasNext only says more entries follow,
            // not that any of them still need a lookup.
            if (profileMap.size() == 50) {
                break;
            }
        }
        if (profileMap.size() != 0) {
            return lookup(profileMap, entries.hasNext());
        }
        // No request is made; the values come from the previous call.
        return new LookupResult(LookupResult.Status2.OK, bytesSent, bytesReceived, elapsedMs);
    }

    private long bytesReceived;
    private long bytesSent;
    private long elapsedMs;

    /**
     * The check order sets precedence: more-available beats unanswered entries, and fromCache
     * beats networkFailed for error 104.
     */
    private LookupResult lookup(final Map<String, WifiProfile> profiles, boolean report) {
        retryCount = 0;

        int result = fetchStatuses(profiles, true);
        if (result == 0) {
            if (report) {
                return new LookupResult(LookupResult.Status2.OK_MORE_AVAILABLE, bytesSent, bytesReceived, elapsedMs);
            }
            if (!allOk) {
                return new LookupResult(LookupResult.Status2.ERROR, bytesSent, bytesReceived, elapsedMs);
            }
            return new LookupResult(LookupResult.Status2.OK, bytesSent, bytesReceived, elapsedMs);
        } else if (result == 103) {
            return new LookupResult(LookupResult.Status2.CANCELLED, bytesSent, bytesReceived, elapsedMs);
        } else if (result == 102) {
            return new LookupResult(LookupResult.Status2.EXPIRED, bytesSent, bytesReceived, elapsedMs);
        } else if (result == 104 && fromCache) {
            return new LookupResult(LookupResult.Status2.ERROR_TIMEOUT, bytesSent, bytesReceived, elapsedMs);
        } else if (result == 104 && networkFailed) {
            return new LookupResult(LookupResult.Status2.AUTHENTICATION_TIMEOUT, bytesSent, bytesReceived, elapsedMs);
        }

        return new LookupResult(LookupResult.Status2.ERROR, bytesSent, bytesReceived, elapsedMs);
    }

    /**
     * Cancels the lookup request and resets the session.
     */
    public final void cancel() {
        // cancelRequest takes the same monitor again, which Java locks allow.
        synchronized (this) {
            cancelled = true;
            cancelRequest();

            if (config != null) {
                config.resetSession();
            }
        }
    }
}
