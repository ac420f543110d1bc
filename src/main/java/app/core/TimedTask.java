package app.core;

/**
 * Holds an infection row id and the filtered flag that RemovalHandler hands to
 * ScanStore.setInfectionFiltered; nothing here reads them.
 */
public final class TimedTask extends QueuedTask {
	final long infectionId;
	final boolean filtered;

	public TimedTask(long taskID, long infectionId, boolean filtered) {
		super(taskID);
		this.infectionId = infectionId;
		this.filtered = filtered;
	}

	@Override
	public final int execute() {
		// Fixed code; the infection id plays no part in it.
		return 553311;
	}

	@Override
	public final void cancel() {
		
	}
}
