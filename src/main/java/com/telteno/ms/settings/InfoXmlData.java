/*
 * Holds two fixed tables indexed by the same numbers. keys maps an index to its flattened name in
 * the information xml, and defaults maps it to the value used when nothing is stored. Both tables
 * are filled once in the static initializer. buildKeyIndex inverts keys into a name-to-index map
 * for parsing, and getValue looks up a default by index. Indexes without a name stay null in keys
 * and are left out of the map. Every default starts as "" before the numeric ones are set to "0".
 */
package com.telteno.ms.settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys and default values of the information xml that the update server sends.
 * <p />
 * The update response is flattened by XmlConfig into names that join the element path with "_"
 * (for example avupdate_product_license_information_key). FsmsUpdateInformation stores each value
 * under the numeric index of its name here; a key without a stored value reads as its default.
 * Indexes without a name are not used by this client and are not stored.
 */
public final class InfoXmlData {

	public static final class InfoXmlKey {
		/**
		 * Number of indexes, including the unused ones.
		 */
		public static final int COUNT = 38;
	}

	/**
	 * Index i holds the name of key i. Unassigned indexes stay null: 3, 4, 7, 8, 11, 14 to 17, 20,
	 * 25 and 35.
	 */
	private static final String[] keys = new String[InfoXmlKey.COUNT];
	private static final String[] defaults = new String[InfoXmlKey.COUNT];

	static {
		// service state, the ordinal of ServiceState
		keys[0] = "avupdate_product_license_information_state";
		// days before expiry from which the licence expires soon
		keys[1] = "avupdate_product_license_information_priority";
		// days before expiry from which the licence expires very soon
		keys[2] = "avupdate_product_license_information_level";
		// subscription (AVS id) code
		keys[5] = "avupdate_product_license_information_avsidcode";
		// purchase address
		keys[6] = "avupdate_product_license_information_purchaseurl";
		// version, size and mandatory flag of the newest software
		keys[9] = "avupdate_product_software_version";
		keys[10] = "avupdate_product_software_size";
		keys[21] = "avupdate_product_software_mandatory";
		// anti-theft reply address
		keys[12] = "avupdate_services_anti-theft_response_label";
		// licence key, sent as KEY and used for the anti-theft HMAC
		keys[13] = "avupdate_product_license_information_key";
		// address of the key acceptance (activation) request
		keys[18] = "avupdate_product_license_information_acceptance";
		// expiry date, dd.MM.yyyy
		keys[19] = "avupdate_product_license_information_expirationdate";
		// version of the promotion messaging data
		keys[22] = "avupdate_services_promotionmessaging_version";
		keys[23] = "avupdate_services_promotionmessaging_url";
		// anti-theft registration id, prefix of the anti-theft replies
		keys[24] = "avupdate_services_anti-theft_registrationid";
		keys[26] = "avupdate_services_anti-theft_response_responseurl";
		// remote settings: download address, acknowledge address and file id
		keys[27] = "avupdate_services_remotesettings_url";
		keys[28] = "avupdate_services_remotesettings_responseurl";
		keys[29] = "avupdate_services_remotesettings_fileid";
		// address that receives the cloud messaging client id
		keys[30] = "avupdate_services_cloudmessaging_url";
		keys[31] = "avupdate_product_termsofservice_url";
		keys[32] = "avupdate_services_anti-theft_response_reseturl";
		// 1 when the update is silent
		keys[33] = "avupdate_product_software_silent";
		keys[34] = "avupdate_product_tenant_id";
		// CCR credentials defined by the cloud
		keys[36] = "avupdate_services_ccr_uuid";
		keys[37] = "avupdate_services_ccr_password";

		// Filled first, so every index, named or not, holds "" rather than null.
		for (int i = 0; i < InfoXmlKey.COUNT; i++) {
			defaults[i] = "";
		}
		// numeric keys default to 0; state 0 is ServiceState.Undefined
		defaults[0] = "0";
		defaults[1] = "0";
		defaults[2] = "0";
		defaults[10] = "0";
		defaults[21] = "0";
		defaults[33] = "0";
	}

	/**
	 * @return translation table from the names of the information xml to their numeric indexes
	 */
	public static Map<String, Integer> buildKeyIndex() {
		// Only named indexes go in; for example, avupdate_product_software_size maps to 10. If a
		// name were used twice, put would keep the later index.
		final Map<String, Integer> table = new HashMap<String, Integer>(InfoXmlKey.COUNT);
		for (int i = 0; i < InfoXmlKey.COUNT; i++) {
			// Null entries are the unused indexes and are skipped.
			if (keys[i] != null) {
				table.put(keys[i], Integer.valueOf(i));
			}
		}
		return table;
	}

	/**
	 * @param key
	 *            numeric index of the key
	 * @return default value of the key; an index out of range gives ""
	 */
	public static String getValue(final int key) {
		// For example, getValue(10) gives "0" and getValue(5) gives "". getValue(-1) and
		// getValue(38) give "" instead of throwing.
		return key >= 0 && key < InfoXmlKey.COUNT ? defaults[key] : "";
	}
}
