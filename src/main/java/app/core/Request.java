package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Accumulates totals across one or more recorded requests; each constructor records exactly once,
 * so requestCount starts at 1.
 */
public class Request {
    /**
     * The sum of the durations recorded.
     */
    long totalDuration;

    /**
     * The sum of the sizes recorded.
     */
    long totalSize;

    public Request(Outcome outcome, long totalDuration, long totalSize, List<Long> latencies) {
        record(outcome, totalDuration, totalSize, latencies);
    }

    public Request(Outcome outcome, long totalDuration, long totalSize, long latency) {
        // Wraps the single latency in a mutable list so it takes the same path as the list
        // constructor.
        record(outcome, totalDuration, totalSize, new ArrayList<>(Arrays.asList(latency)));
    }

    /**
     * The number of requests represented by this object.
     */
    long requestCount;

    /**
     * The count of all requests recorded with a TIMEOUT outcome.
     */
    long timeoutCount;
    /**
     * The count of all requests recorded with an ERROR outcome.
     */
    long errorCount;

    /**
     * The latencies of all successful requests.
     */
    final List<Long> successLatencies = new ArrayList<>();

    public enum Outcome {
        SUCCESS, ERROR, TIMEOUT
    }

    public final void record(Outcome outcome, long totalDuration, long totalSize, List<Long> latencies) {
        this.totalDuration += totalDuration;
        this.totalSize += totalSize;
        this.requestCount++;
        // Only SUCCESS keeps latencies; ERROR and TIMEOUT count the request but drop its
        // latencies. Durations and sizes add for every outcome.
        switch (outcome) {
        case ERROR:
            this.errorCount++;
            break;
        case SUCCESS:
            successLatencies.addAll(latencies);
            break;
        case TIMEOUT:
            this.timeoutCount++;
            break;
        }
    }
}
