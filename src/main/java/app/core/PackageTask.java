package app.core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * A ScanJob for scanning a single package.
 */
public final class PackageTask extends ScanJob {
	/**
	 * Ensures the single package is reported at most once.
	 */
	private boolean delivered;

	/**
	 * This package's full name.
	 */
	public final String packageName;
	/**
	 * The source APK to be scanned
	 */
	private String sourceDir;

	public PackageTask(long taskID, String packageName, boolean persistent) {
		super(taskID, null, false, persistent, null);
		
		this.packageName = packageName;
		this.sourceDir = null;
		this.delivered = false;
	}

	/**
	 * Performs on-demand preparation steps before scanning can start.
	 */
	@Override
	public final boolean canRun() {
		boolean success = false;

		final PackageManager pm = ScannerService.getContext().getPackageManager();
		try {
			// Uses the installed package, so an unknown name raises NameNotFoundException rather
			// than returning null.
			ApplicationInfo app = pm.getPackageInfo(this.packageName, 0).applicationInfo;
			this.sourceDir = app.publicSourceDir;
			this.filesEnumerated = 1;
			success = true;
			
		} catch (PackageManager.NameNotFoundException e) {
			// ERROR: invalid package name
			this.resultCode = 101;
			this.filesEnumerated = 0;
		}
		
		return success;
	}

	@Override
	public final ScanResult buildResult() {
		if (!this.delivered) {
			// Lazy preparation when canRun() was skipped; a missing package leaves sourceDir null
			// and yields no result.
			if(this.sourceDir == null) canRun();
			if(this.sourceDir != null) {
				this.filePath = this.sourceDir;
				ScanResult scanResult = new ScanResult();
				scanResult.filePath = this.sourceDir;
				scanResult.packageName = this.packageName;
				scanResult.isPackage = true;

				this.delivered = true;
				return scanResult;
			}
		}
		
		return null;
	}

	@Override
	public final int execute() {
		return 1;
	}

	@Override
	public final void cancel() {
		this.state = State.CANCELLED;
	}

	/**
	 * @return This package's public APK file path, or null if unknown.
	 */
	@Override
	public final String getName() {
		// Null until canRun() has found the package.
		return this.sourceDir;
	}
}
