package app.core;

/**
 * Totals for query counters.
 */
public final class QueryTotals {
    /**
     * Number of queries which had counters aggregated.
     */
    long totalQueries;
    /**
     * Total bytes sent in query requests.
     */
    long txBytes;
    /**
     * Total bytes received in response to queries.
     */
    long rxBytes;
    /**
     * Total errors aggregated.
     */
    long totalErrors;
    /**
     * How many queries timed out.
     */
    long timeouts;
    /**
     * How many queries were sent as skeleton queries.
     */
    long skeletonQueries;

    /**
     * Its own error summary, created here so it is never null.
     */
    final ErrorStats errorSummaryStats = new ErrorStats();
}
