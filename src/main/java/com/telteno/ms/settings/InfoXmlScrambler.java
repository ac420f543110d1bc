/*
 * Decides at construction whether stored information-xml values are encrypted. On devices that are
 * not TVs it builds an AesCipher from the device's android_id and the package name; on TV devices
 * it leaves the cipher null. scramble delegates to encrypt, which passes the value through the
 * cipher, or returns it unchanged when there is no cipher.
 */
package com.telteno.ms.settings;

import android.content.Context;
import android.provider.Settings;

import app.core.AesCipher;

/**
 * Scrambles the values of the information xml before FsmsUpdateInformation stores them.
 * <p />
 * Values are encrypted with AES keyed by the device's android_id and the package name, so the
 * stored licence data only reads back on the device that stored it. On TV devices no cipher is
 * used: values are stored as they are and encrypt() returns its input.
 */
public final class InfoXmlScrambler {

	/**
	 * Cipher of the stored values; null on TV devices.
	 */
	public final AesCipher cipher;
	public final boolean tvDevice;

	public InfoXmlScrambler(final Context context, final boolean tvDevice) {
		this.tvDevice = tvDevice;
		if (tvDevice) {
			this.cipher = null;
		} else {
			// The key material includes the android_id at the time of writing, so stored values
			// are tied to that identifier.
			this.cipher = new AesCipher(Settings.Secure.getString(context.getContentResolver(), "android_id"),
					context.getPackageName());
		}
	}

	/**
	 * @param value
	 *            value of the information xml
	 * @return the value as it is stored
	 */
	public String scramble(final String value) {
		return this.encrypt(value);
	}

	/**
	 * @param value
	 *            plain value
	 * @return the encrypted value; the value itself on TV devices
	 */
	public String encrypt(final String value) {
		return this.cipher != null ? this.cipher.encrypt(value) : value;
	}
}
