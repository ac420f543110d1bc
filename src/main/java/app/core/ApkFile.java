package app.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Represents an APK file and caches information about it that may be useful in the future.
 */
public class ApkFile extends ScanTarget {
	/**
	 * These entries, when found in an APK file's MANIFEST.MF file, are given
	 * preference when adding to {@link #digests}.
	 * 
	 */
	private final static String[] CORE_ENTRIES = {
		"AndroidManifest.xml",
		"classes.dex",
		"resources.arsc"
	};
	
	/**
	 * Hex SHA-1 digests from MANIFEST.MF, filled by readManifestDigests(); null until a read
	 * succeeds and stays null if the manifest is absent or reading throws before the set is made.
	 */
	private Set<String> digests; 

	/**
	 * Signing certificates from the package manager; null until loadSignatures() succeeds, and
	 * null again while an archive has no signatures.
	 */
	private Set<SigningCert> signatures;

	/**
	 * Set once reading the manifest digests has been attempted, preventing further attempts.
	 */
	private boolean failed = false;
	/**
	 * Set when loading package info has failed, preventing further attempts by the getters
	 * that pull data from PackageInfo.
	 */
	private boolean loaded = false;

	/**
	 * Fixed at construction; the single-argument constructor always sets it to false.
	 */
	public final boolean checkSignatures;

	/** Stores the Android package name when available. */
	private String packageName = null;
	/** Stores the Android application label when available. */
	private String appLabel;
	/** Version name of the APK file. */
	private String versionName;

	/** Stores the Android package installer when available. */
	private String installer;
	/** Permissions requested by the APK file (actual permissions might be a subset of this). */
	private Set<String> permissions;
	
	/**
	 * Constructs a new APK file without marking it for computing signature digests.
	 */
	public ApkFile(File file) {
		super(file);
		checkSignatures = false;
		digests = null;
		signatures = null;
		packageName = null;
	}
	
	/**
	 * Constructs a new APK file, marking it for computing signature digests if requested.
	 */
	public ApkFile(File file, boolean checkSignatures) {
		super(file);
		this.checkSignatures = checkSignatures;
		digests = null;
		signatures = null;
		packageName = null;
	}

	@Override
	public final FileType getFileType() {
		return FileType.APK;
	}

	/**
	 * Loads and returns the package name.
	 * If loading fails, the result is also cached -- no future attempts to retrieve it will be
	 * made.
	 */
	public final String getPackageName() {
		// The flag named loaded is set only when loading failed, so a null field with loaded false
		// triggers another query; a field that is legitimately null after a successful load is
		// queried again on every call.
		if (packageName == null && !loaded) {
			loadPackageInfo();
		}
		
		return packageName;
	}
	
	/**
	 * Loads and returns the application label.
	 * If loading fails, the result is also cached -- no future attempts to retrieve it will be
	 * made.
	 */
	public final String getAppLabel() {
		if (appLabel == null && !loaded) {
			loadPackageInfo();
		}
		
		return appLabel;
	}
	
	/**
	 * Loads and returns the application version name.
	 * If loading fails, the result is also cached -- no future attempts to retrieve it will be
	 * made.
	 */
	public final String getVersionName() {
		if (versionName == null && !loaded) {
			loadPackageInfo();
		}
		
		return versionName;
	}
	
	/**
	 * Loads and returns the package name of this file's installer, or null if information is
	 * not available.
	 */
	public final String getInstaller() {
		if (installer == null && !loaded) {
			loadPackageInfo();
		}
		
		return installer;
	}
	
	/**
	 * Returns a list of permissions requested by this package, or null if none are known.
	 * If loading fails, the result is also cached.
	 */
	public final Set<String> getPermissions() {
		if (permissions == null && !loaded) {
			loadPackageInfo();
		}
		
		return permissions;
	}

