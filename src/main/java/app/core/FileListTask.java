/*
 * Lists every readable file on the external storage volumes as a ScanJob. canRun resets the state,
 * tallies the files of each readable volume into filesEnumerated, keeps those volumes and points
 * the shared walker at the first one. Each buildResult call then returns one file path, moving on
 * to the next volume when the current one runs dry, until none are left. cancel sets the walker's
 * stop flag, which ends both the tally and the walk early.
 */
package app.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A ScanJob over the files of every external storage volume, one volume after the other.
 */
public final class FileListTask extends ScanJob {
	private final FileWalker walker;
	private final List<StorageVolume> volumes = new ArrayList<>();
	/**
	 * Index into volumes of the volume being walked. buildResult advances it, and once it reaches
	 * volumes.size() every later buildResult returns null.
	 */
	private int volumeIndex = 0;

	/**
	 * @see	ScanJob
	 */
	public FileListTask(long taskID, boolean persistent, List<ScanItem> itemList) {
		super(taskID, null, persistent, false, itemList);
		this.walker = new FileWalker();
	}

	/**
	 * The same scan started as a part of a background job.
	 *
	 * @see	ScanJob
	 */
	public FileListTask(long taskID, boolean persistent, List<ScanItem> itemList, byte notMainConstructor) {
		super(taskID, null, persistent, true, itemList);
		this.walker = new FileWalker();
	}

	/**
	 * Counts the files of all readable volumes; fails with 101 when there is none.
	 */
	@Override
	public final boolean canRun() {
		this.volumes.clear();
		this.volumeIndex = 0;
		// Cleared here so that a cancel from an earlier run does not stop this one at once.
		this.walker.stopRequested = false;
		long total = 0;
		for (StorageVolume volume : StorageVolume.getExternalStorageVolumes()) {
			// walk repoints the walker at this volume. A volume that is missing or unreadable is
			// neither counted nor kept.
			if (this.walker.walk(volume.file)) {
				this.walker.tally();
				total += this.walker.fileCount;
				this.volumes.add(volume);
			}
		}
		this.filesEnumerated = total;
		if (this.volumes.isEmpty()) {
			this.resultCode = 101;
			return false;
		}
		// The tally loop left the walker on the last volume, so it is pointed back at the first
		// before buildResult starts.
		this.walker.walk(this.volumes.get(0).file);
		return true;
	}

	@Override
	public final int execute() {
		return 4;
	}

	@Override
	public final void cancel() {
		this.walker.stopRequested = true;
		this.state = State.CANCELLED;
	}

	@Override
	public final ScanJob.ScanResult buildResult() {
		File file = null;
		// For example, with two volumes where the first has no valid file: nextFile returns null,
		// volumeIndex becomes 1, the second volume is walked, and the next pass of the loop
		// returns its first file.
		while (this.volumeIndex < this.volumes.size() && !this.walker.stopRequested) {
			do {
				file = this.walker.nextFile(this.walker.root);
			} while (file != null && !FileWalker.isValid(file) && !this.walker.stopRequested);
			if (file != null) {
				break;
			}
			// This volume is done: go on with the next one
			this.volumeIndex++;
			if (this.volumeIndex < this.volumes.size()) {
				this.walker.walk(this.volumes.get(this.volumeIndex).file);
			}
		}
		ScanResult scanResult = null;
		if (file != null) {
			scanResult = new ScanResult();
			scanResult.filePath = file.getAbsolutePath();
		}
		// null means that every volume is done or that a stop was requested.
		return scanResult;
	}
}
