/*
 * Upgrades the schema of the update-information database. When oldVersion is below newVersion, it
 * creates the infoxml and promotionmessaging key-value tables only if they are missing, leaving
 * any existing rows untouched. The context is not used, and an equal or lower version changes
 * nothing.
 */
package com.telteno.ms.settings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Upgrades FsmsUpdateInformation.db to the current version.
 * <p />
 * The stored information xml is kept: an upgrade only adds the tables that an older version did
 * not have, so the licence data survives the upgrade.
 */
final class InfoXmlDatabaseUpgradeManager {

	private InfoXmlDatabaseUpgradeManager() {
	}

	static void upgrade(final Context context, final SQLiteDatabase database, final int oldVersion,
			final int newVersion) {
		if (oldVersion < newVersion) {
			// IF NOT EXISTS makes this step repeatable. A database that already has the table from
			// any earlier version keeps it with its rows.
			database.execSQL("CREATE TABLE IF NOT EXISTS infoxml (info_xml_keys TEXT,info_xml_values TEXT);");
			database.execSQL("CREATE TABLE IF NOT EXISTS promotionmessaging (promotion_messaging_keys TEXT,promotion_messaging_values TEXT);");
		}
	}
}
