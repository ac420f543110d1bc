package app.core;

/**
 * The mind scan service's failures by kind, one counter per outcome (MindStats writes them
 * as "error_summary"), with the malformed-reply counters in a fresh Counters for each instance.
 */
public final class Stats {
    public long cancelled;
    public long serverNotTrusted;
    public long noContent;
    public long readTimeouts;
    public long malformedReplies;
    public long expired;
    public long cantConnect;
    public long unexpectedClose;
    public long httpErrors;
    public Counters counters = new Counters();

    public Stats() {
    }
}
