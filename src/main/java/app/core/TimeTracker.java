/*
 * Gives the time-dependent code one clock. A lazily created singleton holds an optional override
 * time. getCalendar returns a Calendar at that time or at now, and isEnabled tells whether there
 * is a time to go by.
 */
package app.core;

import android.content.Context;

import java.util.Calendar;

/**
 * The clock of the time-dependent features (licence expiry, application time limits). A time set in
 * overrideMillis replaces the current time; -1000 means no override.
 */
public final class TimeTracker {
    private static TimeTracker sInstance;

    /** The first moment taken for a real clock, 1 January 2017, as for network time. */
    private static final long MIN_VALID_TIME = 1483221600000L;

    /**
     * -1000 is reserved as "no override", so that exact instant can never be set as an override.
     */
    public long overrideMillis = -1000L;

    private TimeTracker() {
    }

    public static synchronized TimeTracker getInstance() {
        if (sInstance == null) {
            sInstance = new TimeTracker();
        }
        return sInstance;
    }

    /**
     * Time tracking is on when an override time is set or the device clock shows a real date (not
     * before 2017, as after a reset of the clock).
     */
    public static boolean isEnabled(Context context) {
        // A set override makes this true even while the device clock is before MIN_VALID_TIME.
        return getInstance().overrideMillis != -1000L || System.currentTimeMillis() >= MIN_VALID_TIME;
    }

    /** A calendar at the current time, or at the override time when one is set. */
    public static Calendar getCalendar(Context context) {
        TimeTracker tracker = getInstance();
        // Uses the default time zone and locale; the override replaces only the instant.
        Calendar calendar = Calendar.getInstance();
        if (tracker.overrideMillis != -1000L) {
            calendar.setTimeInMillis(tracker.overrideMillis);
        }
        return calendar;
    }
}