	/**
	 * Queries the package manager for package information.
	 * 
	 * Failure is cached: If a failure occurs, the getters will not call it again.
	 */
	private void loadPackageInfo() {
		boolean gotData = false;
		
		// Absolute path of the file
		String pathname = file.getAbsolutePath();
		
		// Any PackageManager from the service context can read an uninstalled archive by path, so
		// the APK does not need to be installed.
		PackageManager pm = ScannerService.getContext().getPackageManager();
		if (pm != null) {
			PackageInfo pi = pm.getPackageArchiveInfo(pathname, PackageManager.GET_PERMISSIONS);
			if (pi != null) {
				this.packageName = pi.packageName;
				this.versionName = pi.versionName;
				
				// Load application label
				pi.applicationInfo.sourceDir = pathname;
				pi.applicationInfo.publicSourceDir = pathname;
				this.appLabel = pi.applicationInfo.loadLabel(pm).toString();
	
				// Load permissions
				String[] requestedPermissions = pi.requestedPermissions;
				// Null when the APK requests no permissions; permissions then stays null and
				// getPermissions() keeps returning null.
				if (requestedPermissions != null) {
					this.permissions = new HashSet<String>();
					for (String perm : requestedPermissions) {
						this.permissions.add(perm);
					}
				}
	
				// Installer package's name
				try {
					// Throws IllegalArgumentException when the package is not installed, which
					// maps to "NotInstalled" as an empty result does; a null result maps to
					// "Unknown".
					this.installer = pm.getInstallerPackageName(this.packageName);
					if (installer == null) {
						installer = "Unknown";
					} else if (installer.isEmpty()) {
						installer = "NotInstalled";
					}
				} catch (IllegalArgumentException e) {
					this.installer = "NotInstalled";
				}
				
				gotData = true;
			}
		}
		
		// Inverted on purpose: loaded is true only on failure, which is what stops the getters
		// from retrying.
		this.loaded = !gotData;
	}	
	
	/**
	 * Loads the package information once, before the archive itself is opened.
	 */
	private void prepare() {
		if (packageName == null && !loaded) {
			loadPackageInfo();
		}
	}

	/**
	 * Returns whether one of the APK's signing certificates has the given SHA-1 hash
	 * (compared case-insensitively). The signing certificates are loaded if needed.
	 */
	protected final boolean matchesCertHash(String certHash) {
		boolean foundHash = false;

		// A null hash never matches and does not trigger loading the certificates.
		if (certHash == null) {
			foundHash = false;
		} else {
			// Short-circuit: loadSignatures() runs only when nothing is cached, and in both
			// branches the loop reads the field it fills.
			if (this.signatures != null || loadSignatures() != null) {
				for (SigningCert cert : this.signatures) {
					if (certHash.equalsIgnoreCase(cert.certHash)) {
						foundHash = true;
						break;
					}
				}
			}
		}
		
		return foundHash;
	}
	
