package app.core;

public interface RetryPolicy3 {
    /**
     * Controls the retry loop: attempts remaining, and whether a failed attempt may be retried.
     */
    boolean hasAttemptsLeft();

    boolean shouldRetryOnError();
}
