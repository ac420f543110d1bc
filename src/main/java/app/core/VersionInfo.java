/*
 * Holds a version's name, URL, hash, local path and signature as public fields, with constructors
 * for an empty, a partly filled or a copied instance.
 */
package app.core;

public final class VersionInfo {

	public String name = null;
	public String url = null;

	public String hash = null;
	public String path = null;
	public String signature = null;

	public VersionInfo() {
	}

	public VersionInfo(String vname, String vurl, String vhash) {
		name = vname;
		url = vurl;
		hash = vhash;
	}

	/**
	 * Copies all five fields; the strings are shared by reference, not duplicated.
	 */
	public VersionInfo(VersionInfo vi) {
		name = vi.name;
		url = vi.url;
		hash = vi.hash;
		path = vi.path;
		signature = vi.signature;
	}
}
