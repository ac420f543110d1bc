package com.telteno.ms.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.text.format.Time;
import android.util.SparseArray;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import app.core.MessageListConfig;
import app.core.MetadataValueReader;
import app.core.ScanTimeUtils;
import app.core.SubscriptionTextFormatter;
import app.core.TimeSpan;
import app.core.XmlConfig;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The FsmsUpdateInformation API provides access to the stored information xml
 * 
 * The API can be called to obtain all the necessary getters from the stored Information xml
 * <p />
 * The API also can be called to save Information xml data
 * 
 */
public class FsmsUpdateInformation {

	// //////////////////////////////////////////////////
	//
	// static members
	//
	// //////////////////////////////////////////////////
	private static final TimeSpan timeHelper = new TimeSpan((byte) 0);
	/**
	 * Single process-wide instance, created lazily under the class lock in getInstance.
	 */
	private static FsmsUpdateInformation instance = null;

	// //////////////////////////////////////////////////
	//
	// private members
	//
	// //////////////////////////////////////////////////
	private final Context context;
	private final InfoXmlData infoXmlData;
	private final InfoXmlScrambler scrambler;
	private FsmsUpdateInformationDatabaseHelper databaseHelper = null;
	private final MessageListConfig promotionMessagingKeys = new MessageListConfig();
	/**
	 * Per-key cache of resolved values; reset() clears it whenever the stored data changes.
	 */
	private final SparseArray<String> cache = new SparseArray<String>(InfoXmlData.InfoXmlKey.COUNT);
	private Date cachedDate;
	private ServiceState cachedServiceState;

	// //////////////////////////////////////////////////
	//
	// private methods and constructor(s)
	//
	// //////////////////////////////////////////////////

	/**
	 * constructor
	 */
	private FsmsUpdateInformation(final Context context) {
		this.context = context;
		this.scrambler = new InfoXmlScrambler(context, false);
		this.infoXmlData = new InfoXmlData();
		// open or initialize database
		this.databaseHelper = new FsmsUpdateInformationDatabaseHelper(context);
		// initialize caches
		this.reset();
	}

	// //////////////////////////////////////////////////
	//
	// public methods (and setters for InfoXmlData properties)
	//
	// //////////////////////////////////////////////////
	public synchronized static FsmsUpdateInformation getInstance(final Context context) {
		if (instance == null) {
			// The application context is kept when available so the long-lived singleton holds no
			// shorter-lived context.
			Context appContext = context.getApplicationContext();
			if (appContext == null) {
				appContext = context;
			}
			instance = new FsmsUpdateInformation(appContext);
		}

		return instance;
	}

	/**
	 * @param values
	 *            InfoXmlKey name/value table
	 * @return Returns <code>true</code> on update; <code>false</code> on failure
	 */
	public synchronized boolean storeInfoXml(final Hashtable<String, String> values) {
		boolean result;
		if (values != null && !values.isEmpty()) {
			// clear cache entries
			this.reset();
			// build translation table from long names to numeric indexes
			final Map<String, Integer> table = InfoXmlData.buildKeyIndex();
			// store scrambled values under their numeric index
			final InfoXmlScrambler scrambler = this.scrambler;
			final Hashtable<String, String> translation = new Hashtable<String, String>(values.size());
			final Enumeration<String> keys = values.keys();
			while (keys.hasMoreElements()) {
				final String name = keys.nextElement();
				final String value = values.get(name);
				final Integer index = table.get(name);
				// Names that are not known keys are dropped without error.
				if (index != null) {
					final String scrambled = scrambler.scramble(value);
					translation.put(Integer.toString(index.intValue()), scrambled);
				}
			}
			// Replaces the whole table; keys missing from values fall back to their defaults on
			// read.
			result = this.saveTable(translation, "infoxml", "info_xml_keys", "info_xml_values");
		} else {
			// Null or empty input leaves both the table and the cache unchanged.
			result = false;
		}
		return result;
	}

	/**
	 * @param stream
	 *            promotion messaging data XML stream
	 * @return Returns <code>true</code> on update; <code>false</code> on failure
	 */
	public synchronized boolean storePromotionMessaging(final InputStream stream) {
		boolean result;
		if (stream == null) {
			result = false;
		} else {
			final Hashtable<String, String> map = FsmsUpdateInformation.parseXml(stream);
			result = this.saveTable(map, "promotionmessaging", "promotion_messaging_keys",
					"promotion_messaging_values");
		}
		return result;
	}

