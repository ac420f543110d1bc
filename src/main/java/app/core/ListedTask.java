/*
 * Holds a task id, a list-mode flag and a filename list; execute returns a fixed code and cancel
 * does nothing.
 */
package app.core;

import java.util.List;

public final class ListedTask extends QueuedTask {
	final boolean enabled;
	final List<String> items;

	public ListedTask(long taskID, boolean listMode, List<String> filenames) {
		super(taskID);
		this.enabled = listMode;
		this.items = filenames;
	}

	@Override public final int execute() {
		return 443312;
	}

	@Override
	public final void cancel() {
		
	}
}
