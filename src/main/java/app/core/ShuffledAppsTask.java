/*
 * Randomly reorders the installed-package list after each enumeration, so buildResult hands out
 * packages in a different order each time canRun runs.
 */
package app.core;

import java.util.Collections;
import java.util.Random;

public final class ShuffledAppsTask extends InstalledAppsTask {
	protected ShuffledAppsTask(long taskID) {
		super(taskID, true);
	}

	@Override
	public final int execute() {
		return 6;
	}

	/**
	 * Performs on-demand preparation steps before scanning can start.
	 */
	@Override
	public final boolean canRun() {
		final boolean status = super.canRun();
		Collections.shuffle(this.packageNames, new java.util.Random());
		
		return status;
	}
}