	/**
	 * Reads and stores the SHA-1 digests of the core entries and of the lib/ entries listed in
	 * the APK file's MANIFEST.MF.
	 *
	 * Only one attempt is made. Later calls return the stored result.
	 * 
	 * @return The digests, or null if they could not be read
	 */
	protected final Set<String> readManifestDigests() {
	    // failed is set in the finally block, so every call after the first one returns the stored
	    // digests, or null, without opening the file again.
	    if (!failed) {
	        if (!failed) {
	            prepare();

	            JarFile jarFile = null;
	            try {
	                jarFile = new JarFile(this.file);

	                // Skip files without an AndroidManifest.xml entry
	                ZipEntry ze = jarFile.getJarEntry("AndroidManifest.xml");
	                // Archives without AndroidManifest.xml are not treated as APKs; digests stays
	                // null.
	                if (ze != null) {
	                	if (this.signatures == null) {
	                		loadSignatures();
	                	}
	                	
	                	// Digests are read only when signatures could be loaded; an unsigned
	                	// archive leaves digests null.
	                	if (this.signatures != null) {
	                		Manifest manifest = jarFile.getManifest();
	
	                		if (manifest == null) {
	                			this.failed = true;
	                			return this.digests;
	                		}
	
	                		// Get entries from the manifest file
	                		Map<String, Attributes> entries = manifest.getEntries();
	                		this.digests = new HashSet<String>();
	                		Attributes entry;
	                		String name, hash;
	
	                		// Look for high-priority entries
	                		for (int i = 0; i < CORE_ENTRIES.length; ++i) {
	                			name = CORE_ENTRIES[i];
	                			if ((entry = entries.get(name)) != null) {
	                				String	encodedHash = entry.getValue("SHA1-Digest");
	                				hash = FileHasher.hexFromBase64(encodedHash);	                				
	                				this.digests.add(hash);
	                				entries.remove(name);
	                			}
	                		}
	
	                		Entry<String, Attributes> manifestEntry;
	                		final String dir = "lib/";
	
	                		// Look for arbitrary lib/ entries
	                		for (Iterator<Entry<String, Attributes>> iter = entries.entrySet().iterator(); iter.hasNext() && this.digests.size() < 512;) {
	                			manifestEntry = iter.next();
	                			// Only entries under lib/ count; every other entry is ignored.
	                			if(manifestEntry.getKey().startsWith(dir)) {
	                				hash = (entry = manifestEntry.getValue()).getValue("SHA1-Digest");
	                				this.digests.add(FileHasher.hexFromBase64(hash));
	                			}
	                		}
	                	}
	                }
	            } catch (IOException e) {
	                this.failed = true;
	                
	            } catch (NegativeArraySizeException e) {
	                this.failed = true;

	            } catch (Exception e) {
	                // Any failure, including a malformed digest making hexFromBase64 throw, ends
	                // the read; digests may then be partly filled.
	                this.failed = true;

	            } finally {
	                // Only one attempt is made, whatever the outcome
	                this.failed = true;
	                if (jarFile != null) {
	                    try {
	                        jarFile.close();
	                    } catch (IOException e) {}
	                }
	            }
	        }
	    }

	    return this.digests;
	}
	
	
	/**
	 * Sets {@link #signatures} to a new set of signing certificates or leaves it to null
	 * if an error occurs.
	 * 
	 * @return The certificates or null if not found.
	 */
	public final Set<SigningCert> loadSignatures() {
		// Loads at most once successfully; while the result is null, every call queries the
		// package manager again.
		if (this.signatures == null) {
			// Load the package's signing certificates
			final PackageManager pm = ScannerService.getContext().getPackageManager();
			if (pm != null) {
				PackageInfo pack = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
				if (pack != null) {
					this.signatures = null;

					// Store signatures
					if (pack.signatures != null) {
						this.signatures = new HashSet<SigningCert>(pack.signatures.length);
						for (Signature sig : pack.signatures) {
							final byte[] rawCert = sig.toByteArray();
							// Each certificate is stored both as its SHA-1 hex, which
							// matchesCertHash compares, and as unwrapped Base64 of the raw bytes.
							this.signatures.add(new SigningCert(FileHasher.sha1(rawCert), Base64.encodeToString(rawCert, Base64.NO_WRAP)));
						}
					}
				}
			}
		}
		
		return this.signatures;
	}
	
	/**
	 * An ADT for APK file signatures.
	 * 
	 * @see	ApkFile#loadSignatures()
	 */
	public final class SigningCert {
		/**
		 * @see ApkFile#loadSignatures()
		 */
		public final String certHash, certBase64;
		
		/**
		 * The ApkFile this SigningCert was derived from.
		 */
		private ApkFile owner;

		/**
		 * SigningCert constructor.
		 */
		public SigningCert(String certHash, String certBase64) {
			// Inner class: each certificate keeps a reference to the ApkFile it came from.
			this.owner = ApkFile.this;

			this.certHash = certHash;
			this.certBase64 = certBase64;
		}
	}
}
