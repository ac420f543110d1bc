/*
 * Base for a unit of work with a numeric id, timestamps, a result code and a State; subclasses
 * supply execute and cancel, and TaskWorker writes the completion fields.
 */
package app.core;

public abstract class QueuedTask {
    public final long id;
    public long createdAt = 0L;
    public long startedAt = 0L;
    public long completedAt = 0L;
    public int resultCode;
    public State state;
    RetryBarrier sampleBuffer;
    boolean persistent;

    public abstract int execute();

    public abstract void cancel();

    /**
     * A task starts NOT_STARTED with result code 0, its own new RetryBarrier and persistent false.
     */
    public QueuedTask(long label) {
        this.id = label;
        this.state = State.NOT_STARTED;
        this.resultCode = 0;
        this.sampleBuffer = new RetryBarrier();
        this.persistent = false;
    }

    public QueuedTask(long label, boolean persistent) {
        this(label);
        this.persistent = persistent;
    }

    public static enum State {
        NOT_STARTED,
        IN_PROGRESS,
        CANCELLED,
        COMPLETED;
    }

}
