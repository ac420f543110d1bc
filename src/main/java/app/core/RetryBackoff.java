/*
 * Strategy giving the wait in milliseconds before retry number iteration.
 */
package app.core;

/**
 * Delay before a retry, by the number of the attempt.
 */
public interface RetryBackoff {
    long getDelayMillis(int iteration);
}
