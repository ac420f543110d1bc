/*
 * Owns the single UpstreamImplementation pipeline, created when the class loads, and the
 * EventSender it uses as storage. Configuration methods update fields on the pipeline and then
 * submit a task to its executor. Event methods start from buildEvent, which sets "type" plus an
 * optional "error" and "consent": {"force_send": true}. They add a type-specific object and pass
 * the result to pipeline.trackEvent. init links the sender and the context to the pipeline.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Tracker {
    static final UpstreamImplementation pipeline;
    private static EventSender sender;

    static {
        pipeline = new UpstreamImplementation();
        sender = null;
    }
    public static void init(Context context) {
        // The sender is created only once, from the context of the first call.
        if (sender == null) {
            sender = new AndroidEventSender(context);
        }

        UpstreamImplementation upstream = pipeline;
        EventSender eventSender;
        // sender is never null here, so only the context test matters. A first call with a context
        // stores it and submits InitTask and StartTask, and later calls with a context do nothing.
        // A call with null resets storage and, if a context was stored before, submits both tasks
        // again with a null context.
        if ((eventSender = sender) != null && (upstream.context == null || context == null)) {
            upstream.storage = eventSender;
            if (upstream.context == null) {
                upstream.context = context;
            }

            if (upstream.context != null) {
                upstream.executor.submit(upstream.new InitTask(upstream));
                upstream.executor.submit(new StartTask(upstream, eventSender, context));
            }
        }
    }
    public static void setHeaders(String userAgent, HashMap<String, String> headers, HashMap<String, String> newHeaders) {
        pipeline.sendRequest(userAgent, headers, newHeaders);
    }
    public static void setEnabled(boolean enabled) {
        UpstreamImplementation upstream = pipeline;
        // The flag is written before ConsentTask is submitted, and the task gets the value read
        // back from the field.
        upstream.enabled = enabled;
        upstream.executor.submit(new ConsentTask(upstream, upstream.enabled));
    }
    public static void updateSettings(VersionInfo tenantInfo) {
        UpstreamImplementation upstream = pipeline;
        VersionInfo current = upstream.tenantInfo;
        // Only non-null fields overwrite the stored settings, so a partial update keeps the rest;
        // a null argument throws NullPointerException here.
        if(tenantInfo.name != null) {
            current.name = tenantInfo.name;
        }

        if(tenantInfo.url != null) {
            current.url = tenantInfo.url;
        }

        if(tenantInfo.hash != null) {
            current.hash = tenantInfo.hash;
        }

        if(tenantInfo.path != null) {
            current.path = tenantInfo.path;
        }

        if(tenantInfo.signature != null) {
            current.signature = tenantInfo.signature;
        }

        // The task receives the shared tenantInfo object itself, not a snapshot.
        upstream.executor.submit(new SettingsTask(upstream, upstream.context, upstream.tenantInfo));
    }
    public static void setUserId(UserId deviceStats) {
        UpstreamImplementation upstream = pipeline;
        UserId current = upstream.deviceInfo;
        // null clears the stored id, while a UserId whose userId is null leaves it unchanged. So
        // new UserId() changes nothing but still submits UserIdTask.
        if(deviceStats == null) {
            current.userId = null;
        } else if(deviceStats.userId != null) {
            current.userId = deviceStats.userId;
        }

        upstream.executor.submit(new UserIdTask(upstream, upstream.deviceInfo));
    }
    public static void setConsentState(AppData userData) {
        UpstreamImplementation upstream = pipeline;
        JSONObject json = userData != null?userData.json:null;
        upstream.executor.submit(new AppDataTask(upstream, json));
    }
    public static void flush() {
        UpstreamImplementation upstream = pipeline;
        upstream.executor.submit(new FlushTask(upstream));
    }

    static JSONObject buildEvent(String type, ErrorInfo errorInfo, boolean forceSend) {
        JSONObject event = new JSONObject();

        try {
            event.put("type", type);
            if(errorInfo != null) {
                event.put("error", errorInfo.json);
            }

            // With forceSend false no "consent" key is added at all.
            if(forceSend) {
                JSONObject consent = new JSONObject();
                consent.put("force_send", true);
                event.put("consent", consent);
            }
        } catch (JSONException e) {
            DiagnosticLog.error("Upstream.UpstreamApi", e.toString());
            DiagnosticLog.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }

        return event;
    }

    static void addStatus(JSONObject event, Analytics.SignInStatus status) {
        try {
            JSONObject statusObj = new JSONObject();
            statusObj.put("type", status.toString());
            event.put("status", statusObj);
        } catch (JSONException e) {
            DiagnosticLog.error("Upstream.UpstreamApi", e.toString());
            DiagnosticLog.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }

    }

    public static void trackLaunch() {
        JSONObject launchObj = buildEvent("launch", null, true);
        pipeline.trackEvent(launchObj);
    }

    public static void trackMarketing(AppData.MarketingData marketingData) {
        JSONObject launchObj = buildEvent("marketing", null, true);

        try {
            launchObj.put("marketing", marketingData.json);
        } catch (JSONException e) {
            DiagnosticLog.error("Upstream.UpstreamApi", e.toString());
            DiagnosticLog.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }

        pipeline.trackEvent(launchObj);
    }

    public static void trackUserInteraction(String type, String viewId, String elementId, JSONObject context, boolean forceSend) {
        JSONObject event = buildEvent("user_interaction", null, forceSend);
        JSONObject interaction = new JSONObject();

        try {
            if(context != null) {
                interaction.put("context", context);
            }

            interaction.put("type", type);
            interaction.put("view_id", viewId);
            // org.json drops a key put with null, so view events, which have no element id, carry
            // no "element_id".
            interaction.put("element_id", elementId);
            event.put("user_interaction", interaction);
            pipeline.trackEvent(event);
        } catch (JSONException e) {
            DiagnosticLog.error("Upstream.UpstreamApi", e.toString());
            DiagnosticLog.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }
    }

    public static void trackMetrics(List<Metrics.Counter> counters, List<Metrics.Gauge> gauges) {
        JSONObject event = buildEvent("metric", null, true);
        JSONObject metric = new JSONObject();
        JSONArray counterArray = new JSONArray();

        // Both lists are iterated directly, so they must be non-null; empty lists give empty
        // "counter" and "gauge" arrays.
        for(Metrics.Counter counter : counters) {
            counterArray.put(counter.toJson());
        }

        JSONArray gaugeArray = new JSONArray();

        for(Metrics.Gauge gauge : gauges) {
            gaugeArray.put(gauge.toJson());
        }

        try {
            metric.put("counter", counterArray);
            metric.put("gauge", gaugeArray);
            event.put("metric", metric);
            // Metric events are always forced, and are tracked only when every put succeeds.
            pipeline.trackEvent(event);
        } catch (JSONException e) {
            DiagnosticLog.error("Upstream.UpstreamApi", e.toString());
            DiagnosticLog.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }
    }
}
