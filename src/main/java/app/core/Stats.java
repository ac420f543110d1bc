package app.core;

/**
 * Plain holder of scan totals with a fresh Counters for each instance.
 */
public final class Stats {
    public long cacheHitCount;
    public long elapsedMs;
    public long infectedCount;
    public long networkBytes;
    public long queuedCount;
    public long scannedBytes;
    public long scannedFiles;
    public long totalBytes;
    public long totalFiles;
    public Counters counters = new Counters();

    public Stats() {
    }
}