	/**
	 * Clear promotion messaging data
	 */
	public synchronized boolean clearPromotionMessaging() {
		boolean result = false;
		if (this.databaseHelper != null) {
			final SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
			result = FsmsUpdateInformationDatabaseHelper.clearTable(database, "promotionmessaging");
		}
		return result;
	}

	/**
	 * Clear information xml store
	 */
	public synchronized boolean clearInfoXml() {
		boolean result = false;
		if (this.databaseHelper != null) {
			final SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
			result = FsmsUpdateInformationDatabaseHelper.clearTable(database, "infoxml");
			// The cache is cleared too, so reads fall back to defaults rather than values already
			// removed from the table.
			this.reset();
		}
		return result;
	}

	/**
	 * @return VersionString as defined in InfoXmlKey
	 */
	public synchronized String getVersion() {
		return this.getValue(5);
	}

	/**
	 * @return Date as defined in InfoXmlKey
	 */
	public synchronized Date getDate() {
		Date result;
		// The parsed date is cached until reset(); a failed parse is cached as the epoch.
		if (this.cachedDate != null) {
			result = this.cachedDate;
		} else {
			final String dateString = this.getValue(19);
			Date date = null;
			// Empty or unparsable date strings both yield the epoch, new Date(0).
			if (dateString.length() > 0) {
				final String format = "dd.MM.yyyy";
				final Date parsed = ScanTimeUtils.DateUtils2.parseDate(dateString, format);
				if (parsed == null) {
					date = new Date(0L);
				} else {
					// shift the parsed date by the helper's offset
					final TimeSpan helper = FsmsUpdateInformation.timeHelper;
					// The helper's offset is added to the parsed time.
					date = new Date(helper.milliseconds + parsed.getTime());
				}
			}
			if (date == null) {
				date = new Date(0L);
			}
			result = date;
			this.cachedDate = date;
		}
		return result;
	}

	/**
	 * @return updateTime as defined in InfoXmlKey
	 */
	public synchronized String getUpdateTime() {
		return this.getValue(6);
	}

	/**
	 * @return Label as defined in InfoXmlKey
	 */
	public synchronized String getLabel() {
		return this.getValue(12);
	}

	/**
	 * @return ServiceState defined in InfoXmlKey as enumeration.
	 */
	public synchronized ServiceState getServiceState() {
		ServiceState typed;
		// Undefined doubles as "not cached", so a value that resolves to Undefined is looked up
		// again on each call.
		if (this.cachedServiceState != ServiceState.Undefined) {
			typed = this.cachedServiceState;
		} else {
			typed = ServiceState.Undefined;
			try {
				final int intValue = this.parseIntField(0);
				// An out-of-range ordinal or a non-numeric value leaves the state Undefined.
				typed = ServiceState.values()[intValue];
			} catch (final IndexOutOfBoundsException exception) {
				this.getValue(0);
			} catch (final NumberFormatException exception) {
				// keep Undefined
			}
			this.cachedServiceState = typed;
		}
		return typed;
	}

	/**
	 * @return Priority as defined in InfoXmlKey
	 */
	public synchronized int getPriority() {
		return this.parseIntField(1);
	}

	/**
	 * @return Level as defined in InfoXmlKey
	 */
	public synchronized int getLevel() {
		return this.parseIntField(2);
	}

	/**
	 * @return Description as defined in InfoXmlKey
	 */
	public synchronized String getDescription() {
		return this.getValue(13);
	}

	/**
	 * @return size in bytes of the newest software, as defined in InfoXmlKey
	 */
	public synchronized int getSoftwareSize() {
		return this.parseIntField(10);
	}

	/**
	 * @return boolean of Forced as defined in InfoXmlKey
	 */
	public synchronized boolean isForced() {
		return this.parseIntField(21) == 1;
	}

	/**
	 * @return version of the newest software, as defined in InfoXmlKey
	 */
	public synchronized String getSoftwareVersion() {
		return this.getValue(9);
	}

