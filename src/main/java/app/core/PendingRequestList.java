/*
 * Collects closed requests for the upstream queue and keeps their event total and a changed flag
 * in step as requests are added or purged. addRequest appends and sets dirty, and purgeFinished
 * drops empty requests and recounts. serialize turns the whole list into one Base64 string and
 * clears dirty when that succeeds. The fields are package-visible, so the queue reads count and
 * dirty directly.
 */
package app.core;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The closed requests of the upstream queue, oldest first; count is the number of events in them.
 * dirty tells the queue that the stored copy is out of date.
 */
final class PendingRequestList {
    final LinkedList<PendingRequest> requests = new LinkedList<>();
    /**
     * Only addRequest and purgeFinished update this, so other changes to a request's events show
     * here after the next purge.
     */
    int count = 0;
    boolean dirty = false;

    PendingRequestList() {
    }

    /**
     * Closes the request, so it takes no more events and can be serialized.
     */
    void addRequest(PendingRequest request) {
        // The request's events must be non-null here, since their size is added to count right
        // after closing.
        request.markFinished();
        this.requests.add(request);
        this.count += request.events.size();
        this.dirty = true;
    }

    /**
     * Drops requests without events and counts the events of the rest again.
     */
    void purgeFinished() {
        // Example: requests holding 2, 0 and 5 events become two requests with count 7, and dirty
        // is set because one was removed.
        int total = 0;
        Iterator<PendingRequest> iterator = this.requests.iterator();
        while (iterator.hasNext()) {
            PendingRequest request = iterator.next();
            if (request.events == null || request.events.isEmpty()) {
                iterator.remove();
                this.dirty = true;
            } else {
                total += request.events.size();
            }
        }
        this.count = total;
    }

    /**
     * The list as Base64 of its Java serialization, as UpstreamQueue.restoreState reads it back.
     */
    String serialize() {
        ObjectOutputStream out = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bytes);
            // The list is written as one object, so every PendingRequest and event in it must be
            // Serializable.
            out.writeObject(this.requests);
            out.flush();
            // Cleared only once the bytes are written. On IOException, dirty keeps its value.
            this.dirty = false;
            // Flag 0 is Base64.DEFAULT, which wraps lines, so the reader must decode with a
            // compatible flag.
            return Base64.encodeToString(bytes.toByteArray(), 0);
        } catch (IOException exception) {
            DiagnosticLog.error("Upstream.PendingRequestList", exception.toString());
            DiagnosticLog.error("Upstream.PendingRequestList", Log.getStackTraceString(exception));
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException exception) {
                    DiagnosticLog.error("Upstream.PendingRequestList", exception.toString());
                }
            }
        }
        // Reached only after an IOException, which the handlers above have already logged.
        return "";
    }
}
