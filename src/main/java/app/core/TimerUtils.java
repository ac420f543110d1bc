/*
 * Gives wall-clock time stamps, which jump whenever the device clock is changed.
 */
package app.core;

/**
 * Time stamps for tracking events.
 */
public final class TimerUtils {
    private TimerUtils() {
    }

    /**
     * The current wall-clock time in milliseconds.
     */
    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
