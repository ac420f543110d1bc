package com.telteno.ms.tracking.local.businesslogic;

/**
 * Local tracking-statistics operations: expiring stored stats and reporting whether tracking is
 * on.
 */
public interface LocalStatsBusinessLogic {
    void expireStats();
    boolean isTrackingEnabled();
    /** Notes that the user opened the protection statistics now. */
    void recordView();
}
