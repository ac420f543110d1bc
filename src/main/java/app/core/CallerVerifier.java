/*
 * Decides whether the process calling in through Binder may use this app's exported data. A lazily
 * created singleton holds a list of accepted signer fingerprints. isCallerAllowed resolves the
 * calling uid to its first package and hashes that package's first signing certificate with SHA-1
 * into lowercase hex. It accepts the caller if the package is this app itself or if the hex
 * matches a list entry, ignoring case. Any failure along the way denies access.
 */
package app.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.util.Pair;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class CallerVerifier {
	private static CallerVerifier instance = null;

	/**
	 * Synchronized so that two threads making the first call at the same time still create only
	 * one instance.
	 */
	public static synchronized CallerVerifier getInstance() {
		if (instance == null)
			instance = new CallerVerifier();
		return instance;
	}








	/**
	 * Hex SHA-1 fingerprints of accepted signers, built by splitting a comma-separated string;
	 * split does not trim, so spaces around commas would stay part of an entry.
	 */
	private final List<String> allowedSigners;

	private CallerVerifier() {
		MobileSecurityApplication.getAppContext();
		// Copied into a LinkedList because Arrays.asList returns a fixed-size view.
		this.allowedSigners = new LinkedList<String>(
				Arrays.asList("".split(",")));
	}

	/**
	 * A SHA-1 digest is 20 bytes, so the builder is sized to 40 characters, which is the length of
	 * the returned string.
	 */
	private static String computeSha1Hex(final Certificate certificate)
			throws NoSuchAlgorithmException, CertificateEncodingException {
		final byte[] encoded = certificate.getEncoded();
		final byte[] digest = MessageDigest.getInstance("SHA-1").digest(
				encoded);
		final StringBuilder sb = new StringBuilder(digest.length << 1);
		final byte[] array = digest;
		// adding 2048 and dropping the first hex digit yields each byte as two hex digits
		for (int length = array.length, i = 0; i < length; ++i)
			sb.append(Integer.toHexString(array[i] + 2048).substring(1));
		return sb.toString();
	}

	/**
	 * Must run while a Binder call is being handled; outside one, getCallingUid returns this
	 * process's own uid, which then passes the own-package check.
	 */
	public final boolean isCallerAllowed() {
		try {
			final int callingUid = Binder.getCallingUid();
			final PackageManager packageManager = MobileSecurityApplication
					.getAppContext().getPackageManager();
			// Only the first package of a shared uid is checked; a null package array makes the
			// indexing throw, and the catch below turns that into a denial.
			final PackageInfo packageInfo = packageManager.getPackageInfo(
					packageManager.getPackagesForUid(callingUid)[0],
					PackageManager.GET_SIGNATURES);
			final Certificate generateCertificate = CertificateFactory
					.getInstance("X509").generateCertificate(
							new ByteArrayInputStream(
									packageInfo.signatures[0].toByteArray()));
			final Pair<String, String> pair = new Pair<String, String>(
					computeSha1Hex(generateCertificate),
					(String) packageInfo.packageName);
			// The app's own package is accepted before any fingerprint comparison.
			if (MobileSecurityApplication.getAppContext().getPackageName()
					.equals(pair.second))
				return true;
			// Returns true on the first entry equal to the fingerprint and false once the list is
			// exhausted.
			final Iterator<String> iterator = this.allowedSigners.iterator();
			while (true) {
				if (!iterator.hasNext())
					return false;
				if (!iterator.next().equalsIgnoreCase(pair.first))
					continue;
				break;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
