/*
 * Buffers analytics events as JSON, saves them through a LogSink and posts them in batches on a
 * single-threaded scheduler. PostBatchCallable calls back through the BatchSource methods. enqueue
 * and updateConsent filter events by consent and move valid events into PendingRequest batches,
 * then save state and try to post. maybePost allows at most one scheduled post, tracked by
 * postFuture. onResult clears it, adjusts the backoff and tries again, and regaining connectivity
 * shortens a long retry wait. Most methods synchronize on the queue, so caller threads and the
 * posting thread share these fields under that lock.
 */
package app.scan;

import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UpstreamQueue implements PostBatchCallable.BatchSource {
    private final ScheduledExecutorService scheduler;

    private final String apiKey;

    private final UpstreamBroadcastReceiver connectivityReceiver;

    /**
     * Merged into each event when consent changes. Replaced wholesale by updateConsent.
     */
    private JSONObject consentData;

    /**
     * True until updateConsent says otherwise. While false, enqueue keeps only messages that carry
     * force_send.
     */
    private boolean productImprovementConsent;

    private HashMap<String, String> headers;

    /**
     * Delay in seconds before the next scheduled post. It is 0 after a success and grows with
     * failureCount.
     */
    private long backoffDelay;

    private int failureCount;

    /**
     * Events not yet moved into a request, either because they are not valid yet or because they
     * have not been processed.
     */
    private final LinkedList<UpstreamEvent> eventQueue;

    private URL endpoint;

    /**
     * Non-null from scheduling until onResult runs. maybePost returns early while it is set, which
     * keeps posts one at a time.
     */
    private ScheduledFuture<Object> postFuture;

    /**
     * Pending timer that forces a post when fewer than batchSize events are waiting.
     */
    private ScheduledFuture<?> flushFuture;

    private final PendingRequestList requestList;

    /**
     * The open batch still being filled. Its events are saved with pendingEvents, not
     * pendingRequests.
     */
    private PendingRequest currentRequest;

    private JSONObject marketingInfo;

    private JSONObject appData;

    private SSLSocketFactory sslSocketFactory;

    private final LogSink transport;

    private static final TimeUnit retryTimeUnit = TimeUnit.SECONDS;

    /**
     * With the value 1 set here and the empty-queue early return in maybePost, any waiting event
     * posts at once. The flush timer only matters for a larger value.
     */
    private int batchSize;

    private long flushIntervalSeconds;

    private Runnable flushTask;

    public UpstreamQueue(
            LogSink log,
            String apiKey,
            UpstreamBroadcastReceiver connectivityReceiver) {
        this.requestList = new PendingRequestList();
        // Starts as an empty open batch.
        this.currentRequest = new PendingRequest((UpstreamEvent)null);
        this.eventQueue = new LinkedList<UpstreamEvent>();
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.consentData = new JSONObject();
        this.marketingInfo = null;
        this.appData = null;
        this.endpoint = null;
        this.headers = null;
        this.sslSocketFactory = null;
        this.backoffDelay = 0L;
        this.failureCount = 0;
        this.batchSize = 1;
        this.flushIntervalSeconds = 300L;
        this.productImprovementConsent = true;
        this.postFuture = null;
        this.flushFuture = null;
        this.flushTask = new Runnable() {
            @Override
            public void run() {
                // When the flush timer fires, it posts without waiting for batchSize.
                UpstreamQueue.this.maybePost(true);
            }
        };
        this.transport = log;
        this.apiKey = apiKey;
        this.connectivityReceiver = connectivityReceiver;
        UpstreamBroadcastReceiver.ConnectivityListener connectivityListener = new UpstreamBroadcastReceiver.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(boolean connected, String networkType, String operatorName) {
                if (connected) {
                    // Only a retry still more than 10 seconds away is cut short. onResult(SUCCESS)
                    // clears postFuture, resets the backoff to 0 and schedules an immediate post,
                    // so the following maybePost returns early.
                    if (UpstreamQueue.this.postFuture != null && !UpstreamQueue.this.postFuture.isDone()
                            && UpstreamQueue.this.postFuture.getDelay(UpstreamQueue.retryTimeUnit) > 10L) {
                        UpstreamLog.logDebug("Upstream.UpstreamQueue", "connectivity change, rescheduling next post");
                        UpstreamQueue.this.postFuture.cancel(false);
                        UpstreamQueue.this.onResult(PostBatchCallable.BatchSource.Result.SUCCESS);
                    }
                    UpstreamQueue.this.maybePost(true);
                }
            }
        };
        connectivityReceiver.listeners.add(connectivityListener);
        // Runs last so saved events are loaded into fully initialised fields.
        restoreState();
    }

    public synchronized void enqueue(JSONObject json) {
        try {
            boolean forceSend = false;
            if (json.has("consent")) {
                JSONObject consentJson = json.getJSONObject("consent");
                forceSend = consentJson.optBoolean("force_send", false);
            }
            // Without product-improvement consent, a message is dropped unless its consent object
            // has force_send set to true.
            if (!this.productImprovementConsent && !forceSend)
                return;
            // The latest marketing data is stored and saved under persistentMarketingInfo. It is
            // then attached to every later message that has none of its own.
            if (json.has("marketing")) {
                this.marketingInfo = json.getJSONObject("marketing");
                this.transport.log("persistentMarketingInfo", this.marketingInfo.toString());
            } else if (this.marketingInfo != null) {
                json.put("marketing", this.marketingInfo);
            }
            if (this.appData != null)
                json.put("app_data", this.appData);
            UpstreamEvent event = new UpstreamEvent(json, this.consentData);
            UpstreamLog.logDebug("Upstream.UpstreamQueue", "add event: " + event.toString());
            this.eventQueue.add(event);
            // Saved before any post is attempted, so restoreState can recover the event if the
            // post never happens.
            persistState(true);
            flushNow();
        } catch (JSONException ex) {
            UpstreamLog.logError("Upstream.UpstreamQueue", ex.toString());
            UpstreamLog.logError("Upstream.UpstreamQueue", Log.getStackTraceString(ex));
        }
    }

    public synchronized void updateConsent(JSONObject result) {
        this.consentData = result;
        if (result.has("consent")) {
            try {
                JSONObject consentJson = result.getJSONObject("consent");
                this.productImprovementConsent = consentJson.optBoolean("product_improvement", true);
            } catch (JSONException ex) {
                UpstreamLog.logError("Upstream.UpstreamQueue", ex.toString());
                UpstreamLog.logError("Upstream.UpstreamQueue", Log.getStackTraceString(ex));
            }
        }
        Iterator<UpstreamEvent> iter = this.eventQueue.iterator();
        while (iter.hasNext()) {
            UpstreamEvent event = (UpstreamEvent)iter.next();
            // A null consent means the event has no decision of its own. An explicit false drops
            // the event, and an undecided event is dropped while product improvement is off.
            boolean originalIsValid = event.getConsent() != null;
            if ((originalIsValid && !event.getConsent().booleanValue()) || (
                    !originalIsValid && !this.productImprovementConsent)) {
                iter.remove();
                continue;
            }
            try {
                // Kept events get the new consent data merged into their JSON.
                JsonUtils.JsonMerge.merge(this.consentData, event.json, false);
            } catch (JSONException ex) {
                UpstreamLog.logError("Upstream.UpstreamEvent", ex.toString());
                UpstreamLog.logError("Upstream.UpstreamEvent", Log.getStackTraceString(ex));
            }
        }
        persistState(true);
        flushNow();
    }

    public synchronized void setAppData(JSONObject data) {
        this.appData = data;
    }

    public synchronized void setEndpoint(URL endpoint, SSLSocketFactory sslSocketFactory) {
        this.endpoint = endpoint;
        this.sslSocketFactory = null;
        maybePost(true);
    }

    public synchronized void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
        maybePost(true);
    }

    /**
     * Clears the target list first. Malformed JSON keeps only the events read before the error.
     */
    private synchronized void loadEvents(String json, LinkedList<UpstreamEvent> results) {
        results.clear();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++)
                results.add(new UpstreamEvent(array.getJSONObject(i) ));
        } catch (JSONException ex) {
            UpstreamLog.logError("Upstream.UpstreamQueue", ex.toString());
        }
    }

    /**
     * Writes all given lists into one JSON array, in order, skipping null lists.
     */
    private synchronized String serializeEvents(LinkedList<UpstreamEvent>... eventLists) {
        JSONArray array = new JSONArray();
        for (LinkedList<UpstreamEvent> events : eventLists) {
            if (events == null)
                continue;
            for (UpstreamEvent event : events)
                array.put(event.json);
        }
        return array.toString();
    }

    /**
     * Only valid events move, and invalid ones stay queued for a later pass. When the open batch
     * refuses an event, that batch is closed into requestList and a new one starts with the event.
     */
    private synchronized void moveReadyToRequests() {
        Iterator<UpstreamEvent> iter = this.eventQueue.iterator();
        while (iter.hasNext()) {
            UpstreamEvent event = (UpstreamEvent)iter.next();
            if (event.isValid()) {
                if (!this.currentRequest.addEvent(event)) {
                    this.requestList.add(this.currentRequest);
                    this.currentRequest = new PendingRequest(event);
                }
                iter.remove();
            }
        }
    }

    private synchronized void restoreState() {
        // transform reads a saved value with a default, and log writes one. The keys here match
        // the ones persistState writes.
        String eventsString = this.transport.transform("pendingEvents", "[]");
        loadEvents(eventsString, this.eventQueue);
        try {
            String marketingString = this.transport.transform("persistentMarketingInfo", "");
            if (!marketingString.isEmpty())
                this.marketingInfo = new JSONObject(marketingString);
        } catch (JSONException ex) {
            UpstreamLog.logError("Upstream.UpstreamQueue", ex.toString());
        }
        PendingRequestList requestList = this.requestList;
        String requestsString = this.transport.transform("pendingRequests", "");
        if (!requestsString.isEmpty()) {
            ObjectInputStream objectInputStream = null;
            try {
                byte[] requestsBytes = Base64.decode(requestsString, Base64.DEFAULT);
                // Closed batches are stored as a Base64 Java-serialised LinkedList of
                // PendingRequest. A decoding failure is logged and leaves the list unchanged.
                objectInputStream = new ObjectInputStream(new ByteArrayInputStream(requestsBytes));
                LinkedList<PendingRequest> requests = (LinkedList<PendingRequest>)objectInputStream
                        .readObject();
                requestList.requests.addAll(requests);
                requestList.recount();
            } catch (Exception ex) {
                UpstreamLog.logError("Upstream.PendingRequestList", ex.toString());
                UpstreamLog.logError("Upstream.PendingRequestList", Log.getStackTraceString(ex));
            } finally {
                if (objectInputStream != null)
                    try {
                        objectInputStream.close();
                    } catch (IOException ex) {
                        UpstreamLog.logError("Upstream.PendingRequestList", ex.toString());
                        UpstreamLog.logError("Upstream.PendingRequestList", Log.getStackTraceString(ex));
                    }
            }
            // What was just loaded matches storage, so it is not rewritten until something
            // changes.
            requestList.dirty = false;
        }
        moveReadyToRequests();
    }

    private synchronized void persistState(boolean addNewReadyEvents) {
        if (addNewReadyEvents)
            moveReadyToRequests();
        // The open batch's events are saved together with the queued events. On restore they all
        // return to eventQueue and are batched again.
        String eventsString = serializeEvents(
                new LinkedList[] { this.eventQueue, this.currentRequest.events });
        this.transport.log("pendingEvents", eventsString);
        // Closed batches are rewritten only after they change.
        if (this.requestList.dirty) {
            String requestsString = this.requestList.serialize();
            this.transport.log("pendingRequests", requestsString);
        }
    }

    private synchronized void flushNow() {
        maybePost(false);
    }

    public synchronized void maybePost(boolean withoutIntervalWait) {
        // Counts events waiting to be sent. Example: two closed batches holding 3 events plus 1
        // open event gives 4.
        int size = this.requestList.eventCount + this.currentRequest.events.size();
        // Nothing is posted without an endpoint, while another post is outstanding, or when no
        // events are waiting.
        if (this.endpoint == null || this.postFuture != null || size == 0)
            return;
        // Below batchSize, the method starts one flush timer (if the interval is positive) and
        // returns.
        if (!withoutIntervalWait && size < this.batchSize) {
            if (this.flushFuture == null && this.flushIntervalSeconds > 0L)
                this.flushFuture = this.scheduler.schedule(this.flushTask, this.flushIntervalSeconds, TimeUnit.SECONDS);
            return;
        }
        if (this.flushFuture != null) {
            this.flushFuture.cancel(false);
            this.flushFuture = null;
        }
        PostBatchCallable task = new PostBatchCallable(this, this.endpoint,
                this.apiKey, this.sslSocketFactory, this.headers);
        UpstreamLog.logDebug("Upstream.UpstreamQueue",
                String.format(Locale.US, "schedule posting batch, delay: %d", new Object[] { Long.valueOf(this.backoffDelay) }));
        // Runs after backoffDelay seconds, which is 0 unless earlier posts failed.
        this.postFuture = this.scheduler.schedule(task, this.backoffDelay, retryTimeUnit);
    }

    @Override
    public synchronized PendingRequest nextBatch() {
        // With no closed batches, the open one is sealed so a partial batch can still be sent. The
        // request returned stays in the list until requeue removes it.
        if (this.requestList.requests.size() == 0) {
            if (this.currentRequest.events.size() == 0)
                return null;
            this.requestList.add(this.currentRequest);
            this.currentRequest = new PendingRequest((UpstreamEvent)null);
        }
        return this.requestList.requests.getFirst();
    }

    @Override
    public boolean isReady() {
        // Not synchronized. It asks the system directly whether a network is connected right now.
        NetworkInfo networkInfo = this.connectivityReceiver.connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public synchronized void requeue(PendingRequest request) {
        UpstreamLog.logDebug("Upstream.UpstreamQueue",
                String.format(Locale.US, "Removing request with %d events from the queue", new Object[] {
                        Integer.valueOf(request.events.size())
                }));
        this.requestList.dirty = true;
        this.requestList.requests.remove(request);
        this.requestList.recount();
        UpstreamLog.logDebug("Upstream.PendingRequestList",
                String.format(Locale.US, "Removed pending request from the queue (now has %d events)", new Object[] {
                        Integer.valueOf(this.requestList.eventCount)
                }));
        persistState(false);
        this.failureCount = 0;
    }

    @Override
    public synchronized void onResult(Result result) {
        this.postFuture = null;
        // NO_EVENTS only releases the post slot. The backoff stays as it is and no new post is
        // scheduled.
        if (result == Result.NO_EVENTS)
            return;
        if (result == Result.SUCCESS) {
            this.failureCount = 0;
            this.backoffDelay = 0L;
        } else {
            this.failureCount++;
            // Example: failures 1, 2 and 3 give 10, 40 and 90 seconds. The 19th would give 3610,
            // so the cap makes it 3600.
            long newDelay = (long)(10.0D * Math.pow(this.failureCount, 2.0D));
            this.backoffDelay = Math.min(newDelay, 3600L);
        }
        // After a failure, this schedules the retry straight away with the new delay.
        maybePost(true);
    }

    @Override
    public void onUnauthorized() {
        // With no endpoint, maybePost does nothing until setEndpoint is called again.
        this.endpoint = null;
        this.headers = null;
    }
}
