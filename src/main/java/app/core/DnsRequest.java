/*
 * Queued DNS check whose verdict starts as UNKNOWN; execute returns 0 at once, and cancel only
 * marks the state CANCELLED.
 */
package app.core;

/**
 * One DNS check queued on the DnsCheckTask worker; the worker fills in the verdict.
 */
public final class DnsRequest extends QueuedTask {
    public Verdicts.Verdict verdict = Verdicts.Verdict.UNKNOWN;

    public DnsRequest(long id) {
        super(id);
    }

    @Override
    public final int execute() {
        return 0;
    }

    @Override
    public final void cancel() {
        this.state = State.CANCELLED;
    }
}
