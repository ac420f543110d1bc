package app.core;

/**
 * Stores the deadline and strict flag only; nothing here reads them.
 */
public final class TimedTask extends QueuedTask {
	final long deadline;
	final boolean strict;

	public TimedTask(long taskID, long deadline, boolean strict) {
		super(taskID);
		this.deadline = deadline;
		this.strict = strict;
	}

	@Override
	public final int execute() {
		// Fixed code; the deadline plays no part in it.
		return 553311;
	}

	@Override
	public final void cancel() {
		
	}
}
