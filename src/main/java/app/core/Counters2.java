/*
 * Package-private totals of requests, bytes sent and received, timeouts, errors and successes,
 * with no behaviour.
 */
package app.core;

/**
 * Request totals of the mind (REST) scan service.
 */
public final class Counters2 {
    long requestCount;
    long txBytes;
    long rxBytes;
    long timeoutCount;
    long errorCount;
    long successCount;
}
