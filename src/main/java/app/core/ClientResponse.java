/*
 * Accumulates counters. The constructor only delegates to update, so a new object starts at zero
 * plus the first batch, and each later update adds another batch. Codes are appended rather than
 * merged, so a status that recurs appears once per occurrence. The fields are package-private, so
 * code in the same package reads the totals directly.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Doorman token request statistics handed from UltralightSettings2 to a scan result, for the
 * doorman section of the telemetry: queries, aborted requests, errors, the HTTP codes and the
 * exceptions counted per kind.
 */
public final class ClientResponse {
    /**
     * Keeps every code in arrival order, duplicates included: batches [200, 500] and [200] give
     * [200, 500, 200].
     */
    final List<Integer> codes = new ArrayList<>();
    /**
     * A running total across all update calls.
     */
    long requestCount;
    /** Requests aborted by a time-out. */
    long abortedCount;
    long errorCount;
    /** Socket time-out exceptions. */
    long timeoutCount;
    /** Socket exceptions. */
    long socketExceptions;
    /** End-of-file exceptions. */
    long endOfFileExceptions;
    /** Key management exceptions. */
    long keyManagementExceptions;
    /** No-such-algorithm exceptions. */
    long noSuchAlgorithmExceptions;
    /** Certificate (key store) exceptions. */
    long certificateExceptions;
    /** Null pointer exceptions. */
    long nullPointerExceptions;
    /** Other exceptions. */
    long otherExceptions;

    public ClientResponse(List<Integer> codes, long requests, long aborted, long errors, long socketTimeouts,
                          long socketErrors, long endOfFile, long keyManagement, long noSuchAlgorithm,
                          long certificate, long nullPointer, long other) {
        // All fields start at zero, so delegating to update makes the first batch the initial
        // totals.
        update(codes, requests, aborted, errors, socketTimeouts, socketErrors, endOfFile, keyManagement,
                noSuchAlgorithm, certificate, nullPointer, other);
    }

    public final void update(List<Integer> codes, long requests, long aborted, long errors, long socketTimeouts,
                             long socketErrors, long endOfFile, long keyManagement, long noSuchAlgorithm,
                             long certificate, long nullPointer, long other) {
        // A null codes list throws here before any counter changes, so a failed call leaves the
        // totals as they were.
        this.codes.addAll(codes);
        // Each counter adds to its total: requests of 3 and then 4 leave requestCount at 7.
        this.requestCount += requests;
        this.abortedCount += aborted;
        this.errorCount += errors;
        this.timeoutCount += socketTimeouts;
        this.socketExceptions += socketErrors;
        this.endOfFileExceptions += endOfFile;
        this.keyManagementExceptions += keyManagement;
        this.noSuchAlgorithmExceptions += noSuchAlgorithm;
        this.certificateExceptions += certificate;
        this.nullPointerExceptions += nullPointer;
        this.otherExceptions += other;
    }
}
