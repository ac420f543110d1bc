/*
 * Collects the results of a series of requests in one object. The constructor records the first
 * request, and merge adds each later one. Transfer status, duration and sizes go to the Request
 * base through record. This class keeps every outcome, every code, a count of qualifying
 * successes, and the error codes of malformed replies only.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public final class AggregatedReply extends Request {
    final List<ScanResponse.Outcome> outcomes;
    final List<Integer> codes;
    /**
     * Counts calls where countSuccess was true and the transfer status was SUCCESS. It stays 0
     * when the first call doesn't qualify.
     */
    long successCount;
    /**
     * Gets one entry per MALFORMED_REPLY outcome, so it can be shorter than outcomes. For example,
     * three calls with one malformed reply give 3 outcomes and 1 verdict.
     */
    final List<ScanResponse.ErrorCode> verdicts;

    public AggregatedReply(Request.Outcome transferStatus, long duration, long size, List<Long> chunkSizes, ScanResponse.Outcome outcome, List<Integer> codes, boolean countSuccess, ScanResponse.ErrorCode verdict) {
        super(transferStatus, duration, size, chunkSizes);
        this.outcomes = new ArrayList();
        this.outcomes.add(outcome);
        this.codes = new ArrayList();
        this.codes.addAll(codes);
        if (countSuccess && transferStatus == Request.Outcome.SUCCESS) {
            this.successCount = 1L;
        }
        this.verdicts = new ArrayList();
        if (outcome == ScanResponse.Outcome.MALFORMED_REPLY) {
            this.verdicts.add(verdict);
        }
    }

    public final void merge(Request.Outcome transferStatus, long duration, long size, List<Long> chunkSizes, ScanResponse.Outcome outcome, List<Integer> codes, boolean countSuccess, ScanResponse.ErrorCode verdict) {
        super.record(transferStatus, duration, size, chunkSizes);
        this.outcomes.add(outcome);
        this.codes.addAll(codes);
        if (countSuccess && transferStatus == Request.Outcome.SUCCESS) {
            this.successCount++;
        }
        if (outcome == ScanResponse.Outcome.MALFORMED_REPLY) {
            this.verdicts.add(verdict);
        }
    }
}
