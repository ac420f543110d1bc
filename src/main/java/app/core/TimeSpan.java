/*
 * Wraps a duration in milliseconds; the sign is not checked, so a negative span can be held.
 */
package app.core;

/**
 * A length of time in milliseconds, e.g. the difference of two dates.
 */
public final class TimeSpan {
    public final long milliseconds;

    public TimeSpan(long milliseconds) {
        this.milliseconds = milliseconds;
    }
}
