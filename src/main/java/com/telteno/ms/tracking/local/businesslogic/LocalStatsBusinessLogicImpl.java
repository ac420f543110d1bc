/*
 * Stores statistics timestamps in a private SharedPreferences file and clears an expired tracking
 * date. recordView writes the current time under "c1". expireStats reads the expiration time under
 * "c0" and replaces it with -1 once that time is earlier than now. Both methods take "now" from
 * the system clock unless TimeTracker's overrideMillis holds a value other than -1000. All three
 * methods are synchronized on the instance, and isTrackingEnabled always returns false.
 */
package com.telteno.ms.tracking.local.businesslogic;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.TimeTracker;

public class LocalStatsBusinessLogicImpl implements LocalStatsBusinessLogic {


    private final int mode;
    private Context context;

    public LocalStatsBusinessLogicImpl(Context context) {
        this.context = context;
        mode = Context.MODE_PRIVATE;
    }

    @Override
    public final synchronized boolean isTrackingEnabled() {
     return false;
    }

    /**
     * Keeps the time of the latest statistics view ("c1") beside the expiration date, by the same
     * clock.
     */
    @Override
    public final synchronized void recordView() {
        TimeTracker timeTracker = TimeTracker.getInstance();
        SharedPreferences.Editor edit = context.getSharedPreferences("xxxxx007", mode).edit();
        edit.putLong("c1", timeTracker.overrideMillis == -1000L ? System.currentTimeMillis() : timeTracker.overrideMillis);
        edit.apply();
    }

    @Override
    public final synchronized void expireStats() {
        SharedPreferences pref = context.getSharedPreferences("xxxxx007", mode);

        // A missing key reads as 0, and the check below skips 0. Example: c0 = 5000 and now = 6000
        // gives 5000 < 6000, so c0 becomes -1. A stored -1 is below any positive time, so every
        // later call writes -1 again.
        final long trackingExpirationDate = pref.getLong("c0", 0);

        TimeTracker timeTracker = TimeTracker.getInstance();
        // Uses the system clock unless a fixed time has been set
        if (trackingExpirationDate < (timeTracker.overrideMillis == -1000L ? System.currentTimeMillis() : timeTracker.overrideMillis) && trackingExpirationDate != 0) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putLong("c0", -1);
            edit.apply();
        }
    }
}
