package app.core;

import java.io.File;
import java.util.List;

/**
 * A ScanJob that walks the files under a path using a FileWalker object.
 */
public final class FileWalkTask extends ScanJob {
	private final FileWalker walker;
	private final String path;

	/**
	 * @see	ScanJob
	 */
	public FileWalkTask(long taskID, String path, boolean imperial, boolean persistent, List<ScanItem> itemList) {
		super(taskID, path, imperial, persistent, itemList);
		this.path = path;
		this.walker = new FileWalker();
	}

	/**
	 * Performs on-demand preparation steps before scanning can start.
	 */
	@Override
	public final boolean canRun() {
		boolean success = false;

		// Initialize, count files
		this.walker.stopRequested = false;
		// On success the walker is tallied once to fill filesEnumerated; the int cast truncates
		// counts beyond int range.
		if (this.walker.walk(new File(this.path))) {
			this.walker.tally();
			this.filesEnumerated = (int) this.walker.fileCount;
			success = true;
		} else {
			// 101 marks an unreadable start path, the same code PackageTask uses for an unknown
			// package.
			this.resultCode = 101;
		}
		
		return success;
	}

	@Override
	public final int execute() {
		return 2;
	}

	@Override
	public final void cancel() {
		this.walker.stopRequested = true;
		this.state = State.CANCELLED;
	}

	@Override
	public final ScanJob.ScanResult buildResult() {
		FileWalker walker = this.walker;
		File file;
		do {
			// Walking resumes from the walker's own position; returns null once the tree is
			// exhausted.
			file = walker.nextFile(walker.root);
			// Invalid files are skipped until a valid one, the end or a stop request
		} while (file != null && !FileWalker.isValid(file) && !walker.stopRequested);
		
		ScanResult scanResult = null;
		if (file != null) {
			scanResult = new ScanResult();
			scanResult.filePath = file.getAbsolutePath(); 
		}

		return scanResult;
	}
}
