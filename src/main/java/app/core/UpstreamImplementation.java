/*
 * Feeds tracking calls into an UpstreamQueue through a single-thread executor, so endpoint updates
 * and events reach the queue in the order they were submitted. InitTask builds the NetworkReceiver
 * and the queue, and it must run before any other task touches queue. Extras are settings that are
 * merged or replaced key by key; whenever they change and a queue exists, a fresh copy goes to the
 * queue's updateConsent.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

final class UpstreamImplementation implements Upstream {
    private static final String LOG_SOURCE = "Upstream.UpstreamImplementation";
    private boolean initialized = false;
    /**
     * Accumulated settings from network changes and putExtra. Callers only ever hand the queue
     * copies of this object.
     */
    private final JSONObject extras = new JSONObject();
    Context context = null;
    UpstreamQueue queue = null;
    EventSender storage = null;
    /**
     * One worker thread means queue calls run one at a time and in submission order.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final VersionInfo tenantInfo = new VersionInfo();
    final UserId deviceInfo = new UserId();
    NetworkReceiver networkMonitor = null;
    boolean enabled = false;

    public UpstreamImplementation() {
    }

    public boolean sendRequest(final String url, final HashMap<String, String> headers, HashMap<String, String> parameters) {
        if (url == null) {
            return false;
        }
        // Example: a base "B" and a tenant url "t" give
        // "B/tenant/t/topic/analytics/contentformat/base-v2-client".
        String endpoint = String.format(Locale.US, "%s/tenant/%s/topic/analytics/contentformat/base-v2-client", url, UpstreamImplementation.this.tenantInfo.url);
        String separator = "?";
        // Parameters are appended without encoding. For example, {a=1, b=2} adds "?a=1&b=2", in
        // HashMap iteration order, which is not fixed.
        if (parameters != null && !parameters.isEmpty()) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                endpoint = String.format(Locale.US, "%s%s%s=%s", endpoint, separator, entry.getKey(), entry.getValue());
                separator = "&";
            }
        }
        final URL endUrl;
        // A malformed result returns false and leaves the queue untouched.
        try {
            endUrl = new URL(endpoint);
        } catch (MalformedURLException exception) {
            DiagnosticLog.error(LOG_SOURCE, exception.toString());
            DiagnosticLog.error(LOG_SOURCE, Log.getStackTraceString(exception));

            return false;
        }
        // Headers are set before the endpoint. Each setter forces a post attempt, but only one
        // made after a URL is present can start posting.
        this.executor.submit(new Callable<Object>() {
            private SSLSocketFactory sslSocketFactory = null;

            @Override
            public Object call() {
                queue.setHeaders(headers);
                queue.setEndpoint(endUrl, sslSocketFactory);
                return null;
            }
        });

        // True means the URL parsed and the update was queued, not that the queue has applied it
        // yet.
        return true;
    }

    public void trackEvent(JSONObject event) {
        try {
            // Round-tripping through the JSON text gives a deep copy, so addEvent can add
            // "marketing" and "app_data" without altering the caller's object.
            JSONObject copy = new JSONObject(event.toString());
            this.executor.submit(new Callable<Object>() {
                @Override
                public Object call() {
                    queue.addEvent(copy);
                    return null;
                }
            });
        } catch (JSONException exception) {
            DiagnosticLog.error(LOG_SOURCE, exception.toString());
            DiagnosticLog.error(LOG_SOURCE, Log.getStackTraceString(exception));
        }
    }

    @Override
    public void mergeSettings(JSONObject newExtras) throws JSONException {
        // Only a change reported by the merge is pushed to the queue. The queue gets a copy, so
        // later edits to extras do not change its settings.
        if (JsonMerger.merge(newExtras, this.extras, true) && this.queue != null) {
            this.queue.updateConsent(new JSONObject(this.extras.toString()));
        }
    }

    @Override
    public void putExtra(String name, JSONObject value) throws JSONException {
        boolean changed;
        // An existing key counts as changed when JsonMerger.equal reports a difference. A new key
        // counts only if its value is non-null, so putting null for an absent name does nothing.
        if (this.extras.has(name)) {
            changed = !JsonMerger.equal(value, this.extras.get(name));
        } else {
            changed = value != null;
        }
        if (changed) {
            this.extras.put(name, value);
            if (this.queue != null) {
                this.queue.updateConsent(new JSONObject(this.extras.toString()));
            }
        }
    }

    final class InitTask implements Callable<Object> {
        final UpstreamImplementation owner;

        public InitTask(UpstreamImplementation owner) {
            this.owner = owner;
        }

        @Override
        public Object call() {
            // The monitor must exist first, because the queue's constructor registers its own
            // listener on it.
            this.owner.networkMonitor = new NetworkReceiver(UpstreamImplementation.this.context);
            // storage must already be set, because the queue's constructor immediately restores
            // saved events from it.
            this.owner.queue = new UpstreamQueue(UpstreamImplementation.this.storage, "0.0.0-SNAPSHOT", owner.networkMonitor);
            // The listener reaches the executor through this task's owner, so network extras are
            // merged on the same thread as the other work.
            UpstreamImplementation.this.networkMonitor.listeners.add(new NetworkChangeListener(this));
            return null;
        }
    }
}
