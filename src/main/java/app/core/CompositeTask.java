package app.core;

import java.util.List;

public class CompositeTask extends ScanJob {
	final InstalledAppsTask appsTask;
	private final FileListTask filesTask;

	/**
	 * Combines a scan of the installed apps with a scan of the given file list.
	 * 
	 * @see	ScanJob
	 */
	public CompositeTask(long taskID, boolean persistent, List<ScanItem> itemList) {
		// Sub-tasks get the negated ID, so they can be told apart from this composite's own
		// positive ID.
		this(taskID, persistent, new InstalledAppsTask(-1*taskID, false), new FileListTask(-1*taskID, persistent, itemList), itemList);
	}

	protected CompositeTask(long taskID, boolean persistent, InstalledAppsTask apps, FileListTask files, List<ScanItem> itemList) {
		// The fourth ScanJob argument is false here and true in the byte-tagged constructor; the
		// sub-tasks are built with matching persistence.
		super(taskID, null, persistent, false, itemList);
		
		this.appsTask = apps;
		this.filesTask = files;
	}

	/**
	 * Combines a scan of the installed apps with a file list scan without a given list.
	 * 
	 * @see	ScanJob
	 */
	public CompositeTask(long taskID, boolean persistent, List<ScanItem> itemList, byte notMainConstrctor) {
		// The byte argument exists only to select this overload; its value is ignored.
		this(taskID, persistent, new InstalledAppsTask(-1*taskID, true), new FileListTask(-1*taskID, persistent, null), itemList, (byte) 0);
	}
	
	/**
	 * @see	ScanJob
	 */
	private CompositeTask(long taskID, boolean persistent, InstalledAppsTask apps, FileListTask files, List<ScanItem> itemList, byte notMainConstrctor) {
		super(taskID, null, persistent, true, itemList);
		
		this.appsTask = apps;
		this.filesTask = files;
	}

	/**
	 * Performs on-demand preparation steps before scanning can start.
	 */
	@Override
	public final boolean canRun() {
		// Short-circuit: the file list is not prepared if the installed apps fail to.
		final boolean status = this.appsTask.canRun() && this.filesTask.canRun();
		// Total to scan is the sum of both sub-tasks' counts, so canRun() must run before this is
		// meaningful.
		this.filesEnumerated = this.appsTask.filesEnumerated + this.filesTask.filesEnumerated;
		
		return status;
	}

	@Override
	public final ScanResult buildResult() {
		// Installed apps are drained first; files start only once the app task returns null.
		ScanResult scanResult = this.appsTask.buildResult();

		if (scanResult == null) {
			scanResult = this.filesTask.buildResult();
		}
		
		return scanResult;
	}
	
	@Override
	public int execute() {
		return 5;
	}

	@Override
	public final void cancel() {
		this.appsTask.cancel();
		this.filesTask.cancel();
		this.state = State.CANCELLED;
	}
}
