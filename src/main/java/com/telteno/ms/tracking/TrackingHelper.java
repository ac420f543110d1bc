package com.telteno.ms.tracking;

import app.core.HasId;

/**
 * Entry point of tracking: every caller goes through getInstance(). Calls are handed on to the
 * data pipeline (DataPipelineTracker) only while tracking is allowed; otherwise they are dropped.
 */
public class TrackingHelper implements ITrackingHelper {
    private static TrackingHelper instance;

    /**
     * The data pipeline the calls are handed to; null while this build has none, and then every
     * call is dropped.
     */
    ITrackingHelper pipeline = null;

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

    private TrackingHelper() {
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
        return getInstance().pipeline != null;
    }

    @Override
    public synchronized void track(int trackingId, Object... parameters) {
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

    @Override
    public synchronized void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
        if (pipeline != null) {
            pipeline.setTrackingEnabled(enabled);
        }
    }
}
