/*
 * Static entry point that forwards every call to Tracker and its shared pipeline. Configuration
 * calls (init, headers, enabled flag, settings, user id, consent, flush) are synchronized on the
 * Analytics class, so they run one at a time, while tracking calls are not. The launch, crash,
 * sign-in and application-action methods build their JSON events here with Tracker.buildEvent and
 * hand them straight to Tracker.pipeline.trackEvent. The other tracking methods delegate to
 * Tracker helpers.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class Analytics {
    static {
        // Loads the tracker class so its pipeline is created.
        new Tracker();
    }
    public static synchronized void init(Context context) {
        startPipeline(context);
    }

    private static synchronized void startPipeline(Context context) {
        Tracker.init(context);
    }

    public static synchronized void setHeaders(String userAgent, HashMap<String, String> headers, HashMap<String, String> newHeaders) {
        Tracker.setHeaders(userAgent, headers, newHeaders);
    }

    public static synchronized void setEnabled(boolean enabled) {
        Tracker.setEnabled(enabled);
    }

    public static synchronized void updateSettings(VersionInfo versionInfo) {
        Tracker.updateSettings(versionInfo);
    }

    public static synchronized void setUserId(UserId userId) {
        Tracker.setUserId(userId);
    }

    public static synchronized void setConsentState(AppData userData) {
        Tracker.setConsentState(userData);
    }

    public static synchronized void flush() {
        Tracker.flush();
    }

    public static void trackLaunch() {
        Tracker.trackLaunch();
    }

    public static void trackLaunchForced() {
        // Builds the same event as trackLaunch, since both pass forceSend true, so the event
        // carries "consent": {"force_send": true}.
        JSONObject launchObj = Tracker.buildEvent("launch", (ErrorInfo)null, true);
        Tracker.pipeline.trackEvent(launchObj);
    }

    public static void trackCrash(ErrorInfo errorInfo) {
        // Crash events are built without force_send, unlike launch and sign-in events.
        JSONObject event = Tracker.buildEvent("crash", errorInfo, false);
        Tracker.pipeline.trackEvent(event);
    }

    public static void trackMarketing(AppData.MarketingData marketingData) {
        Tracker.trackMarketing(marketingData);
    }

    public static void trackView(String viewName) {
        Tracker.trackUserInteraction("view", viewName, null, null, false);
    }

    public static void trackScreen(String screenName) {
        // Produces exactly the same "view" interaction as trackView.
        Tracker.trackUserInteraction("view", screenName, null, null, false);
    }

    public static void trackViewWithContext(String viewName, JSONObject context) {
        Tracker.trackUserInteraction("view", viewName, null, context, false);
    }

    public static void trackClick(String elementName, String actionName, JSONObject context) {
        Tracker.trackUserInteraction("click", elementName, actionName, context, false);
    }

    /**
     * forceSend decides whether the click carries the force_send consent flag; trackClick always
     * passes false.
     */
    public static void trackClickForced(String elementName, String actionName, JSONObject context, boolean forceSend) {
        Tracker.trackUserInteraction("click", elementName, actionName, context, forceSend);
    }

    public static void trackMetrics(List<Metrics.Counter> counters, List<Metrics.Gauge> gauges) {
        Tracker.trackMetrics(counters, gauges);
    }

    public static void trackSignIn(SignInStatus status) {
        JSONObject event = Tracker.buildEvent("signin", null, true);
        // Adds "status": {"type": "<lowercase name>"}, so COMPLETED becomes "completed".
        Tracker.addStatus(event, status);
        Tracker.pipeline.trackEvent(event);
    }

    public enum SignInStatus {
        STARTED,
        COMPLETED,
        CANCELLED,
        FAILED;

        @Override
        public final String toString() {
            return super.toString().toLowerCase(Locale.US);
        }
    }

    public static void trackApplicationAction(String actionName, JSONObject context, ErrorInfo errorInfo, boolean forceSend) {
        try {
            JSONObject event = Tracker.buildEvent("application_action", errorInfo, forceSend);
            JSONObject action = new JSONObject();
            action.put("action_id", actionName);
            if(context != null) {
                action.put("context", context);
            }

            event.put("application_action", action);
            // Reached only if every put succeeded; on a JSONException the event is logged and not
            // tracked.
            Tracker.pipeline.trackEvent(event);
        } catch (JSONException e) {
            DiagnosticLog.error("Upstream.UpstreamApi", e.toString());
            DiagnosticLog.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }
    }
}
