/*
 * Composite task passing byte 0 to its parent constructor; execute returns the constant 7.
 */
package app.core;

import java.util.List;

public final class PendingScan extends CompositeTask {
	public PendingScan(long deadline, boolean useCache, List<ScanItem> items) {
		super(deadline, useCache, items, (byte) 0);
	}

	@Override
	public final int execute() {
		return 7;
	}
}
