package com.telteno.ms.reputation;

import android.os.RemoteException;

import com.telteno.ms.engine.RateAndReviewRequestManager;
import com.telteno.ms.reputation.orsp.IOrspAdapter;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 * Sends requests to and queries urls from ORSP service with help of worker
 * thread. RequestResponses from queries are fed to request objects for
 * providing them back to client
 */
final class OrspRequester implements OrspRequest.RequestListener {

    /**
     * The sentinel is matched by reference and never queried. It must stay one shared instance,
     * which cleanup puts into the pending queue to wake the worker from take().
     */
    final OrspRequest sentinelRequest = new OrspRequest(null, null, null);

    // Requests waiting for the worker; first come, first served
    final BlockingQueue<OrspRequest> pendingQueue = new LinkedBlockingQueue<OrspRequest>();

    // Requests being queried, at most 20; the worker waits up to 20 seconds
    // for room before failing a request
    final BlockingQueue<OrspRequest> activeQueue = new LinkedBlockingQueue<OrspRequest>(20);

    /**
     * Guards moves between the two queues and the session handle, so a request is never removed by
     * a completion while it is being queried.
     */
    final Object lock = new Object();

    ExecutorService executor;

    OrspWorkerTask worker;

    /*
     * Does nothing if a worker is already running
     */
    final synchronized void start(IOrspAdapter adapter, Collection<String> categories) {

        // A second start while a worker exists keeps the existing adapter and categories. Only
        // cleanup resets worker to null.
        if (worker != null) {
            return;
        }

        // Drops requests left from a previous worker, which cleanup has already dispatched.
        activeQueue.clear();
        executor = Executors.newSingleThreadExecutor();
        worker = new OrspWorkerTask(adapter, categories);
        executor.execute(worker);
    }

    final synchronized void refreshRules(Collection<String> categories) {

        OrspWorkerTask task = worker;

        if (task != null) {
            task.resubmit(categories);
        }
    }

    @Override
    public final void onRequestComplete(OrspRequest request) {

        boolean active;

        // Whoever removes the request from the active queue owns its dispatch. A completion that
        // arrives after cleanup or a resubmit finds nothing and is ignored.
        synchronized (lock) {
            active = activeQueue.remove(request);
        }

        if (active) {
            dispatchResult(request);
        }
    }

    /*
     * classifies the request's result and passes it to the request's callback
     */
    static void dispatchResult(OrspRequest request) {

        if (request == null) {
            return;
        }

        IRequestCallback c = request.callback;

        if (c == null) {
            return;
        }

        // classify reads request.result, so the result must be set before dispatching.
        int result = OrspRuleHelper.getInstance().classify(request);

        // Callback exceptions are swallowed so that tracking and the worker loop still run.
        try {
            c.onResponse(new RequestResponse(result, request.result, request.query, request.message));
        } catch (Exception e) {
        }

        switch (result) {
            case 2:
            case 3:
            case 4:
            case 7:
                TrackingHelper.getInstance().trackEvent(32, request.query);
                break;
        }

        if (result == 3) {
            RateAndReviewRequestManager.requestReviewIfEligible();
        }
    }

    /*
     * takes pending requests and queries them through the ORSP adapter
     */
    class OrspWorkerTask implements Runnable {

        final IOrspAdapter adapter;
        long handle;
        volatile boolean running = true;
        final CountDownLatch finished = new CountDownLatch(1);

        OrspWorkerTask(IOrspAdapter i, Collection<String> categories) {

            adapter = i;
            resubmit(categories);
        }

        /**
         * Runs from the constructor and from refreshRules. If a remote call fails, handle becomes
         * -1 and later queries fail with -4 without reaching the adapter.
         */
        final void resubmit(Collection<String> categories) {
            synchronized (lock) {
                try {
                    if (handle != -1) {
                        adapter.closeSession(handle);
                    }

                    handle = adapter.openSession(OrspRuleHelper.getInstance().buildRuleSets(categories));
                } catch (RemoteException e) {
                    handle = -1;
                }

                ArrayList<OrspRequest> ongoingReqs = new ArrayList<>();

                // Copies are queued because the originals may still get completions from the old
                // session. The cancelled flag lets the worker skip the originals.
                for (OrspRequest r : activeQueue) {
                    // re-queue active requests as new copies and mark the originals cancelled
                    r.cancelled = true;
                    OrspRequest re = new OrspRequest(r);
                    ongoingReqs.add(re);
                }
                activeQueue.clear();
                pendingQueue.addAll(ongoingReqs);
            }
        }

        @Override
        public void run() {

            while (running) {

                OrspRequest r = null;

                int result;

                try {
                    r = pendingQueue.take();

                    // the sentinel only wakes the worker up so that it can exit
                    if (r == sentinelRequest) {
                        continue;
                    }

                    // With 20 requests in flight this blocks for up to 20 seconds. On timeout the
                    // request fails with -4 and is never queried.
                    if (activeQueue.offer(r, 20, TimeUnit.SECONDS)) {

                        result = -3;

                        // A completion or a resubmit can take r out of the active queue between
                        // the offer and this point.
                        synchronized (lock) {
                            // this r left the active queue while waiting for room?
                            if (!activeQueue.contains(r)) {
                                // A request that left the queue without a result and is not
                                // cancelled falls through with -3 and is dispatched below.
                                if (r.result != 0 || r.cancelled) {
                                    continue;
                                }
                            } else {
                                result = query(r);

                                // 0 means the answer arrives later through onRequestComplete, so r
                                // stays active. Any other code is final.
                                if (result != 0) {
                                    activeQueue.remove(r);
                                }
                            }
                        }

                        // dispatch outside lock, will
                        // make synchronous calls here

                        if (result != 0) {
                            r.result = result;
                            dispatchResult(r);
                        }
                    } else {
                        r.result = -4;
                        dispatchResult(r);
                    }
                }catch(InterruptedException e) {
                    // An interrupt fails the request taken so far. The loop then continues for as
                    // long as running is true.
                    if (r != null) {
                        r.result = -4;
                        dispatchResult(r);
                    }
                }
            }

            // Cleanup waits up to 4 seconds on this latch before failing the remaining requests.
            finished.countDown();
        }

        private int query(OrspRequest r) {

            int result;

            // A failed session takes precedence, so it gives -4 even while stopping.
            if (!running || handle == -1) {
                result = 0;

                if (handle == -1) {
                    result = -4;
                } else if (!running) {
                    result = -3;
                }
            } else {
                // Stays -1 when the remote call throws.
                result = -1;

                try {
                    result = adapter.queryReputation(handle, r.query, r);
                } catch (RemoteException e) {
                }
            }

            return result;
        }
    }
}
