/*
 * Client for URL reputation lookups that keeps a local cache in table t1 and logs in to a
 * configuration service. All work runs on one private handler thread: message 1 performs the login
 * and stores the returned ApiConfig, and message 2 performs one lookup. A lookup answers from the
 * cache when a current entry exists. Otherwise it queries the service URL taken from the config
 * and stores the answer. The state field tracks the login: 0 not started, 1 in progress, 2
 * succeeded, 3 gave up after retries. A lookup that finds no usable config queues a fresh login.
 */
package app.scan;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.telteno.spapi.OrspNrsTuple;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public final class LorspClient extends OrspService.LookupStub implements Handler.Callback {
    private Context context;
    private final String deviceId;
    /**
     * productId, setTokenField and doormanUrl are read on each login attempt on the handler
     * thread, so they need to be set before a login message is handled.
     */
    public String productId;
    public String setTokenField;
    public String doormanUrl;
    /**
     * Passed to processResponse on each fresh lookup. The resetToken overloads replace it with the
     * given value or with null.
     */
    private String sessionToken = "";
    private ApiConfig config;
    private int retriesLeft;
    private int state;

    /**
     * Elapsed-realtime millisecond time after which the next lookup queues a re-login. It stays 0
     * until the first successful login, and 0 never triggers a refresh.
     */
    private long nextRefreshTime;
    public final Handler handler;

    public LorspClient(Context context) {
        this.state = 0;
        this.retriesLeft = 4;
        this.deviceId = DeviceIdentifier.getDeviceId(context);
        HandlerThread handlerThread = new HandlerThread("Lorsp client");
        handlerThread.start();
        // The handler runs handleMessage on the new thread's looper, so the state, config and
        // cache writes below are handled on that one thread.
        this.handler = new Handler(handlerThread.getLooper(), this);
        this.context = context;
    }

    @Override
    public long resetToken(String token) {
        this.sessionToken = token;
        // Stores the new token and deletes every cached row, so no answer obtained under the old
        // token is reused.
        CacheStore.getInstance(this.context).database.getWritableDatabase().delete("t1", null, null);
        return 0L;
    }

    @Override
    public long getCacheTtl() {
        return 0;
    }

    @Override
    public void resetToken(long cacheTtl) {
        this.sessionToken = null;
        CacheStore.getInstance(this.context).database.getWritableDatabase().delete("t1", null, null);
    }

    @Override
    public int enqueueLookup(long flags, String url, int timeout, boolean blocking, OrspResponseListener callback) {
        // Only the URL and callback are queued as message 2. The result reaches the callback later
        // from the handler thread, and the returned 0 says nothing about the lookup's outcome.
        this.handler.sendMessage(this.handler.obtainMessage(2, new NrsResponseParser(url, callback)));
        return 0;
    }

    @Override
    public int clearCache(int domain) {
        CacheStore.getInstance(this.context).database.getWritableDatabase().delete("t1", null, null);
        return 0;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean cached = false;
        // 1: log in to the doorman service, retrying with a growing delay
        if (msg.what == 1) {
            this.state = 1;
            ArrayList arrayList = new ArrayList();
            arrayList.add(new RequestHeader("lorsp"));
            LoginRequest loginRequest = new LoginRequest("simple", "lorsp-android", this.productId, this.setTokenField, arrayList);
            UrlFetcher urlFetcher = new UrlFetcher(this.doormanUrl, this.deviceId, loginRequest);
            this.config = urlFetcher.execute();
            // A null config or a fetcher status other than 1 counts as a failed login.
            if (this.config == null || urlFetcher.status != 1) {
                this.retriesLeft--;
                if (this.retriesLeft >= 0) {
                    // The delay grows by one second per failure. Starting from 4 retries, the
                    // waits are 1000, 2000, 3000 and 4000 ms. The fifth failure drops retriesLeft
                    // to -1 and sets state 3, so there are five attempts in all.
                    this.handler.sendMessageDelayed(this.handler.obtainMessage(1), (long) ((4 - this.retriesLeft) * 1000));
                } else {
                    this.state = 3;
                }
            } else {
                this.state = 2;
                this.retriesLeft = 4;
                long ttl = this.config.getTtl("lorsp", "ur");
                // Schedules the refresh at half the TTL, with the TTL treated as seconds and
                // floored at 60. For example, a TTL of 300 gives 150000 ms, and a TTL of 30 is
                // raised to 60, giving 30000 ms.
                this.nextRefreshTime = SystemClock.elapsedRealtime() + (ttl < 60 ? 60 : ttl) * 1000 / 2;
            }
            return true;
        } else if (msg.what != 2) {
            return false;
        } else {
            // 2: look up a URL, from the local cache if possible
            long refreshTime = this.nextRefreshTime;
            // Queues a re-login once the refresh time has passed, unless one is already pending.
            // The current lookup still runs with the existing config, because the login message is
            // handled after this one.
            if (!(refreshTime == 0 || refreshTime >= SystemClock.elapsedRealtime() || this.handler.hasMessages(1))) {
                this.handler.sendEmptyMessage(1);
            }
            NrsResponseParser nrsResponseParser = (NrsResponseParser) msg.obj;
            URI uri = toUri(nrsResponseParser.domain);
            if (uri == null) {
                // A URL that cannot be parsed ends the lookup here, and the callback gets no call.
                return true;
            }
            String uriString = uri.toString();
            if (TextUtils.isEmpty(uriString)) {
                return true;
            }
            String host = uri.getHost();
            String cacheKey = UrlKeyNormalizer.normalize(uriString);
            CacheStore instance = CacheStore.getInstance(this.context);
            CacheDatabase cacheDatabase = instance.database;
            CacheEntry findEntry = cacheDatabase.findEntry(cacheKey);
            // An entry counts as current if its expiry is 0, meaning no expiry, or not yet past
            // the wall-clock time.
            if (!(findEntry == null || (findEntry.expiry != 0 && System.currentTimeMillis() > findEntry.expiry))) {
                cached = true;
            }
            if (cached) {
                OrspNrsTuple orspNrsTuple = new OrspNrsTuple();
                // Sets bit value 2 in the tuple's flags on a cache hit and fills the action from
                // the cached row and the domain from the URL host.
                orspNrsTuple.flags = 2 | orspNrsTuple.flags;
                orspNrsTuple.action = findEntry.action;
                orspNrsTuple.domain = host;
                try {
                    nrsResponseParser.callback.QueryNrsResponseReceived(orspNrsTuple, null);
                } catch (RemoteException remoteException) {
                    remoteException.printStackTrace();
                }
            } else if (this.state == 3 || this.config == null) {
                nrsResponseParser.notifyReport("doorman not ok");
                this.retriesLeft = 4;
                this.handler.sendEmptyMessage(1);
            } else {
                Map parameters = this.config.getParams("lorsp", "ur", "params");
                UrlLookupRequest httpRequest = new UrlLookupRequest((String) parameters.get("apikey"), this.config.getServiceUrl("lorsp", "ur"), uriString, this.deviceId, this.config.getParams("lorsp", "ur", "headers"));
                String body = httpRequest.getBody();
                // Only status 1 writes to the cache. A null result from processResponse stores
                // nothing.
                if (httpRequest.status == 1) {
                    CacheEntry processResponse = nrsResponseParser.processResponse(host, cacheKey, body, this.sessionToken);
                    if (processResponse != null) {
                        CacheDatabase cacheDatabase2 = instance.database;
                        SQLiteDatabase writableDatabase = cacheDatabase2.getWritableDatabase();
                        // Cache full: drop expired rows first, then evict more if still over the limit
                        if (cacheDatabase2.findEntry(processResponse.key) == null && ((int) DatabaseUtils.queryNumEntries(cacheDatabase2.getReadableDatabase(), "t1")) >= CacheDatabase.maxEntries) {
                            DatabaseUtils.queryNumEntries(cacheDatabase2.getReadableDatabase(), "t1");
                            try {
                                // Deletes only rows with a positive expiry that has passed. Rows
                                // with expiry 0 are kept.
                                writableDatabase.execSQL("DELETE from t1 WHERE c3>0 AND c3 < " + System.currentTimeMillis());
                            } catch (SQLException e) {
                                e.getMessage();
                            }
                            DatabaseUtils.queryNumEntries(cacheDatabase2.getReadableDatabase(), "t1");
                            long queryNumEntries2 = DatabaseUtils.queryNumEntries(cacheDatabase2.getReadableDatabase(), "t1");
                            int count = (int) queryNumEntries2;
                            if (count >= CacheDatabase.maxEntries) {
                                // Removes a tenth of the limit plus any overshoot. For example,
                                // with maxEntries 1000 and 1000 rows left, it evicts 100. The
                                // second pass with true runs only if the recount still shows a
                                // positive excess by the same formula.
                                cacheDatabase2.evict((CacheDatabase.maxEntries / 10) + (count - CacheDatabase.maxEntries), false);
                                long queryNumEntries3 = DatabaseUtils.queryNumEntries(cacheDatabase2.getReadableDatabase(), "t1");
                                int excess = (CacheDatabase.maxEntries / 10) + (((int) queryNumEntries3) - CacheDatabase.maxEntries);
                                if (excess > 0) {
                                    cacheDatabase2.evict(excess, true);
                                }
                            }
                        }
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("c1", processResponse.key);
                        contentValues.put("c2", Integer.valueOf(processResponse.action));
                        contentValues.put("c3", Long.valueOf(processResponse.expiry));
                        // Insert columns: c1 holds the normalized key, c2 the action, and c3 the
                        // expiry in milliseconds, the same column the expired-row delete compares
                        // against the current time.
                        writableDatabase.insert("t1", null, contentValues);
                    }
                    return true;
                }
                // status 4 queues a re-login unless one is pending. The lookup still fails
                // with the response body.
                if (httpRequest.status == 4 && !this.handler.hasMessages(1)) {
                    this.handler.sendEmptyMessage(1);
                }
                // Every status other than 1, including 4, reports the response body to the
                // lookup's caller.
                nrsResponseParser.notifyReport(body);
            }
            return true;
        }
    }

    private static URI toUri(String url) {
        try {
            URL normalizedUrl = new URL(url);
            // Rebuilds the URI from protocol, host, port and path only, so query, fragment and
            // user info are dropped. Either parse exception yields null.
            return new URI(normalizedUrl.getProtocol(), null, normalizedUrl.getHost(), normalizedUrl.getPort(), normalizedUrl.getPath(), null, null);
        } catch (MalformedURLException e) {
        } catch (URISyntaxException e2) {
        }
        return null;
    }

    @Override
    public String getSeparator() {
        return ".";
    }

    @Override
    public String passThrough(String hash) {
        return hash;
    }

    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public int validate(String resourcePath, Certificate certificate) {
        // Returns 6 for any resource and certificate. Each of the verification methods below
        // returns 6 regardless of its arguments.
        return 6;
    }

    @Override
    public int verifySignature(byte[] data, int offset, int length, int flags, ScanOptions options) {
        return 6;
    }

    @Override
    public int verifySignature(byte[] data, byte[] signature, Certificate certificate) {
        return 6;
    }

    @Override
    public int verifyDigest(byte[] digest, byte[] encryptedData, String algorithm, String provider, Certificate certificate) {
        return 6;
    }
}