	/**
	 * @return address the remote settings file is downloaded from, as defined in InfoXmlKey
	 */
	public synchronized String getRemoteSettingsUrl() {
		return this.getValue(27);
	}

	/**
	 * @return id of the current remote settings file, as defined in InfoXmlKey
	 */
	public synchronized String getRemoteSettingsFileId() {
		return this.getValue(29);
	}

	/**
	 * @return address that acknowledges applied remote settings, as defined in InfoXmlKey
	 */
	public synchronized String getRemoteSettingsResponseUrl() {
		return this.getValue(28);
	}

	/**
	 * @return address that receives the cloud messaging client id, as defined in InfoXmlKey
	 */
	public synchronized String getCloudMessagingUrl() {
		return this.getValue(30);
	}

	/**
	 * @return URL to Terms Of Service
	 */
	public synchronized String getTermsUrl() {
		return this.getValue(31);
	}

	public synchronized boolean isSilent() {
		return this.parseIntField(33) == 1;
	}

	/**
	 * Falls back to the key's default when the stored value is not an integer; the default must
	 * itself parse, or NumberFormatException reaches the caller.
	 */
	private int parseIntField(final int key) {
		final String value = this.getValue(key);
		int result;
		try {
			result = Integer.parseInt(value);
		} catch (final NumberFormatException exception) {
			// fall back to the default value
			final String defaultValue = InfoXmlData.getValue(key);
			result = Integer.parseInt(defaultValue);
		}
		return result;
	}

	/**
	 * @param key
	 *            key value as defined in InfoXmlKey
	 * @return Value obtained from database
	 */

	public synchronized String getValue(final int key) {
		// SparseArray returns null for missing keys, so null means "not cached yet".
		String result = this.cache.get(key);
		if (result == null) {
			// initially set to default value
			result = InfoXmlData.getValue(key);
			final Cursor cursor = this.queryValue("infoxml", "info_xml_keys", Integer.toString(key));
			if (cursor != null) {
				try {
					final int column = cursor.getColumnIndex("info_xml_values");
					final boolean hasColumn = column != -1;
					if (hasColumn) {
						// override with current value from database
						result = cursor.getString(column);
						final InfoXmlScrambler scrambler = this.scrambler;
						// Stored values are decrypted except on TV devices, where the stored value
						// is run through encrypt instead.
						final boolean decryptRequired = !scrambler.tvDevice;
						if (decryptRequired) {
							final String decrypted;
							if (scrambler.cipher != null) {
								decrypted = scrambler.cipher.decrypt(result);
							} else {
								decrypted = null;
							}
							Object[] diagnosticInfo = { result, decrypted };
							// If decryption fails or there is no cipher, the stored text is used
							// as it is.
							if (decrypted != null) {
								// replace result if decryption succeeded
								result = decrypted;
							}
						} else {
							result = scrambler.encrypt(result);
						}
					}
				} finally {
					cursor.close();
				}
			}
			// save result to cache
			this.cache.put(key, result);
		}
		return result;
	}

