package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Doorman token request statistics handed from UltralightSettings2 to a scan result, for the
 * doorman section of the telemetry: queries, aborted requests, errors, the HTTP codes and the
 * exceptions counted per kind.
 */
public final class ClientResponse {
    final List<Integer> codes = new ArrayList<>();
    long requestCount;
    /** Requests aborted by a time-out. */
    long totalDuration;
    long errorCount;
    /** Socket time-out exceptions. */
    long timeoutCount;
    /** Socket exceptions. */
    long totalSize;
    /** End-of-file exceptions. */
    long rxBytes;
    /** Key management exceptions. */
    long txBytes;
    /** No-such-algorithm exceptions. */
    long cacheHits;
    /** Certificate (key store) exceptions. */
    long cacheMisses;
    /** Null pointer exceptions. */
    long bytesUploaded;
    /** Other exceptions. */
    long bytesDownloaded;

    public ClientResponse(List<Integer> codes, long requests, long aborted, long errors, long socketTimeouts,
                          long socketErrors, long endOfFile, long keyManagement, long noSuchAlgorithm,
                          long certificate, long nullPointer, long other) {
        update(codes, requests, aborted, errors, socketTimeouts, socketErrors, endOfFile, keyManagement,
                noSuchAlgorithm, certificate, nullPointer, other);
    }

    public final void update(List<Integer> codes, long requests, long aborted, long errors, long socketTimeouts,
                             long socketErrors, long endOfFile, long keyManagement, long noSuchAlgorithm,
                             long certificate, long nullPointer, long other) {
        this.codes.addAll(codes);
        this.requestCount += requests;
        this.totalDuration += aborted;
        this.errorCount += errors;
        this.timeoutCount += socketTimeouts;
        this.totalSize += socketErrors;
        this.rxBytes += endOfFile;
        this.txBytes += keyManagement;
        this.cacheHits += noSuchAlgorithm;
        this.cacheMisses += certificate;
        this.bytesUploaded += nullPointer;
        this.bytesDownloaded += other;
    }
}
