/*
 * Records one request's outcome, duration, size and latency through the Request constructor, then
 * keeps its failure reason and HTTP codes so ErrorStats.recordReply can tally them later.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed response for a single request.
 */
public final class Reply extends Request {
    public final List<IcapClient.Status> reasons = new ArrayList<>();
    public final List<Integer> httpCodes;
    public long successful;

    public Reply(Request.Outcome outcome, long roundTripTime, long bytes, long successLatency, IcapClient.Status reason, List<Integer> httpCodes, boolean clean) {
        super(outcome, roundTripTime, bytes, successLatency);
        reasons.add(reason);

        // The codes are copied into a new list, so later changes to the caller's list do not reach
        // this reply.
        this.httpCodes = new ArrayList<>();
        this.httpCodes.addAll(httpCodes);

        // This is 1 only for a clean SUCCESS reply; a clean ERROR or TIMEOUT, or an unclean
        // SUCCESS, gives 0.
        long successful = 0;
        if (clean && outcome == Request.Outcome.SUCCESS) {
            successful = 1;
        }
        this.successful = successful;
    }
}