	/**
	 * Returns null unless every field is present and parses; a non-numeric value at index 4, 5 or
	 * 7 throws NumberFormatException instead.
	 */
	public synchronized MetadataValueReader buildPromotionMessage() {
		MetadataValueReader result = null;
		final String content = this.getPromotionMessage(0);
		if (content != null && content.length() != 0) {
			final SubscriptionTextFormatter formatter = new SubscriptionTextFormatter(this.context);
			final String name = formatter.resolveTemplate(content);
			if (name != null && name.length() != 0) {
				final String urlTemplate = formatter.fillPlaceholders(this.getPromotionMessage(1));
				if (URLUtil.isValidUrl(urlTemplate)) {
					final Uri url = Uri.parse(urlTemplate);
					final String format = "dd.MM.yyyy";
					final Date fromDate = ScanTimeUtils.DateUtils2.parseDate(this.getPromotionMessage(2), format);
					if (fromDate != null) {
						final Date toDate = ScanTimeUtils.DateUtils2.parseDate(this.getPromotionMessage(3), format);
						if (toDate != null) {
							final Time fromTime = ScanTimeUtils.DateUtils2.parseTime(this.getPromotionMessage(6));
							if (fromTime != null) {
								final int frequency = Integer.parseInt(this.getPromotionMessage(4));
								final String typeText = this.getPromotionMessage(5);
								if (typeText != null && typeText.length() != 0) {
									final int type = Integer.parseInt(typeText);
									final String versionText = this.getPromotionMessage(7);
									if (versionText != null && versionText.length() != 0) {
										final int version = Integer.parseInt(versionText);
										result = new MetadataValueReader(name, url, fromDate, toDate, fromTime,
												frequency, type, version);
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Get a message string from promotion messaging store
	 * 
	 * @param index
	 * @return
	 */
	public synchronized String getPromotionMessage(final int index) {
		final MessageListConfig config = this.promotionMessagingKeys;
		// Out-of-range indexes get an empty default and query with an empty key.
		String result = index >= 0 && index < config.messageDefaults.length ? config.messageDefaults[index] : "";
		final Cursor cursor = this.queryValue("promotionmessaging", "promotion_messaging_keys",
				index >= 0 && index < config.messageKeys.length ? config.messageKeys[index] : "");
		if (cursor != null) {
			try {
				final int column = cursor.getColumnIndex("promotion_messaging_values");
				final boolean hasColumn = column != -1;
				if (hasColumn) {
					// override with current value from database
					result = cursor.getString(column);
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Query value from table
	 * 
	 * @param table
	 * @param key
	 * @param keyColumn
	 * @return
	 */
	private synchronized Cursor queryValue(final String table, final String keyColumn, final String key) {
		Cursor result = null;
		if (this.databaseHelper != null) {
			try {
				final SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
				final String[] projection = null;
				final String selection = keyColumn + "=?";
				final String[] selectionArgs = { key };
				final String sortOrder = null;
				final String groupBy = null;
				final String having = null;
				result = database.query(table, projection, selection, selectionArgs, groupBy, having, sortOrder);
				// Callers receive either null or a cursor already on its first row, and must close
				// it.
				if (!result.moveToFirst()) {
					result.close();
					result = null;
				}
			} catch (final SQLiteFullException exception) {
				// continue without stored data
				if (result != null) {
					result.close();
				}
				result = null;
			} catch (final SQLiteDiskIOException exception) {
				// continue without stored data
				if (result != null) {
					result.close();
				}
				result = null;
			} catch (final SQLiteException exception) {
				// continue without stored data
				if (result != null) {
					result.close();
				}
				result = null;
			} catch (final Throwable exception) {
				if (result != null) {
					result.close();
				}
				throw exception;
			}
		}
		return result;
	}

	// //////////////////////////////////////////////////
	//
	// private methods
	//
	// //////////////////////////////////////////////////
	private synchronized void reset() {
		this.cache.clear();
		this.cachedServiceState = ServiceState.Undefined;
		this.cachedDate = null;
	}

	/**
	 * Save data to table
	 * 
	 * @param translation
	 *            information table
	 * @param table
	 *            table name
	 * @param keyColumn
	 *            column name
	 * @param valueColumn
	 *            column value
	 * @return
	 */
	private synchronized boolean saveTable(final Hashtable<String, String> translation, final String table,
			final String keyColumn, final String valueColumn) {
		boolean result = false;
		SQLiteDatabase database = null;
		try {
			if (this.databaseHelper != null) {
				database = this.databaseHelper.getWritableDatabase();
				result = FsmsUpdateInformationDatabaseHelper.replaceTable(database, translation, table, keyColumn, valueColumn);
			}
		} finally {
			if (database != null) {
				// The database is closed after every save.
				database.close();
			}
		}
		return result;
	}

	/**
	 * Parse promotion messaging XML stream
	 * 
	 * @param stream
	 *            promotion messaging XML stream
	 * @return Values list
	 */
	private static Hashtable<String, String> parseXml(final InputStream stream) {
		// Returns null when the stream cannot be read or parsed; saveTable then stores nothing and
		// reports false.
		Hashtable<String, String> result = null;
		XmlConfig config;
		try {
			config = new XmlConfig(stream);
			result = config.values;
		} catch (final IOException exception) {
			// no values
		} catch (final XmlPullParserException exception) {
			// no values
		}
		return result;
	}
}
