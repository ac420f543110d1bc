/*
 * The contract a retry loop consults: whether attempts remain and whether a failed attempt may be
 * retried.
 */
package app.core;

public interface HttpRetryPolicy {
    /**
     * Controls the retry loop: attempts remaining, and whether a failed attempt may be retried.
     */
    boolean hasAttemptsLeft();

    boolean shouldRetryOnError();
}
