/*
 * Single Clock implementation that forwards each call to the Android or Java system clock, so code
 * written against Clock can be handed another implementation.
 */
package app.core;

import android.os.SystemClock;

/**
 * Provides access to the "real" clock
 */
public final class SystemClockSource implements Clock {

    public static final SystemClockSource INSTANCE = new SystemClockSource();

    private SystemClockSource() {}

    public static Clock getInstance() {
        return INSTANCE;
    }

    @Override
    public final long elapsedRealtime() {
        // Counts from boot and keeps counting during deep sleep, unlike currentTimeMillis, which
        // jumps when the wall clock is set.
        return SystemClock.elapsedRealtime();
    }

    @Override
    public final long nanoTime() {
        return System.nanoTime();
    }

    @Override
    public final long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
