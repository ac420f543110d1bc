package app.core;

/**
 * Plain per-run tallies; nothing here resets or guards them.
 */
public final class Counters {
    public long bytesUploaded;
    public long cacheMisses;
    public long cacheHits;
    public long cleanCount;
    public long malwareCount;
    public long errorCount;
    public long skippedCount;
    public long timeouts;

    public Counters() {
    }
}
