/*
 * Lists the installed packages through the platform PackageManager and keeps those with an
 * application record and a public source directory. It then hands them out one per buildResult
 * call, as ScanResults marked as packages. canRun builds packageNames, sets filesEnumerated and
 * resets index. buildResult and getPackageNames call canRun themselves if the list was never
 * built. cancel sets a flag that stops both loops and makes both getters return null.
 */
package app.core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstalledAppsTask extends ScanJob {
	protected List<String> packageNames = null;
	private int index = 0;
	private boolean cancelled = false;
	private final PackageManager packageManager;

	public InstalledAppsTask(long taskID, boolean persistent) {
		super(taskID, null, false, persistent, null);
		this.packageManager = ScannerService.getContext().getPackageManager();
	}

	/**
	 * Performs on-demand preparation steps before scanning can start.
	 */
	@Override
	public boolean canRun() {
		this.packageNames = new ArrayList<String>();

		List<PackageInfo> packages = this.packageManager.getInstalledPackages(0);
		this.filesEnumerated = packages.size();

		// The cancelled flag is checked on each step, so a cancel during enumeration leaves a
		// partial list.
		for (Iterator<PackageInfo> iter = packages.iterator(); iter.hasNext() && !this.cancelled;) {
			PackageInfo packInfo = iter.next();
			boolean skipApp;
			if (packInfo == null) {
				// Unlikely
				skipApp = true;
			} else if (packInfo.applicationInfo == null) {
				skipApp = true;
			} else if (packInfo.applicationInfo.publicSourceDir == null) {
				skipApp = true;
			} else {
				skipApp = false;
			}
			if (!skipApp) {
				this.packageNames.add(packInfo.packageName);
			}
		}
		
		// Subtracts the skipped count so the total matches the kept names: 10 packages with 2
		// skipped gives 10 - (10 - 2) = 8.
		this.filesEnumerated -= packages.size() - this.packageNames.size();
		packages.size();
		this.index = 0;
		
		return true;
	}

	@Override
	public final ScanResult buildResult() {
		if (this.cancelled) {
			return null;
		}
		if (this.packageNames == null) {
			canRun();
		}
		if (this.packageNames.size() == 0) {
			// No packages to scan
			return null;
		}

		// Find next, valid ScanResult
		ScanResult scanResult = null;
		// Each pass looks up the next stored name again, so packages removed or lacking a
		// directory since enumeration are skipped.
		while (scanResult == null && this.index < this.packageNames.size() && !this.cancelled) {
			String name = this.packageNames.get(this.index);
			try {
				ApplicationInfo appInfo = this.packageManager.getPackageInfo(name, 0).applicationInfo;
				String path = appInfo.publicSourceDir;
				if (path != null) {
					scanResult = new ScanResult();
					scanResult.filePath = path;
					scanResult.packageName = name;
					scanResult.isPackage = true;
				}
				
			} catch (PackageManager.NameNotFoundException e) {
				// Package not found, skip it
				
			} finally {
				// Advancing in finally means every name is tried once, even when the lookup
				// throws.
				++this.index;
			}
		}
		
		return scanResult;
	}
	
	@Override
	public int execute() {
		return 3;
	}
	
	@Override
	public final void cancel() {
		this.state = State.CANCELLED;
		this.cancelled = true;
	}
	
	/**
	 * @return The names of the installed packages that have a public source directory, or null
	 * if cancelled or if there are none.
	 */
	public final List<String> getPackageNames() {
		if (this.cancelled) {
			return null;
		}
		if (this.packageNames == null) {
			canRun();
		}
		if (this.packageNames.size() == 0) {
			// No packages to scan
			return null;
		}

		return this.packageNames;
	}
}
