/*
 * Queues analytics events, groups them into PendingRequest batches and posts them on a scheduler
 * thread, keeping unsent work in EventSender storage so it survives restarts. addEvent decorates
 * each event with marketing info, app data and consent settings. rotateBatch then moves valid
 * events into currentBatch, which is pushed onto requestList once it is full. schedulePost arms at
 * most one PostBatchCallable at a time, and nextBatch, removeBatch and onSendResult are the
 * BatchSource calls that serve it and drive backoff and rescheduling. Nothing is posted until
 * setEndpoint supplies a URL.
 */
package app.core;

import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import app.core.NetworkReceiver.ConnectivityListener;
import app.core.PostBatchCallable.BatchSource;
import app.core.PostBatchCallable.BatchSource.SendResult;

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

final class UpstreamQueue implements BatchSource {
    private static final String LOG_SOURCE = "Upstream.UpstreamQueue";
    private static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Full requests waiting to be posted. Their count feeds the total in schedulePost, and dirty
     * decides whether they are rewritten to storage.
     */
    private final PendingRequestList requestList = new PendingRequestList();
    /**
     * Open batch that collects events until its addEvent refuses one. It starts empty.
     */
    private PendingRequest currentBatch = new PendingRequest(null);
    private final LinkedList<UpstreamEvent> pendingEvents = new LinkedList();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final EventSender storage;
    private JSONObject marketingInfo = null;
    private JSONObject appData = null;
    private URL url = null;
    private HashMap<String, String> headers = null;
    private SSLSocketFactory sslSocketFactory = null;
    private JSONObject consentSettings = new JSONObject();
    /**
     * Seconds to wait before the next post. It is 0 after a success and grows with failureCount.
     */
    private long backoffDelay = 0;
    private int failureCount = 0;
    private final String sdkVersion;
    /**
     * While this is 1, any call that finds queued events meets the threshold, so even unforced
     * calls post instead of arming the flush timer.
     */
    private int batchSize = 1;
    private long flushIntervalSeconds = 300;
    /**
     * Starts true, so events are accepted until consent settings turn it off.
     */
    private boolean productImprovementConsent = true;
    private final NetworkReceiver networkMonitor;
    /**
     * Non-null means a post is scheduled or running. schedulePost does nothing until onSendResult
     * clears it, so only one post is pending at a time.
     */
    private ScheduledFuture<Object> pendingPost = null;
    private ScheduledFuture<?> scheduledFlush = null;

    public UpstreamQueue(EventSender storage, String sdkVersion, NetworkReceiver networkMonitor) {
        this.storage = storage;
        this.sdkVersion = sdkVersion;
        this.networkMonitor = networkMonitor;
        networkMonitor.listeners.add(new ConnectivityListener() {
            @Override
            public void onConnectivityChanged(boolean available, String network, String carrier) {
                if (available) {
                    // Only a wait longer than 10 seconds is cut short. The post is cancelled
                    // without interrupting it, onSendResult(SUCCESS) clears pendingPost and zeroes
                    // the backoff, and the forced call below re-arms the post with no delay.
                    if (UpstreamQueue.this.pendingPost != null && !UpstreamQueue.this.pendingPost.isDone() && UpstreamQueue.this.pendingPost.getDelay(UpstreamQueue.TIME_UNIT) > 10) {
                        DiagnosticLog.info(UpstreamQueue.LOG_SOURCE, "connectivity change, rescheduling next post");
                        UpstreamQueue.this.pendingPost.cancel(false);
                        UpstreamQueue.this.onSendResult(SendResult.SUCCESS);
                    }
                    UpstreamQueue.this.schedulePost(true);
                }
            }
        });
        // Restoring runs after the listener is registered. url is still null at this point, so no
        // post starts until setEndpoint.
        restoreState();
    }

