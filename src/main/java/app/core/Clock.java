package app.core;

/**
 * Source of the current time.
 */
public interface Clock {
    long elapsedRealtime();

    long nanoTime();

    long currentTimeMillis();
}
