/*
 * Collects finished PendingRequest batches in a FIFO LinkedList, keeps a cached total of their
 * events, and turns the list into Base64 text for storage. add finishes a request, queues it and
 * recounts. serialize writes the list and clears dirty. Code that changes requests directly has to
 * call recount itself to keep eventCount right.
 */
package app.scan;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.Locale;

/**
 * The finished batches waiting to be posted, oldest first. dirty tells that the list changed since
 * it was last stored.
 */
final class PendingRequestList {
    final LinkedList<PendingRequest> requests = new LinkedList<>();
    int eventCount;
    boolean dirty;

    /**
     * Finishes the request, so no more events join it, and queues it last.
     */
    void add(PendingRequest request) {
        // Called before queueing so that a stored request can no longer gain events.
        request.finish();
        requests.add(request);
        dirty = true;
        // Recomputed from every request rather than increased by the new one, so eventCount stays
        // correct after outside changes to requests.
        recount();
        UpstreamLog.logDebug("Upstream.PendingRequestList", String.format(Locale.US,
                "Added pending request to the queue (now has %d events)", eventCount));
    }

    /**
     * Sums events.size() over all queued requests. For example, batches of 3 and 5 events give 8,
     * and an empty list gives 0.
     */
    void recount() {
        int count = 0;
        for (PendingRequest request : requests) {
            count += request.events.size();
        }
        eventCount = count;
    }

    /**
     * The requests as Base64 of their Java serialization (the form UpstreamQueue.restoreState
     * reads back), or "" when they can't be written.
     */
    String serialize() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(requests);
            out.close();
            // Cleared only after the whole list was written. A failed write keeps dirty set, so
            // the list is still marked as unsaved.
            dirty = false;
            return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
        } catch (IOException ex) {
            UpstreamLog.logError("Upstream.PendingRequestList", ex.toString());
            UpstreamLog.logError("Upstream.PendingRequestList", Log.getStackTraceString(ex));
            // An empty string stands for "could not serialize". Callers cannot tell it apart from
            // valid output except by this value.
            return "";
        }
    }
}