    /**
     * Fired by the flush timer on the scheduler thread to force a post.
     */
    private final Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            UpstreamQueue.this.schedulePost(true);
        }
    };

    public synchronized void addEvent(JSONObject event) {
        try {
            // A force_send flag in the event's consent object lets the event bypass withdrawn
            // consent. A "consent" value that is not an object throws, is logged, and the event is
            // dropped.
            boolean forceSend = event.has("consent") && event.getJSONObject("consent").optBoolean("force_send", false);
            if (this.productImprovementConsent || forceSend) {
                // An event that carries marketing replaces the stored marketing info and persists
                // it. Later events without marketing inherit it, even after a restart.
                if (event.has("marketing")) {
                    this.marketingInfo = event.getJSONObject("marketing");
                    this.storage.putString("persistentMarketingInfo", this.marketingInfo.toString());
                } else if (this.marketingInfo != null) {
                    event.put("marketing", this.marketingInfo);
                }
                // Any app_data the event already carried is overwritten.
                if (this.appData != null) {
                    event.put("app_data", this.appData);
                }
                UpstreamEvent ueEvent = new UpstreamEvent(event, this.consentSettings);
                DiagnosticLog.info(LOG_SOURCE, "add event: " + ueEvent.toString());
                this.pendingEvents.add(ueEvent);
                // persistState(true) first rotates the new event into a batch and then saves, so
                // the event survives a restart before any post is scheduled.
                persistState(true);
                scheduleFlush();
            }
        } catch (JSONException exception) {
            DiagnosticLog.error(LOG_SOURCE, exception.toString());
            DiagnosticLog.error(LOG_SOURCE, Log.getStackTraceString(exception));
        }
    }

    public synchronized void updateConsent(JSONObject settings) {
        this.consentSettings = settings;
        // Without a "consent" key the previous flag stays. A consent object that lacks
        // product_improvement resets the flag to true.
        if (settings.has("consent")) {
            try {
                this.productImprovementConsent = settings.getJSONObject("consent").optBoolean("product_improvement", true);
            } catch (JSONException exception) {
                DiagnosticLog.error(LOG_SOURCE, exception.toString());
                DiagnosticLog.error(LOG_SOURCE, Log.getStackTraceString(exception));
            }
        }
        Iterator<UpstreamEvent> iterator = this.pendingEvents.iterator();
        while (iterator.hasNext()) {
            UpstreamEvent event = iterator.next();
            boolean hasPreviousConsent = event.getProductImprovementConsent() != null;
            // An event that recorded its own consent is kept or dropped by that value; otherwise
            // the new global flag decides. Example: a recorded false is dropped even when the
            // global flag is true. Only pendingEvents are filtered; events already batched stay.
            if ((hasPreviousConsent && !event.getProductImprovementConsent()) || (!hasPreviousConsent && !this.productImprovementConsent)) {
                iterator.remove();
            } else {
                try {
                    // Surviving events get the settings merged in. A merge failure is logged and
                    // the event is kept.
                    JsonMerger.merge(settings, event.upstreamEvent, false);
                } catch (JSONException exception2) {
                    DiagnosticLog.error("Upstream.UpstreamEvent", exception2.toString());
                    DiagnosticLog.error("Upstream.UpstreamEvent", Log.getStackTraceString(exception2));
                }
            }
        }
        persistState(true);
        scheduleFlush();
    }

    public synchronized void setAppData(JSONObject data) {
        this.appData = data;
    }

    public synchronized void setEndpoint(URL url, SSLSocketFactory sslSocketFactory) {
        this.url = url;
        // The factory argument is kept and used for later posts.
        this.sslSocketFactory = sslSocketFactory;
        // Forcing a post lets already queued events go out as soon as an endpoint is known.
        schedulePost(true);
    }

    public synchronized void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
        schedulePost(true);
    }

    private synchronized void loadEvents(String serializedEvents, LinkedList<UpstreamEvent> target) {
        // Events parsed before a JSON error remain in the list, and the rest are lost.
        target.clear();
        try {
            JSONArray jsonEvents = new JSONArray(serializedEvents);
            for (int i = 0; i < jsonEvents.length(); i++) {
                target.add(new UpstreamEvent(jsonEvents.getJSONObject(i)));
            }
        } catch (JSONException exception) {
            DiagnosticLog.error(LOG_SOURCE, exception.toString());
        }
    }

    private synchronized String serializeEvents(LinkedList<UpstreamEvent> events, LinkedList<UpstreamEvent> batchEvents) {
        // Pending events and the open batch go into one array. On restore they all return to
        // pendingEvents, and rotateBatch rebuilds the batch.
        JSONArray jsonEvents = new JSONArray();
        if (events != null) {
            Iterator<UpstreamEvent> iterator = events.iterator();
            while (iterator.hasNext()) {
                jsonEvents.put(iterator.next().upstreamEvent);
            }
        }
        if (batchEvents != null) {
            Iterator<UpstreamEvent> iterator = batchEvents.iterator();
            while (iterator.hasNext()) {
                jsonEvents.put(iterator.next().upstreamEvent);
            }
        }
        return jsonEvents.toString();
    }

    // Moves ready events into the current batch, starting a new request when the batch is full.
    private synchronized void rotateBatch() {
        Iterator<UpstreamEvent> iterator = this.pendingEvents.iterator();
        while (iterator.hasNext()) {
            UpstreamEvent event = (UpstreamEvent) iterator.next();
            // Events that fail isValid stay in pendingEvents for a later pass.
            if (event.isValid()) {
                // When the batch is full, the refused event seeds the next PendingRequest, so it
                // is not lost.
                if (!this.currentBatch.addEvent(event)) {
                    this.requestList.addRequest(this.currentBatch);
                    this.currentBatch = new PendingRequest(event);
                }
                iterator.remove();
            }
        }
    }

    private synchronized void restoreState() {
        String marketingInfoJson;
        // The "[]" default lets a first run load an empty list.
        loadEvents(this.storage.getString("pendingEvents", "[]"), this.pendingEvents);
        try {
            marketingInfoJson = this.storage.getString("persistentMarketingInfo", "");
            if (!marketingInfoJson.isEmpty()) {
                this.marketingInfo = new JSONObject(marketingInfoJson);
            }
        } catch (JSONException exception) {
            DiagnosticLog.error(LOG_SOURCE, exception.toString());
        }
        PendingRequestList requestList = this.requestList;
        // Saved requests are a Base64 Java-serialized LinkedList. Any decoding or reading failure
        // is logged, and no requests are restored.
        marketingInfoJson = this.storage.getString("pendingRequests", "");
        if (!marketingInfoJson.isEmpty()) {
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(marketingInfoJson, 0)));
                requestList.requests.addAll((LinkedList) in.readObject());
                requestList.purgeFinished();
            } catch (Exception exception2) {
                DiagnosticLog.error("Upstream.PendingRequestList", exception2.toString());
                DiagnosticLog.error("Upstream.PendingRequestList", Log.getStackTraceString(exception2));
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException exception22) {
                        DiagnosticLog.error("Upstream.PendingRequestList", exception22.toString());
                        DiagnosticLog.error("Upstream.PendingRequestList", Log.getStackTraceString(exception22));
                    }
                }
            }
            // Cleared because storage already matches what was loaded, so persistState skips a
            // needless rewrite.
            requestList.dirty = false;
        }
        rotateBatch();
    }

    private synchronized void persistState(boolean storePendingEvents) {
        if (storePendingEvents) {
            rotateBatch();
        }
        // Pending events and the open batch are written on every call, while requests are written
        // only when dirty.
        this.storage.putString("pendingEvents", serializeEvents(this.pendingEvents, this.currentBatch.events));
        if (this.requestList.dirty) {
            this.storage.putString("pendingRequests", this.requestList.serialize());
        }
    }

    private synchronized void scheduleFlush() {
        // An unforced post respects batchSize.
        schedulePost(false);
    }

    public synchronized void schedulePost(boolean force) {
        // This is a no-op without an endpoint or while a post is pending. onSendResult and the
        // connectivity listener call it again later.
        if (this.url != null && this.pendingPost == null) {
            // Events still waiting in pendingEvents, not yet valid, are not counted.
            int totalEvents = this.requestList.count + this.currentBatch.events.size();
            if (totalEvents != 0) {
                if (force || totalEvents >= this.batchSize) {
                    // A real post replaces the flush timer, so the timer is cancelled.
                    if (this.scheduledFlush != null) {
                        this.scheduledFlush.cancel(false);
                        this.scheduledFlush = null;
                    }
                    PostBatchCallable callable = new PostBatchCallable(this, this.url, this.sdkVersion, this.sslSocketFactory, this.headers);
                    DiagnosticLog.info(LOG_SOURCE, String.format(Locale.US, "schedule posting batch, delay: %d", Long.valueOf(this.backoffDelay)));
                    // Example: after two failures backoffDelay is 40, so the post runs 40 seconds
                    // later.
                    this.pendingPost = this.scheduler.schedule(callable, this.backoffDelay, TIME_UNIT);
                } else if (this.scheduledFlush == null && this.flushIntervalSeconds > 0) {
                    this.scheduledFlush = this.scheduler.schedule(this.flushRunnable, this.flushIntervalSeconds, TimeUnit.SECONDS);
                }
            }
        }
    }

    @Override
    public synchronized PendingRequest nextBatch() {
        // When no full request is waiting, the open batch is closed and queued, so partial batches
        // still go out. Null comes back only when both are empty. The returned request stays
        // queued until removeBatch.
        if (this.requestList.requests.size() == 0) {
            if (this.currentBatch.events.size() == 0) {
                return null;
            }
            this.requestList.addRequest(this.currentBatch);
            this.currentBatch = new PendingRequest(null);
        }
        return (PendingRequest) this.requestList.requests.getFirst();
    }

    @Override
    public boolean isOnline() {
        // No active network counts as offline.
        NetworkInfo networkInfo = this.networkMonitor.connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public synchronized void removeBatch(PendingRequest request) {
        DiagnosticLog.info(LOG_SOURCE, String.format(Locale.US, "Removing request with %d events from the queue", new Object[]{Integer.valueOf(request.events.size())}));
        PendingRequestList requestList = this.requestList;
        // Marking the list dirty makes persistState(false) rewrite the stored requests without
        // rotating pendingEvents.
        requestList.dirty = true;
        requestList.requests.remove(request);
        requestList.purgeFinished();
        DiagnosticLog.info("Upstream.PendingRequestList", String.format(Locale.US, "Removed pending request from the queue (now has %d events)", new Object[]{Integer.valueOf(requestList.count)}));
        persistState(false);
        // A removed batch counts as progress, but backoffDelay keeps its value until onSendResult.
        this.failureCount = 0;
    }

    @Override
    public synchronized void onSendResult(SendResult result) {
        // Cleared first, so the schedulePost below can arm the next post.
        this.pendingPost = null;
        // After NO_EVENTS the queue stays idle until an event or a setter calls schedulePost
        // again.
        if (result != SendResult.NO_EVENTS) {
            if (result == SendResult.SUCCESS) {
                this.failureCount = 0;
                this.backoffDelay = 0;
            } else {
                this.failureCount++;
                // Quadratic backoff in seconds, capped at one hour.
                this.backoffDelay = Math.min((long) (Math.pow((double) this.failureCount, 2.0d) * 10.0d), 3600);
            }
            // After a success the next batch goes out at once; after a failure it waits
            // backoffDelay.
            schedulePost(true);
        }
    }

    @Override
    public void onUnauthorized() {
        // Without a URL, schedulePost arms nothing until setEndpoint runs again. Queued events
        // remain stored.
        this.url = null;
        this.headers = null;
    }
}
