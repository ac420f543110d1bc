/*
 * Lazily creates one tracker that feeds two sinks. A LocalStatsManager receives every call, and a
 * DataPipelineTracker receives calls only while trackingEnabled is set. The flag is read from
 * TRACKING_ALLOWED in the constructor and then kept in step by a listener on ApplicationSettings.
 * setTrackingEnabled forwards the flag to the pipeline. The heartbeat helpers are static and work
 * only through the settings store.
 */
package com.telteno.ms.tracking;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.local.LocalStatsManager;

import app.core.HasId;
import app.core.SecureStore;
import app.core.ValueCallback;

/**
 * Entry point of tracking: every caller goes through getInstance(). Calls are handed on to the
 * data pipeline (DataPipelineTracker) only while tracking is allowed; otherwise they are dropped.
 */
public class TrackingHelper implements ITrackingHelper {
    /**
     * Created on the first getInstance call. The constructor reads settings and registers a
     * listener, so that first call has side effects.
     */
    private static TrackingHelper instance;

    /**
     * Values tracking keeps for the app itself, such as the install referrer.
     */
    public final SecureStore<TrackingSettingsKey> settings;

    /**
     * The data pipeline the calls are handed to.
     */
    ITrackingHelper pipeline = null;

    /**
     * Counts the events that the protection statistics show; it stays on the device.
     */
    public final LocalStatsManager localTracker;

    /**
     * Follows the TRACKING_ALLOWED setting, which is off until the user opts in.
     */
    private boolean trackingEnabled = false;

    /**
     * A view (page or fragment) that is tracked under its own name (tracking id 5).
     */
    public interface ITrackableView {
        String getTrackableName();
    }

    /**
     * Keys of the tracking settings store.
     */
    public enum TrackingSettingsKey implements HasId {
        REFERRER(0);

        private final int value;

        TrackingSettingsKey(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }
    }

    /**
     * Follows TRACKING_ALLOWED: the pipeline is switched on and off with the setting.
     */
    private final ValueCallback<ApplicationSettings.Key> settingsListener = new ValueCallback<ApplicationSettings.Key>() {
        @Override
        public void onValue(ApplicationSettings.Key key) {
            // Every settings change reaches this listener. Only TRACKING_ALLOWED is acted on, and
            // its stored value is read again from the cache.
            if (key == ApplicationSettings.Key.TRACKING_ALLOWED) {
                setTrackingEnabled(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));
            }
        }
    };

    private TrackingHelper() {
        Context ctx = MobileSecurityApplication.getAppContext();
        settings = new SecureStore<>(ctx, "c49bdde5-dfef-46fe-acfb-d07f81af4a46");
        // The pipeline exists before setTrackingEnabled is called below, so the initial flag
        // reaches it too.
        pipeline = new DataPipelineTracker(ctx);
        localTracker = new LocalStatsManager(ctx);
        ApplicationSettings appSettings = ApplicationSettings.loadCache();
        setTrackingEnabled(appSettings.getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));
        // Registered after the initial read, so later changes to TRACKING_ALLOWED keep the flag in
        // step. The listener is not removed anywhere.
        appSettings.addListener(settingsListener);
    }

    public static synchronized TrackingHelper getInstance() {
        if (instance == null) {
            instance = new TrackingHelper();
        }
        return instance;
    }

    /**
     * False when the build has no data pipeline; the UI then hides the statistics opt-in.
     */
    public static boolean isPipelineEnabled() {
        // Calling this creates the instance if it does not exist yet.
        return getInstance().pipeline != null;
    }

    @Override
    public synchronized void track(int trackingId, Object... parameters) {
        // Tracking id 26 must carry an Intent as its first parameter. A missing parameter throws
        // ArrayIndexOutOfBoundsException, and another type throws ClassCastException.
        if (trackingId == 26) {
            // The install referrer is kept for the app (EulaActivity, ReferrerUtils) whether or
            // not tracking is allowed.
            settings.putString(TrackingSettingsKey.REFERRER, ((Intent) parameters[0]).getStringExtra("referrer"));
        }
        // The local statistics receive every call, including those made while tracking is not
        // allowed.
        localTracker.track(trackingId, parameters);
        // Nothing leaves the device unless the user allowed it.
        if (trackingEnabled && pipeline != null) {
            pipeline.track(trackingId, parameters);
        }
    }

    /**
     * Same as track; kept for the callers that track a plain event.
     */
    public void trackEvent(int trackingId, Object... parameters) {
        track(trackingId, parameters);
    }

    /**
     * Same as track; kept for the callers that track diagnostic events.
     */
    public void trackDebug(int trackingId, Object... parameters) {
        track(trackingId, parameters);
    }

    /**
     * Milliseconds since the last recorded heartbeat, or -1 before the first one.
     */
    public static long timeSinceHeartBeat() {
        long previous = ApplicationSettings.loadCache().getLong(ApplicationSettings.Key.PREVIOUS_HEART_BEAT);
        // A stored 0 means no heartbeat has been recorded yet. For example, a previous value of
        // 1000 with the clock at 61000 gives 60000. If the clock is set back, the result can be
        // negative.
        return previous == 0 ? -1 : System.currentTimeMillis() - previous;
    }

    public static void recordHeartBeat() {
        // Stores the current wall-clock time, which timeSinceHeartBeat later subtracts from.
        ApplicationSettings.loadCache().putLong(ApplicationSettings.Key.PREVIOUS_HEART_BEAT, System.currentTimeMillis());
    }

    @Override
    public synchronized void setTrackingEnabled(boolean enabled) {
        // Synchronized with track, so a track call sees either the old flag or the new one, never
        // a state in between.
        trackingEnabled = enabled;
        if (pipeline != null) {
            pipeline.setTrackingEnabled(enabled);
        }
    }
}
