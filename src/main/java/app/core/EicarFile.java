package app.core;

import java.io.File;

/**
 * Represents an EICAR test file.
 */
public final class EicarFile extends ScanTarget {
	/**
	 * Constructs a new EICAR test file.
	 */
	protected EicarFile(File path) {
		super(path);
	}

	@Override
	public final FileType getFileType() {
		// Type is fixed by the class and never inspected from the file.
		return FileType.EICAR;
	}
}
