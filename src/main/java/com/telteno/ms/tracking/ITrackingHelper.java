package com.telteno.ms.tracking;

/**
 * A set of functions needed to track events.
 */
public interface ITrackingHelper {
    /**
     * trackingId selects the event; each id expects its own parameter count and types.
     */
    void track(int trackingId, Object... parameters);
    void setTrackingEnabled(boolean enabled);
}
