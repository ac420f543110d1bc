/*
 * A scan target with a label, a prechecked flag and an upload flag; the boolean arguments are
 * autoboxed into Boolean fields.
 */
package app.core;

import java.io.File;

public final class OnlineFile extends ScanTarget {
	final String label;
	final Boolean prechecked;
	final Boolean online;

	public OnlineFile(File file, String virusTotalScanKey, boolean prechecked, boolean allowUpload) {
		super(file);
		this.label = virusTotalScanKey;
		this.prechecked = prechecked;
		this.online = allowUpload;
	}

	@Override
	public final FileType getFileType() {
		return FileType.ONLINE_PRECOGNIZED;
	}
}
