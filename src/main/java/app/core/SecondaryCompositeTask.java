/*
 * A composite task whose apps part is persistent and whose file part uses the byte-tagged
 * FileListTask constructor; execute returns a fixed code.
 */
package app.core;

import java.util.List;

public final class SecondaryCompositeTask extends CompositeTask {
	public SecondaryCompositeTask(long taskID, boolean persistent, List<ScanItem> itemList) {
		super(taskID, persistent, new InstalledAppsTask(-1*taskID, true), new FileListTask(-1*taskID, persistent, itemList, (byte) 0), itemList);
	}

	@Override
	public final int execute() {
		return 8;
	}
}
