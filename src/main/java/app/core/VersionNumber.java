/*
 * An immutable triple that is built only through parse.
 */
package app.core;

/**
 * A "major.minor.build" version name split into its numbers.
 */
public final class VersionNumber {
	public final int major;
	public final int minor;
	public final int build;

	private VersionNumber(int major, int minor, int build) {
		this.major = major;
		this.minor = minor;
		this.build = build;
	}

	/**
	 * Reads the first three numbers of a version name; null when it has fewer or one is no number.
	 */
	public static VersionNumber parse(String version) {
		if (version == null) {
			return null;
		}
		String[] parts = version.split("\\.");
		if (parts.length < 3) {
			return null;
		}
		try {
			return new VersionNumber(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
					Integer.parseInt(parts[2].trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
