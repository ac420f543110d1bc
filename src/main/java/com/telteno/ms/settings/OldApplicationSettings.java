/*
 * Reads a single-row SQLite settings table and moves its values into the newer ApplicationSettings
 * store. SettingsDbHelper is registered at schema version 99999999, so SQLiteOpenHelper calls
 * onCreate for a new file and onUpgrade for any older one. onUpgrade first renames the old table,
 * keeps its first row in memory and drops it. It then recreates the table with a default row,
 * reshapes the saved values by version threshold and writes them back with updateRow. While it
 * runs, the shared database field points at the open handle, so the private getters, all going
 * through queryCursor, read the fresh row and copy each setting into a batch edit of the new
 * store. Key names each setting twice, by its current column code and by the older lookup name,
 * and Key.encryptedColumns marks the columns kept encrypted by stringCipher.
 */
package com.telteno.ms.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.core.CipherService;
import app.core.DeviceCipher;
import app.core.DbHelperBase;
import app.core.ScanTimeUtils;
import app.core.SecureStore;
import app.core.SqlUtils;
import app.core.TimeTracker;

/**
 * Used through one instance from getInstance; its readers are synchronized on that instance, so
 * reads from different threads run one at a time. initHelper builds the helper that queryCursor
 * falls back to when no upgrade is in progress.
 */
class OldApplicationSettings extends DbHelperBase
{
    /**
     * Time 0 in milliseconds; every default date below shares this one instance, so a default
     * stored in a date column reads back with getTime() equal to 0.
     */
    private static final Date    epochDate                 = new Date(0);
    private static final Date    defaultLastUpdateDate     = epochDate;
    private static final Date    defaultAvDbUpdateDate     = epochDate;
    private static final Date    defaultNtpUpdateDate      = epochDate;
    private static final Date    defaultScheduledUpdateTime = epochDate;
    private static final Date    defaultScheduledPromotionTime = epochDate;
    private static final Date    defaultLastFullScanDate   = epochDate;

    // Filled in by initDefaults() when the DB helper is created
    private static NetworkToUseType networkToUse = null;
    /**
     * These three start false and turn true in initDefaults; createSettingsTable writes them into
     * the default row and the boolean getters use them as fallbacks.
     */
    private static boolean enableBrowsingProtectionDefault = false;
    private static boolean virusScanUponInstallationDefault = false;
    private static boolean virusScanUponStorageMountedDefault = false;
    /**
     * initDefaults leaves this at NATIVE, whose ordinal 1 is the default for the BROWSER_PLUGIN
     * column and the fallback in getBrowserPluginMode.
     */
    private static BrowserPluginMode browserPluginMode = BrowserPluginMode.NATIVE;
    /**
     * Non-null only while onUpgrade runs, and cleared in its finally block. queryCursor prefers it
     * to dbHelper, so getters read the handle being upgraded instead of asking the helper to open
     * the database again from inside its own upgrade, which SQLiteOpenHelper does not allow.
     */
    private SQLiteDatabase database;

    /**
     * Encrypts values bound for Key.encryptedColumns during migration and decrypts them in
     * getStringValue; it is obtained with the application context when the instance is
     * constructed.
     */
    private final CipherService stringCipher = DeviceCipher.getInstance(MobileSecurityApplication.getAppContext());

    private static OldApplicationSettings instance = null;
    /**
     * Lazy creation under the class lock lets concurrent first calls share one instance. The
     * constructor does no work, so nothing touches the database until initHelper has built the
     * helper and a getter opens it.
     */
    public static synchronized OldApplicationSettings getInstance()
    {
        if (instance == null)
        {
            instance = new OldApplicationSettings();
        }
        return instance;
    }


    private OldApplicationSettings()
    {
    }


    /**
     * Sets the defaults used when a settings row is created or a column cannot be read. Example:
     * NetworkToUseType.values()[0] is ALL_OPERATORS, ordinal 0, which createSettingsTable then
     * writes into the network column.
     */
    private static void initDefaults()
    {
        networkToUse = NetworkToUseType.values()[0];
        enableBrowsingProtectionDefault = true;
        virusScanUponInstallationDefault = true;
        virusScanUponStorageMountedDefault = true;
    }


    /**
     * Closes the helper and clears it, so a getter that falls back to dbHelper needs initHelper to
     * run again first; releaseSession runs whether or not a helper was open.
     */
    public final void close()
    {
        if (dbHelper != null)
        {
            dbHelper.close();
            dbHelper = null;
        }

        releaseSession();
    }


    class UpdateServiceType
    {
    }

    class SmsRegistrationAction
    {
    }

    class ScanFrequency
    {
    }

    /**
     * Only PASSWORD_TYPE_DEFAULT is used here, as ordinal 0 both in the default row and in the
     * value handed to the new store.
     */
    enum SharedPasswordType
    {
        PASSWORD_TYPE_DEFAULT, PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT
    }

    /**
     * Each setting has two names: lookupName, the key used by rows older than version 9000000, and
     * columnCode, the column name in the current table. From DOLPHIN_ADDON_ENABLED on the two
     * names are equal. No key uses codes c3, c14, c15, c28 or c34, and c0 is not a column of the
     * table built by createSettingsTable.
     */
    enum Key
    {
        RESET_VALUES("reset", "c0"),
        SETTINGS_ROW_ID("settings_row_id", "c1"),
        ENABLE_BROWSING_PROTECTION("enable_browsing_protection", "c2"),
        LICENSE_ACCEPTANCE("license_acceptance", "c4"),
        NETWORK_TO_USE("network_to_use", "c5"),
        LAST_UPDATE_DATE("last_update_date", "c6"),
        LAST_UPDATE_NTP_DATE("last_update_ntp_date", "c7"),
        LAST_ANTIVIRUS_DATABASE_UPDATE_DATE("last_db_update", "c8"),
        SCHEDULED_UPDATE_TIME("scheduled_update_time", "c9"),
        SCHEDULED_PROMOTION_TIME("scheduled_promotion_time", "c10"),
        LONG_SUBSCRIPTION_NUMBER("long_subscription_number", "c11"),
        PENDING_UPDATE("pending_update", "c12"),
        SOFTWARE_UPDATE_PACKAGE_PATH("software_update_package_path", "c13"),
        LAST_FULL_SCAN_DATE("last_full_scan_date", "c16"),
        VIRUS_SCAN_UPON_INSTALLATION("virus_scan_upon_installation", "c17"),
        VIRUS_SCAN_UPON_STORAGE_MOUNTED("virus_scan_upon_storage_mounted", "c18"),
        SDCARD_CONTAINS_INFECTIONS("sdcard_contains_infections", "c19"),
        SCHEDULED_SCAN("scheduled_scan", "c20"),
        SCAN_FREQUENCY("scan_frequency", "c21"),
        SCAN_DAY("scan_day", "c22"),
        SCAN_TIME("scan_time", "c23"),
        PENDING_SMS_REGISTRATION_ACTION("pending_sms_registration_action", "c24"),
        PENDING_SMS_REGISTRATION_ACTION_DISMISSAL_COUNT("pending_sms_registration_action_dismissal_count", "c25"),
        PROMOTION_MESSAGE_URL_LAUNCHED("promotion_message_url_launched", "c26"),
        SHARED_MASTER_PASSWORD("shared_master_password", "c27"),
        INFECTION_STATUS("infection_status", "c29"),
        SMS_CONFIRMED_SUBSCRIPTION_PENDING_REQUEST("sms_confirmed_subscription_pending_request", "c30"),
        DEVICE_ADMIN_SHOWN_AFTER_ACTIVATION("device_admin_shown_after_activation", "c31"),
        ANTI_THEFT_SETUP_SHOWN_AFTER_ACTIVATION("anti_theft_setup_shown_after_activation", "c32"),
        REMOTE_SETTING_FILE_VERSION("remote_setting_file_version", "c33"),
        SHARED_MASTER_PASSWORD_TYPE("share_master_password_type", "c35"),
        SHARED_MASTER_PASSWORD_SALT("share_master_password_salt", "c36"),
        GCM_CLIENT_ID("gcm_client_id", "c37"),
        GCM_REGISTRATION_APP_VERSION("gcm_registration_app_version", "c38"),
        APP_VERSION("app_version", "c39"),
        BROWSER_PLUGIN("browser_plugin", "c40"),
        SCAN_STARTED("scan_started", "c41"),
        @Deprecated
        DOLPHIN_ADDON_ENABLED("c42", "c42"),
        EMAIL_ADDRESS("c43", "c43"),
        TRACKING_ALLOWED("c44", "c44"),
        RATE_AND_REVIEW_REQUEST_STATUS("c45", "c45"),
        IS_BOOT_SCAN_ENABLED("c46", "c46"),
        SAFE_ACTIVATION_CODE("c47", "c47"),
        SAFE_USER_UUID("c48", "c48"),
        EXPIRED_DIALOG_LAST_SHOWN_DATE("c49", "c49"),
        LAST_KNOWN_OS_API_VERSION("c50", "c50"),
        APP_NOTIFICATIONS("c51", "c51"),
        UI_LAUNCHED_ON_EXPIRATION_COUNT("c52", "c52"),
        @Deprecated
        SHOW_WIFI_WARN_NOTIFICATION("c53", "c53"),
        AV_DATA_USAGE("c54", "c54"),
        SAFE_LICENSE_UUID("c55", "c55"),
        BLOCK_NEW_APPS("c56", "c56"),
        PUSH_CLIENT_ID("c57", "c57"),
        WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT("c58", "c58"),
        CCR_CLIENT_UUID("c59", "c59"),
        CCR_CLIENT_PASSWORD("c60", "c60"),
        SCHEDULED_SCAN_PENDING("c61", "c61"),
        IS_SAFE_USER_PROFILE_TYPE_CHILD("c62", "c62"),
        SAFE_DEVICE_NAME("c63", "c63"),
        SAFE_CHILD_PROFILE_NAME("c64", "c64"),
        CUSTOM_TERM_ACCEPTANCE("c65", "c65");

        /**
         * Columns whose text is stored through stringCipher: the mapping loop for rows older than
         * 9000000 encrypts values bound for them, and getStringValue decrypts them on read. The
         * list is a static field declared after the constants, so the Key values it reads already
         * exist when it is filled.
         */
        private static List<String> encryptedColumns = new ArrayList<String>()
        {{
                add(Key.GCM_CLIENT_ID.columnCode);
                add(Key.EMAIL_ADDRESS.columnCode);
                add(Key.SAFE_ACTIVATION_CODE.columnCode);
                add(Key.SAFE_USER_UUID.columnCode);
                add(Key.SAFE_LICENSE_UUID.columnCode);
                add(Key.PUSH_CLIENT_ID.columnCode);
                add(Key.CCR_CLIENT_UUID.columnCode);
                add(Key.CCR_CLIENT_PASSWORD.columnCode);
                add(Key.SAFE_DEVICE_NAME.columnCode);
                add(Key.SAFE_CHILD_PROFILE_NAME.columnCode);
            }};

        private Key(String lookupName, String columnCode)
        {
            this.lookupName = lookupName;
            this.columnCode = columnCode;
        }

        private final String lookupName;
        final String columnCode;
    }

    /**
     * Stored as an ordinal in NETWORK_TO_USE, so the order of the constants fixes what the stored
     * numbers mean: 0 is ALL_OPERATORS and 1 is OWN_OPERATOR_ONLY.
     */
    enum NetworkToUseType
    {
        ALL_OPERATORS, OWN_OPERATOR_ONLY
    }

    /**
     * Stored as an ordinal in BROWSER_PLUGIN, and getBrowserPluginMode indexes values() with the
     * stored number, so reordering the constants changes the meaning of existing rows.
     */
    enum BrowserPluginMode
    {
        DISABLED, NATIVE, NOT_SUPPORTED
    }

    /**
     * Builds the helper for the file FsmsSettings.db. SQLiteOpenHelper does not open the file
     * here; onCreate or onUpgrade runs on the first getReadableDatabase call, such as the one in
     * queryCursor.
     */
    @Override
    public final void initHelper()
    {
        dbHelper = new SettingsDbHelper(MobileSecurityApplication.getAppContext(), "FsmsSettings.db");
    }


    /**
     * Handles creation and the whole migration. The settings table holds the row with id 1 that
     * createSettingsTable inserts, and onUpgrade writes back into that same row.
     */
    class SettingsDbHelper extends SQLiteOpenHelper
    {
        /**
         * Set to true only when onUpgrade reaches its last step without an exception.
         */
        private volatile boolean upgradeCompleted = false;

        SettingsDbHelper(Context context, String dbFileName)
        {
            // Version 99999999 is the schema version. Any file at a lower version goes through
            // onUpgrade, and the thresholds compared against oldVersion there choose which steps
            // apply.
            super(context, dbFileName, null, 99999999);
            // Must run before onCreate or onUpgrade, because createSettingsTable reads
            // networkToUse and the boolean defaults that this call sets.
            initDefaults();
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Builds the table and its default row first; session, when set, then runs its own
            // onCreate on the same database.
            createSettingsTable(db);

            if (session != null) session.onCreate(db);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Lets queryCursor read from the handle under upgrade for the copy into the new store;
            // the finally block clears it even when a step throws.
            database = db;

            try
            {
                // After this call the old values live only in this ContentValues, because the old
                // table is gone. An exception that leaves onUpgrade makes SQLiteOpenHelper roll
                // back its upgrade transaction, which restores the old table.
                ContentValues oldSettings = renameAndCopyTable(db, "settings", "backup_settings");

                // Recreates the table with a fresh default row (id 1). updateRow later overwrites
                // it column by column, and any column missing from the saved values keeps its
                // default.
                createSettingsTable(db);

                String keyName;
                String columnCode;
                if (oldVersion < 8000001)
                {
                    // The Last_Update_Date is copied into the Last_Antivirus_Database_Update_Date column
                    keyName = Key.LAST_UPDATE_DATE.lookupName;
                    // getAsLong yields null when the key is missing or not a number, and that null
                    // is then stored under the antivirus date key.
                    Long keyValue = oldSettings.getAsLong(keyName);

                    keyName = Key.LAST_ANTIVIRUS_DATABASE_UPDATE_DATE.lookupName;
                    oldSettings.put(keyName, keyValue);
                }

                if (oldVersion < 9000000)
                {
                    // License acceptance is reset
                    keyName = Key.LICENSE_ACCEPTANCE.lookupName;
                    // Stored under the lookup name, because the saved row stays keyed by lookup
                    // names until the mapping loop below.
                    oldSettings.put(keyName, Integer.valueOf(0));
                }

                // For rows from 9000000 on, the else branch replaces this empty object with
                // oldSettings itself.
                ContentValues newSettings = new ContentValues();

                if (oldVersion < 9000000)
                {
                    // Old rows are keyed by lookup names: map them to column codes and encrypt sensitive values
                    oldSettings.put(Key.BROWSER_PLUGIN.lookupName, Integer.valueOf(browserPluginMode.ordinal()));
                    oldSettings.put(Key.SCAN_STARTED.lookupName, Boolean.valueOf(false));
                    oldSettings.put(Key.DOLPHIN_ADDON_ENABLED.lookupName, Integer.valueOf(0));

                    // Each entry is matched by a linear scan of Key.values(). An entry whose name
                    // matches no lookupName is dropped. Example: the old key "scan_day" becomes
                    // column c22.
                    for (Map.Entry<String, Object> entry : oldSettings.valueSet())
                    {
                        final String currentKeyname = entry.getKey().toString();
                        final Object keyValue = entry.getValue();
                        columnCode = null;
                        for (Key currentKey : Key.values())
                        {
                            if (currentKey.lookupName.equals(currentKeyname))
                            {
                                columnCode = currentKey.columnCode;
                                break;
                            }
                        }

                        if (columnCode != null) // known lookup name
                        {
                            String finalValue = null;
                            // Every value goes in as text through toString, and null stays null;
                            // for example the Boolean false added above becomes "false".
                            if (keyValue != null) finalValue = keyValue.toString();

                            // Only codes listed in encryptedColumns are encrypted here, matching
                            // the decryption that getStringValue applies to the same columns.
                            if (Key.encryptedColumns.contains(columnCode))
                            {
                                finalValue = stringCipher.encryptText(finalValue);
                            }

                            newSettings.put(columnCode, finalValue);
                        }
                    }
                }
                else
                {
                    // From 9000000 on, the saved row is already keyed by column codes and is used
                    // as it is. oldSettings and newSettings are then one object, so any later put
                    // shows in both.
                    newSettings = oldSettings;
                }

                // For rows older than 15400000 the scan time may be replaced by a random one with
                // hour 9, 10 or 11 (nextInt(3) + 9) and minute 0 to 59 (nextInt(60)).
                if (oldVersion < 15400000)
                {
                    if (newSettings.containsKey(Key.SCHEDULED_SCAN.columnCode))
                    {
                        // getAsInteger parses the stored text. With scheduled scan on, the time
                        // changes only while day, frequency and time still equal 6, 2 and "12:00";
                        // day 6 and frequency 2 are the values createSettingsTable writes.
                        if (newSettings.getAsInteger(Key.SCHEDULED_SCAN.columnCode) == 1)
                        {
                            if (
                                        (newSettings.getAsInteger(Key.SCAN_DAY.columnCode) == 6)
                                    &&
                                        (newSettings.getAsInteger(Key.SCAN_FREQUENCY.columnCode) == 2)
                                    &&
                                        (newSettings.getAsString(Key.SCAN_TIME.columnCode).equals("12:00"))
                                )
                            {
                                // Example: nextInt(60) returning 7 and nextInt(3) returning 1
                                // gives minutes 7 and hours 10, which formatTime turns into the
                                // stored SCAN_TIME text.
                                final Random rand = new Random();
                                final int minutes = rand.nextInt(60);
                                final int hours = rand.nextInt(3) + 9;

                                final String value = ScanTimeUtils.DateUtils2.formatTime(hours, minutes);
                                newSettings.put(Key.SCAN_TIME.columnCode, value);
                            }
                        }
                        else
                        {
                            // With scheduled scan off, the time is replaced in every case by a
                            // random one from the same range.
                            final Random rand = new Random();
                            final int minutes = rand.nextInt(60);
                            final int hours = rand.nextInt(3) + 9;

                            final String value = ScanTimeUtils.DateUtils2.formatTime(hours, minutes);
                            newSettings.put(Key.SCAN_TIME.columnCode, value);
                        }
                    }
                }

                // Rows older than 16400100 kept two on/off flags; these are folded into one
                // bitmask in APP_NOTIFICATIONS, and only when the saved row carries both c51 and
                // c53.
                if (oldVersion < 16400100)
                {
                    if (
                            oldSettings.containsKey(Key.APP_NOTIFICATIONS.columnCode)
                            &&
                            oldSettings.containsKey(Key.SHOW_WIFI_WARN_NOTIFICATION.columnCode)
                    )
                    {
                        //old boolean values were used
                        //notificationsValue       c51       0 - disabled; 1 - enabled
                        //showWifiWarnNotification c53       0 - disabled; 1 - enabled

                        final int oldAppNotificationsValue = oldSettings.getAsInteger(Key.APP_NOTIFICATIONS.columnCode).intValue();
                        final int oldWifiWarningNotificationsValue = oldSettings.getAsInteger(Key.SHOW_WIFI_WARN_NOTIFICATION.columnCode).intValue();

                        // Any value above 0 counts as enabled, so a stored 2 acts like 1.
                        final boolean appNotificationsEnabled = oldAppNotificationsValue > 0;
                        final boolean wifiWarningNotificationsEnabled = oldWifiWarningNotificationsValue > 0;

                        final EnumSet<FsmsNotification> set = EnumSet.noneOf(FsmsNotification.class);

                        // Example: c51 = 1 and c53 = 0 gives these three notifications plus
                        // SHOW_APP_NOTIFICATIONS and SHOW_IN_APP_PUSH_NOTIFICATION, and leaves out
                        // SHOW_WIFI_WARN_NOTIFICATION.
                        if (appNotificationsEnabled)
                        {
                            set.add(FsmsNotification.SHOW_BROWSER_ENFORCEMENT_NOTIFICATION);
                            set.add(FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION);
                            set.add(FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION);
                        }

                        if (wifiWarningNotificationsEnabled)
                        {
                            set.add(FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION);
                        }

                        //always
                        set.add(FsmsNotification.SHOW_APP_NOTIFICATIONS);

                        set.add(FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION);

                        // toBitmask turns the set into the int stored in APP_NOTIFICATIONS;
                        // fromBitmask in the next branch reads such an int back into a set.
                        int bitMAsk = FsmsNotification.toBitmask(set);

                        newSettings.put(Key.APP_NOTIFICATIONS.columnCode, bitMAsk);

                    }
                }
                else if (oldVersion < 16400200)
                {
                    //old version of app (after: 16400100)
                    //new bit mask values were used
                    final EnumSet<FsmsNotification> set = FsmsNotification.fromBitmask(oldSettings.getAsInteger(Key.APP_NOTIFICATIONS.columnCode).intValue());
                    // Rows from 16400100 up to 16400200 already hold a bitmask, read from
                    // oldSettings, which for these versions is the same object as newSettings.
                    // intValue() needs c51 to be present and numeric. When SHOW_APP_NOTIFICATIONS
                    // is set, the three notifications below are added.
                    if (set.contains(FsmsNotification.SHOW_APP_NOTIFICATIONS))
                    {
                        set.add(FsmsNotification.SHOW_BROWSER_ENFORCEMENT_NOTIFICATION);
                        set.add(FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION);
                        set.add(FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION);

                    }

                    // Either of these bits also sets SHOW_APP_NOTIFICATIONS. Because the check
                    // above ran first, a mask holding only SHOW_WIFI_WARN_NOTIFICATION ends with
                    // that bit and SHOW_APP_NOTIFICATIONS, but without the three added above.
                    if
                    (
                        set.contains(FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION)
                        ||
                        set.contains(FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION)
                    )
                    {
                        set.add(FsmsNotification.SHOW_APP_NOTIFICATIONS);
                        
                    }
                    int bitMAsk = FsmsNotification.toBitmask(set);

                    newSettings.put(Key.APP_NOTIFICATIONS.columnCode, bitMAsk);
                }

                // For rows older than 16500000, each of these seven columns that holds a non-null
                // value in the saved copy is encrypted into newSettings; null or missing values
                // are left as they are.
                if (oldVersion < 16500000)
                {
                    Key[] keysToBeEncrypted = new Key[] {
                                Key.GCM_CLIENT_ID,
                                Key.SAFE_ACTIVATION_CODE,
                                Key.SAFE_USER_UUID,
                                Key.SAFE_LICENSE_UUID,
                                Key.PUSH_CLIENT_ID,
                                Key.CCR_CLIENT_UUID,
                                Key.CCR_CLIENT_PASSWORD
                    };
                            
                    for (Key currentKey : keysToBeEncrypted)
                    {
                        final String colCode = currentKey.columnCode;
                        if (oldSettings.containsKey(currentKey.columnCode))
                        {
                            String srcValue = oldSettings.getAsString(currentKey.columnCode);
                            if (srcValue != null)
                            {
                                String newVal = stringCipher.encryptText(srcValue);
                                newSettings.put(currentKey.columnCode, newVal);
                            }
                        }
                    }
                }

                // Writes the reshaped values into the row whose id column (c1) is 1, the row
                // createSettingsTable has just inserted. updateRow drops any name that is not a
                // column of the table.
                final String columnName = Key.SETTINGS_ROW_ID.columnCode;
                final String argValue = columnName + "=1";
                updateRow(db, "settings", argValue, newSettings);

                // onUpgrade runs only for versions below the helper's 99999999, so this block runs
                // on every upgrade and copies the row just written into the newer store.
                if (oldVersion < 99999999)
                {
                    // These are locals. Inside this block, browserPluginMode refers to the local
                    // int, not the static field of the same name.
                    final int appVersion;
                    final int browserPluginMode;
                    final boolean scanStarted;
                    final String emailAddress;
                    final boolean trackingAllowed;
                    final int ratingState;
                    final boolean bootScanEnabled;
                    final String safeActivationCode;
                    final String safeUserUuid;
                    final Date expiredDialogLastShownDate;
                    final int lastOsApiVersion;
                    final int appNotificationPersistentState;
                    final int uiLaunchedOnExpirationCount;
                    final int avDataUsage;
                    final String safeLicenseUuid;
                    final boolean deprecatedBlockNewApps;
                    final String pushClientId;
                    final int wifiWarningNotificationsPerDayCount;
                    final String ccrClientUuid;
                    final String ccrClientPassword;
                    final boolean pendingScheduledScan;
                    final boolean isSafeUserProfileTypeChild;
                    final String safeDeviceName;
                    final String safeChildProfileName;
                    final boolean customTermAcceptance;

                    // The new store is filled in one batch that ends with flushPending. Any
                    // Throwable cancels the batch and is rethrown, so the upgrade fails as a whole
                    // and the finally block still clears database.
                    final SecureStore settingsStore = ApplicationSettings.loadCache();

                    settingsStore.beginBatchEdit();
                    try
                    {
                        // The getters read through queryCursor, which uses the handle set above,
                        // so they see the row written by updateRow. They fall back to defaults
                        // when a column cannot be read or, for booleans, holds a value other than
                        // 0 or 1.
                        final boolean enableBrowsingProtection = isBrowsingProtectionEnabled();
                        // Booleans and ints are stored as their gson.toJson text, dates as text
                        // from the store's dateFormat with null kept as null, and strings as they
                        // are.
                        settingsStore.putRaw(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION, settingsStore.gson.toJson(enableBrowsingProtection, boolean.class));

                        final boolean isInitialEulaAccepted = isLicenseAccepted();
                        settingsStore.putRaw(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, settingsStore.gson.toJson(isInitialEulaAccepted, boolean.class));

                        final int networkToUse = getNetworkToUse().ordinal();
                        settingsStore.putRaw(ApplicationSettings.Key.NETWORK_TO_USE, settingsStore.gson.toJson(networkToUse, int.class));

                        // true selects the general last update date and false the antivirus
                        // database date; both fall back to time 0.
                        final Date lastUpdateDate = getLastUpdate(true);
                        settingsStore.putRaw(ApplicationSettings.Key.LAST_UPDATE_DATE, lastUpdateDate != null ? settingsStore.dateFormat.get().format(lastUpdateDate) : null);

                        final Date lastAvebItemsUpdateTime = getLastUpdate(false);
                        settingsStore.putRaw(ApplicationSettings.Key.LAST_ANTIVIRUS_DATABASE_UPDATE_DATE, lastAvebItemsUpdateTime != null ? settingsStore.dateFormat.get().format(lastAvebItemsUpdateTime) : null);

                        final Date scheduledUpdateTime = getScheduledUpdateTime();
                        settingsStore.putRaw(ApplicationSettings.Key.SCHEDULED_UPDATE_TIME, scheduledUpdateTime != null ? settingsStore.dateFormat.get().format(scheduledUpdateTime) : null);

                        final Date scheduledPromotionTime = getScheduledPromotionTime();
                        settingsStore.putRaw(ApplicationSettings.Key.SCHEDULED_PROMOTION_TIME, scheduledPromotionTime != null ? settingsStore.dateFormat.get().format(scheduledPromotionTime) : null);

                        final String longSubscriptionNumber = getLongSubscriptionNumber();
                        settingsStore.putRaw(ApplicationSettings.Key.LONG_SUBSCRIPTION_NUMBER, longSubscriptionNumber);

                        final int pendingUpdate = getPendingUpdate();
                        settingsStore.putRaw(ApplicationSettings.Key.PENDING_UPDATE, settingsStore.gson.toJson(pendingUpdate, int.class));

                        final String softwareUpdatePackagePath = getSoftwareUpdatePackagePath();
                        settingsStore.putRaw(ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH, softwareUpdatePackagePath);

                        final Date lastFullScanDate = getLastFullScanDate();
                        settingsStore.putRaw(ApplicationSettings.Key.LAST_FULL_SCAN_DATE, lastFullScanDate != null ? settingsStore.dateFormat.get().format(lastFullScanDate) : null);

                        final boolean virusScanUponInstallation = isVirusScanUponInstallation();
                        settingsStore.putRaw(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION, settingsStore.gson.toJson(virusScanUponInstallation, boolean.class));

                        // Read without a default, so intValue() needs the column to be readable;
                        // any value other than 0 counts as true.
                        final boolean virusScanUponStorageMounted = getIntegerValue(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED).intValue() != 0;
                        settingsStore.putRaw(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, settingsStore.gson.toJson(virusScanUponStorageMounted, boolean.class));

                        final boolean sdcardContainsInfections = isSdcardContainsInfections();
                        settingsStore.putRaw(ApplicationSettings.Key.SDCARD_CONTAINS_INFECTIONS, settingsStore.gson.toJson(sdcardContainsInfections, boolean.class));

                        final boolean scheduledScan = isScheduledScan();
                        settingsStore.putRaw(ApplicationSettings.Key.SCHEDULED_SCAN, settingsStore.gson.toJson(scheduledScan, boolean.class));

                        final int scanFrequency = getScanFrequency();
                        settingsStore.putRaw(ApplicationSettings.Key.SCAN_FREQUENCY, settingsStore.gson.toJson(scanFrequency, int.class));

                        final int scanDay = getScanDay();
                        settingsStore.putRaw(ApplicationSettings.Key.SCAN_DAY, settingsStore.gson.toJson(scanDay, int.class));

                        final String scanTime = getScanTime();
                        settingsStore.putRaw(ApplicationSettings.Key.SCAN_TIME, scanTime);

                        final boolean promotionMessageUrlLaunched = isPromotionMessageUrlLaunched();
                        settingsStore.putRaw(ApplicationSettings.Key.PROMOTION_MESSAGE_URL_LAUNCHED, settingsStore.gson.toJson(promotionMessageUrlLaunched, boolean.class));

                        final String newSharedMasterPassword = getSharedMasterPassword();
                        settingsStore.putRaw(ApplicationSettings.Key.SHARED_MASTER_PASSWORD, newSharedMasterPassword);

                        final boolean infectionStatus = hasInfection();
                        settingsStore.putRaw(ApplicationSettings.Key.INFECTION_STATUS, settingsStore.gson.toJson(infectionStatus, boolean.class));

                        final String remoteSettingFileVersion = getRemoteSettingFileVersion();
                        settingsStore.putRaw(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION, remoteSettingFileVersion);

                        // The type is not read from the row: ordinal 0 of PASSWORD_TYPE_DEFAULT is
                        // written for every migrated install.
                        final int passwordType = SharedPasswordType.PASSWORD_TYPE_DEFAULT.ordinal();
                        settingsStore.putRaw(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_TYPE, settingsStore.gson.toJson(passwordType, int.class));

                        final String sharedMasterSalt = getSharedMasterPasswordSalt();
                        settingsStore.putRaw(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_SALT, sharedMasterSalt);

                        // getStringValue decrypts columns in encryptedColumns, so values such as
                        // this client id reach putRaw as decrypted text.
                        final String gcmClientId = getGcmClientId();
                        // Values read from the GCM columns are stored under the store's
                        // FCM_CLIENT_ID and FCM_REGISTRATION_APP_VERSION keys.
                        settingsStore.putRaw(ApplicationSettings.Key.FCM_CLIENT_ID, gcmClientId);

                        final String gcmRegistrationAppVersion = getGcmRegistrationAppVersion();
                        settingsStore.putRaw(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION, gcmRegistrationAppVersion);

                        // getIntegerValue returns an Integer, and assigning it to an int unboxes
                        // it, so APP_VERSION must be readable at this point.
                        appVersion = getIntegerValue(Key.APP_VERSION);
                        settingsStore.putRaw(ApplicationSettings.Key.APP_VERSION, settingsStore.gson.toJson(appVersion, int.class));

                        browserPluginMode = getBrowserPluginMode().ordinal();
                        settingsStore.putRaw(ApplicationSettings.Key.BROWSER_PLUGIN, settingsStore.gson.toJson(browserPluginMode, int.class));

                        scanStarted = isScanStarted();
                        settingsStore.putRaw(ApplicationSettings.Key.SCAN_STARTED, settingsStore.gson.toJson(scanStarted, boolean.class));

                        emailAddress = getStringValue(Key.EMAIL_ADDRESS);
                        settingsStore.putRaw(ApplicationSettings.Key.EMAIL_ADDRESS, emailAddress);

                        trackingAllowed = getBooleanValue(Key.TRACKING_ALLOWED);
                        settingsStore.putRaw(ApplicationSettings.Key.TRACKING_ALLOWED, settingsStore.gson.toJson(trackingAllowed, boolean.class));

                        ratingState = getIntegerValue(Key.RATE_AND_REVIEW_REQUEST_STATUS);
                        settingsStore.putRaw(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS, settingsStore.gson.toJson(ratingState, int.class));

                        bootScanEnabled = getBooleanValue(Key.IS_BOOT_SCAN_ENABLED);
                        settingsStore.putRaw(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED, settingsStore.gson.toJson(bootScanEnabled, boolean.class));

                        safeActivationCode = getStringValue(Key.SAFE_ACTIVATION_CODE);
                        settingsStore.putRaw(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, safeActivationCode);

                        safeUserUuid = getStringValue(Key.SAFE_USER_UUID);
                        settingsStore.putRaw(ApplicationSettings.Key.SAFE_USER_UUID, safeUserUuid);

                        expiredDialogLastShownDate = getDateValue(Key.EXPIRED_DIALOG_LAST_SHOWN_DATE);
                        settingsStore.putRaw(ApplicationSettings.Key.EXPIRED_DIALOG_LAST_SHOWN_DATE, expiredDialogLastShownDate != null ? settingsStore.dateFormat.get().format(expiredDialogLastShownDate) : null);

                        lastOsApiVersion = getIntegerValue(Key.LAST_KNOWN_OS_API_VERSION);
                        settingsStore.putRaw(ApplicationSettings.Key.LAST_KNOWN_OS_API_VERSION, settingsStore.gson.toJson(lastOsApiVersion, int.class));

                        appNotificationPersistentState = getIntegerValue(Key.APP_NOTIFICATIONS);
                        settingsStore.putRaw(ApplicationSettings.Key.APP_NOTIFICATIONS, settingsStore.gson.toJson(appNotificationPersistentState, int.class));

                        uiLaunchedOnExpirationCount = getIntegerValue(Key.UI_LAUNCHED_ON_EXPIRATION_COUNT);
                        settingsStore.putRaw(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT, settingsStore.gson.toJson(uiLaunchedOnExpirationCount, int.class));

                        avDataUsage = getIntegerValue(Key.AV_DATA_USAGE);
                        settingsStore.putRaw(ApplicationSettings.Key.AV_DATA_USAGE, settingsStore.gson.toJson(avDataUsage, int.class));

                        safeLicenseUuid = getStringValue(Key.SAFE_LICENSE_UUID);
                        settingsStore.putRaw(ApplicationSettings.Key.SAFE_LICENSE_UUID, safeLicenseUuid);

                        deprecatedBlockNewApps = getBooleanValue(Key.BLOCK_NEW_APPS);
                        // BLOCK_NEW_APPS is stored under the store's DEPRECATED_BLOCK_NEW_APPS
                        // key.
                        settingsStore.putRaw(ApplicationSettings.Key.DEPRECATED_BLOCK_NEW_APPS, settingsStore.gson.toJson(deprecatedBlockNewApps, boolean.class));

                        pushClientId = getStringValue(Key.PUSH_CLIENT_ID);
                        settingsStore.putRaw(ApplicationSettings.Key.PUSH_CLIENT_ID, pushClientId);

                        wifiWarningNotificationsPerDayCount = getIntegerValue(Key.WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT);
                        settingsStore.putRaw(ApplicationSettings.Key.WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT, settingsStore.gson.toJson(wifiWarningNotificationsPerDayCount, int.class));

                        ccrClientUuid = getStringValue(Key.CCR_CLIENT_UUID);
                        settingsStore.putRaw(ApplicationSettings.Key.CCR_CLIENT_UUID, ccrClientUuid);

                        ccrClientPassword = getStringValue(Key.CCR_CLIENT_PASSWORD);
                        settingsStore.putRaw(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, ccrClientPassword);

                        pendingScheduledScan = getBooleanValue(Key.SCHEDULED_SCAN_PENDING);
                        settingsStore.putRaw(ApplicationSettings.Key.SCHEDULED_SCAN_PENDING, settingsStore.gson.toJson(pendingScheduledScan, boolean.class));

                        isSafeUserProfileTypeChild = getBooleanValue(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);
                        settingsStore.putRaw(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, settingsStore.gson.toJson(isSafeUserProfileTypeChild, boolean.class));

                        safeDeviceName = getStringValue(Key.SAFE_DEVICE_NAME);
                        settingsStore.putRaw(ApplicationSettings.Key.SAFE_DEVICE_NAME, safeDeviceName);

                        safeChildProfileName = getStringValue(Key.SAFE_CHILD_PROFILE_NAME);
                        // The child profile name goes to the store's SAFE_PROFILE_NAME key.
                        settingsStore.putRaw(ApplicationSettings.Key.SAFE_PROFILE_NAME, safeChildProfileName);

                        customTermAcceptance = getBooleanValue(Key.CUSTOM_TERM_ACCEPTANCE);
                        settingsStore.putRaw(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE, settingsStore.gson.toJson(customTermAcceptance, boolean.class));

                        final Context context = MobileSecurityApplication.getAppContext();
                        // Some settings were kept in preference files rather than in the table;
                        // the preferences opened with this key hold the Wi-Fi network count and
                        // the referrer.
                        final String oldPrefKey = "22102015_001";

                        final ObfuscatedSharedPref prefs = new ObfuscatedSharedPref(context, oldPrefKey);

                        // The count is kept as text, with "0" when absent. Integer.valueOf throws
                        // on non-numeric text, and the catch below then cancels the batch and
                        // rethrows.
                        final String configuredWifiNetworksCountValue = prefs.getString("configured_wifi_networks_count", "0");
                        final int configuredWifiNetworksCount = Integer.valueOf(configuredWifiNetworksCountValue).intValue();
                        settingsStore.putRaw(ApplicationSettings.Key.CONFIGURED_WIFI_NETWORKS_COUNT, settingsStore.gson.toJson(configuredWifiNetworksCount, int.class));

                        // The referrer goes to a separate store for tracking keys, opened by its
                        // fixed identifier, and is null when the preference is missing.
                        final SecureStore<TrackingHelper.TrackingSettingsKey> trackingSettingsStore = new SecureStore<>(context, "c49bdde5-dfef-46fe-acfb-d07f81af4a46");
                        trackingSettingsStore.putRaw(TrackingHelper.TrackingSettingsKey.REFERRER, prefs.getString("k1", null));

                        // A second preference file, opened by its own key, holds the accessibility
                        // flag; the flag reads false when absent.
                        final boolean userEnabledAccessibilityOnce = new ObfuscatedSharedPref(context, "14122015_002").getBoolean("87djkn wu6qw tal", false).booleanValue();
                        settingsStore.putRaw(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE, settingsStore.gson.toJson(userEnabledAccessibilityOnce, boolean.class));

                        // Ends the batch started by beginBatchEdit, handing all the puts above to
                        // the store together.
                        settingsStore.flushPending();
                    }
                    catch (Throwable e)
                    {
                        settingsStore.cancelBatchEdit();
                        throw e;
                    }

                    try
                    {
                        // Clears the old preference files after the new store has been written;
                        // failures are ignored so they do not abort the upgrade at this late
                        // stage.
                        ObfuscatedSharedPref.clearPreferences(MobileSecurityApplication.getAppContext());
                    }
                    catch (Exception e)
                    {
                    }
                }

                // Runs on every upgrade and removes the table named android_market_settings
                // through SqlUtils.
                SqlUtils.dropTable(db, "android_market_settings");

                // session, when set, runs its own upgrade steps on the same handle after the
                // settings row has been migrated.
                if (session != null) session.onUpgrade(db);

                upgradeCompleted = true;
            }
            finally
            {
                database = null;
            }
        }


        /**
         * Updates the rows matched by whereClause with only those entries of cv whose keys are
         * real columns of tabName. Returns false when the table is empty, no key matches a column,
         * or no row changed. Example: cv holding c5 and c0, against the settings table, keeps only
         * c5, since c0 is not a column there.
         */
        private static boolean updateRow(final SQLiteDatabase db, final String tabName,
                final String whereClause, final ContentValues cv)
        {
            Cursor c = null;
            try
            {
                // The whole table is queried only to learn its column names and to confirm that it
                // has at least one row.
                c = db.query(tabName, null, null, null, null, null, null);
                if (!c.moveToFirst()) return false;

                // Fill content values only with columns which exist in the target table.
                ContentValues filteredCv = new ContentValues();
                String[] columnNames = c.getColumnNames();
                for (String columnName : columnNames)
                {
                    if (cv.containsKey(columnName))
                    {
                        // Values are copied as strings, and SQLite column affinity then decides
                        // how each one is stored.
                        filteredCv.put(columnName, cv.getAsString(columnName));
                    }
                }

                if (filteredCv.size() == 0) return false;

                final int nUpdate = db.update(tabName, filteredCv, whereClause, null);
                return nUpdate == 0? false : true;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }


        /**
         * Renames table from oldTableName to newTableName, copies the first row of the renamed table
         * and then drops the renamed table.
         */
        private static ContentValues renameAndCopyTable(SQLiteDatabase db, String oldTableName,
                String newTableName)
        {
            // The copy survives only in the returned ContentValues, because the renamed table is
            // dropped further down.
            db.execSQL("ALTER TABLE " + oldTableName + " RENAME TO " + newTableName);

            ContentValues newCv = new ContentValues();
            Cursor c = null;
            try
            {
                c = db.query(newTableName, null, null, null, null, null, null);
                // Only the first row is read. With no row the result is empty, and the caller then
                // finds every key missing.
                if (c != null && c.moveToFirst())
                {
                    int nColumn = c.getColumnCount();
                    for (int i = 0; i < nColumn; ++i)
                    {
                        // Every column is read as text, so numbers come back as strings that
                        // getAsLong or getAsInteger parse later.
                        newCv.put(c.getColumnName(i), c.getString(i));
                    }
                }
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }

            db.execSQL("DROP TABLE IF EXISTS " + newTableName);

            return newCv;
        }


        /**
         * Creates the table if it is absent, then inserts the default row with id 1. If a row with
         * that id already exists, the insert returns -1, which the end of this method turns into a
         * SQLiteException.
         */
        private void createSettingsTable(SQLiteDatabase db) throws SQLException
        {
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS settings (");
            // INTEGER PRIMARY KEY makes c1 the rowid. Most columns are NOT NULL, so the default
            // row has to supply a value for each of them.
            sb.append(Key.SETTINGS_ROW_ID.columnCode).append(" INTEGER PRIMARY KEY ASC,");
            sb.append(Key.PENDING_UPDATE.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.LICENSE_ACCEPTANCE.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.NETWORK_TO_USE.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.LAST_UPDATE_DATE.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SCHEDULED_UPDATE_TIME.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SCHEDULED_PROMOTION_TIME.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SOFTWARE_UPDATE_PACKAGE_PATH.columnCode).append(" TEXT,");
            sb.append(Key.LONG_SUBSCRIPTION_NUMBER.columnCode).append(" TEXT,");
            sb.append(Key.LAST_FULL_SCAN_DATE.columnCode).append(" TEXT,");
            sb.append(Key.VIRUS_SCAN_UPON_INSTALLATION.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SDCARD_CONTAINS_INFECTIONS.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SMS_CONFIRMED_SUBSCRIPTION_PENDING_REQUEST.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.PENDING_SMS_REGISTRATION_ACTION.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.PENDING_SMS_REGISTRATION_ACTION_DISMISSAL_COUNT.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.PROMOTION_MESSAGE_URL_LAUNCHED.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SHARED_MASTER_PASSWORD.columnCode).append(" TEXT,");
            sb.append(Key.LAST_UPDATE_NTP_DATE.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SCHEDULED_SCAN.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SCAN_FREQUENCY.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SCAN_DAY.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SCAN_TIME.columnCode).append(" TEXT,");
            sb.append(Key.INFECTION_STATUS.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.LAST_ANTIVIRUS_DATABASE_UPDATE_DATE.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.DEVICE_ADMIN_SHOWN_AFTER_ACTIVATION.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.ANTI_THEFT_SETUP_SHOWN_AFTER_ACTIVATION.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.ENABLE_BROWSING_PROTECTION.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.REMOTE_SETTING_FILE_VERSION.columnCode).append(" TEXT,");
            sb.append(Key.SHARED_MASTER_PASSWORD_TYPE.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SHARED_MASTER_PASSWORD_SALT.columnCode).append(" TEXT,");
            sb.append(Key.GCM_CLIENT_ID.columnCode).append(" TEXT,");
            sb.append(Key.GCM_REGISTRATION_APP_VERSION.columnCode).append(" TEXT,");
            sb.append(Key.APP_VERSION.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.BROWSER_PLUGIN.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SCAN_STARTED.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.DOLPHIN_ADDON_ENABLED.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.EMAIL_ADDRESS.columnCode).append(" TEXT,");
            sb.append(Key.TRACKING_ALLOWED.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.RATE_AND_REVIEW_REQUEST_STATUS.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.IS_BOOT_SCAN_ENABLED.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SAFE_ACTIVATION_CODE.columnCode).append(" TEXT,");
            sb.append(Key.SAFE_USER_UUID.columnCode).append(" TEXT,");
            sb.append(Key.EXPIRED_DIALOG_LAST_SHOWN_DATE.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.LAST_KNOWN_OS_API_VERSION.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.APP_NOTIFICATIONS.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.UI_LAUNCHED_ON_EXPIRATION_COUNT.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.AV_DATA_USAGE.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SAFE_LICENSE_UUID.columnCode).append(" TEXT,");
            sb.append(Key.BLOCK_NEW_APPS.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.PUSH_CLIENT_ID.columnCode).append(" TEXT,");
            sb.append(Key.WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.CCR_CLIENT_UUID.columnCode).append(" TEXT,");
            sb.append(Key.CCR_CLIENT_PASSWORD.columnCode).append(" TEXT,");
            sb.append(Key.SCHEDULED_SCAN_PENDING.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD.columnCode).append(" INTEGER NOT NULL,");
            sb.append(Key.SAFE_DEVICE_NAME.columnCode).append(" TEXT,");
            sb.append(Key.SAFE_CHILD_PROFILE_NAME.columnCode).append(" TEXT,");
            sb.append(Key.CUSTOM_TERM_ACCEPTANCE.columnCode).append(" INTEGER NOT NULL");
            sb.append(");");
            db.execSQL(sb.toString());

            // Every NOT NULL column gets a value here; a missing one makes insert return -1 and
            // leads to the exception below.
            ContentValues values = new ContentValues();
            values.put(Key.SETTINGS_ROW_ID.columnCode, Long.valueOf(1));
            values.put(Key.ENABLE_BROWSING_PROTECTION.columnCode,
                    Integer.valueOf(enableBrowsingProtectionDefault ? 1 : 0));
            values.put(Key.PENDING_UPDATE.columnCode, Integer.valueOf(0));
            values.put(Key.LICENSE_ACCEPTANCE.columnCode, Integer.valueOf(0));
            // networkToUse was set by initDefaults in the helper's constructor, which runs before
            // this.
            values.put(Key.NETWORK_TO_USE.columnCode, Integer.valueOf(networkToUse.ordinal()));
            values.put(Key.LAST_UPDATE_DATE.columnCode, Long.valueOf(defaultLastUpdateDate.getTime()));
            values.put(Key.SCHEDULED_UPDATE_TIME.columnCode, Long.valueOf(defaultScheduledUpdateTime.getTime()));
            values.put(Key.SCHEDULED_PROMOTION_TIME.columnCode, Long.valueOf(defaultScheduledPromotionTime.getTime()));
            values.put(Key.LONG_SUBSCRIPTION_NUMBER.columnCode, stringCipher.encryptText(""));
            values.put(Key.SOFTWARE_UPDATE_PACKAGE_PATH.columnCode, "");
            values.put(Key.LAST_FULL_SCAN_DATE.columnCode, Long.valueOf(defaultLastFullScanDate.getTime()));
            values.put(Key.VIRUS_SCAN_UPON_INSTALLATION.columnCode, Boolean.valueOf(virusScanUponInstallationDefault));
            values.put(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED.columnCode, Boolean.valueOf(virusScanUponStorageMountedDefault));
            values.put(Key.SDCARD_CONTAINS_INFECTIONS.columnCode, Integer.valueOf(0));
            values.put(Key.SMS_CONFIRMED_SUBSCRIPTION_PENDING_REQUEST.columnCode, Integer.valueOf(0));
            values.put(Key.PENDING_SMS_REGISTRATION_ACTION.columnCode, Integer.valueOf(0));
            values.put(Key.PENDING_SMS_REGISTRATION_ACTION_DISMISSAL_COUNT.columnCode, Integer.valueOf(0));
            values.put(Key.PROMOTION_MESSAGE_URL_LAUNCHED.columnCode, Integer.valueOf(0));
            values.put(Key.SHARED_MASTER_PASSWORD.columnCode, (String)null);
            values.put(Key.LAST_UPDATE_NTP_DATE.columnCode, Long.valueOf(defaultNtpUpdateDate.getTime()));
            values.put(Key.SCHEDULED_SCAN.columnCode, false);
            // Frequency 2 and day 6 are the values the 15400000 migration step checks for before
            // it randomizes the scan time.
            values.put(Key.SCAN_FREQUENCY.columnCode, Integer.valueOf(2));
            values.put(Key.SCAN_DAY.columnCode, Integer.valueOf(6));
            // -1000 marks a time that is not known yet; the device time is used then
            final TimeTracker timeTracker = TimeTracker.getInstance();
            values.put(Key.SCAN_TIME.columnCode, new SimpleDateFormat("HH:mm")
                    .format(timeTracker.overrideMillis != -1000L ? new Date(timeTracker.overrideMillis) : new Date()));
            values.put(Key.INFECTION_STATUS.columnCode, Integer.valueOf(0));
            values.put(Key.LAST_ANTIVIRUS_DATABASE_UPDATE_DATE.columnCode, Long.valueOf(defaultAvDbUpdateDate.getTime()));
            values.put(Key.DEVICE_ADMIN_SHOWN_AFTER_ACTIVATION.columnCode, Integer.valueOf(0));
            values.put(Key.ANTI_THEFT_SETUP_SHOWN_AFTER_ACTIVATION.columnCode, Integer.valueOf(0));
            values.put(Key.REMOTE_SETTING_FILE_VERSION.columnCode, (String)null);
            values.put(Key.SHARED_MASTER_PASSWORD_TYPE.columnCode, SharedPasswordType.PASSWORD_TYPE_DEFAULT.ordinal());
            values.put(Key.SHARED_MASTER_PASSWORD_SALT.columnCode, (String)null);
            values.put(Key.GCM_CLIENT_ID.columnCode, (String)null);
            values.put(Key.GCM_REGISTRATION_APP_VERSION.columnCode, (String)null);
            values.put(Key.APP_VERSION.columnCode, Integer.valueOf(0));
            values.put(Key.BROWSER_PLUGIN.columnCode, Integer.valueOf(browserPluginMode.ordinal()));
            values.put(Key.SCAN_STARTED.columnCode, Integer.valueOf(0));
            values.put(Key.DOLPHIN_ADDON_ENABLED.columnCode, Integer.valueOf(0));
            values.put(Key.EMAIL_ADDRESS.columnCode, (String)null);
            values.put(Key.TRACKING_ALLOWED.columnCode, Integer.valueOf(0));
            values.put(Key.RATE_AND_REVIEW_REQUEST_STATUS.columnCode, Integer.valueOf(0));
            values.put(Key.IS_BOOT_SCAN_ENABLED.columnCode, Integer.valueOf(0));
            values.put(Key.SAFE_ACTIVATION_CODE.columnCode, (String)null);
            values.put(Key.SAFE_USER_UUID.columnCode, (String)null);
            values.put(Key.EXPIRED_DIALOG_LAST_SHOWN_DATE.columnCode, Long.valueOf(epochDate.getTime()));
            // Records the SDK level of the device when the row is created.
            values.put(Key.LAST_KNOWN_OS_API_VERSION.columnCode, Integer.valueOf(Build.VERSION.SDK_INT));
            // The notification column starts as the mask returned by getAllNotificationsMask.
            values.put(Key.APP_NOTIFICATIONS.columnCode, Integer.valueOf(FsmsNotification.getAllNotificationsMask()));
            values.put(Key.UI_LAUNCHED_ON_EXPIRATION_COUNT.columnCode, Integer.valueOf(0));
            values.put(Key.AV_DATA_USAGE.columnCode, Integer.valueOf(0));
            values.put(Key.SAFE_LICENSE_UUID.columnCode, (String) null);
            values.put(Key.BLOCK_NEW_APPS.columnCode, Integer.valueOf(1));
            values.put(Key.PUSH_CLIENT_ID.columnCode, (String)null);
            values.put(Key.WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT.columnCode, 0);
            values.put(Key.CCR_CLIENT_UUID.columnCode, (String)null);
            values.put(Key.CCR_CLIENT_PASSWORD.columnCode, (String)null);
            values.put(Key.SCHEDULED_SCAN_PENDING.columnCode, Integer.valueOf(0));
            values.put(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD.columnCode, 0);
            values.put(Key.SAFE_DEVICE_NAME.columnCode, (String)null);
            values.put(Key.SAFE_CHILD_PROFILE_NAME.columnCode, (String)null);
            values.put(Key.CUSTOM_TERM_ACCEPTANCE.columnCode, Integer.valueOf(1));
            final long insert = db.insert("settings", null, values);

            if (-1 == insert)
            {
                throw new SQLiteException();
            }

        }
    }

    /**
     * Returns the column as an Integer, or null when queryCursor finds no row or the query fails;
     * the cursor is closed before returning.
     */
    private synchronized Integer getIntegerValue(Key key)
    {
        Integer returnValue = null;
        Cursor cursor = queryCursor(key);
        if (cursor != null)
        {
            returnValue = Integer.valueOf(cursor.getInt(0));
            cursor.close();
        }
        return returnValue;
    }


    /**
     * Accepts only 0 or 1; any other number gives null, so the OrDefault callers fall back.
     * Example: a stored 2 yields null, and isScanStarted then returns false.
     */
    private synchronized Boolean getBooleanValue(Key key)
    {
        Boolean returnValue = null;
        Cursor cursor = queryCursor(key);
        if (cursor != null)
        {
            int intValue = cursor.getInt(0);
            cursor.close();

            if (intValue >= 0 && intValue <= 1)
            {
                returnValue = Boolean.valueOf(intValue == 1);
            }
        }
        return returnValue;
    }


    /**
     * Dates are stored as milliseconds since time 0; the result is null when the row cannot be
     * read.
     */
    private synchronized Date getDateValue(Key key)
    {
        Date returnValue = null;
        Cursor cursor = queryCursor(key);
        if (cursor != null)
        {
            returnValue = new Date(cursor.getLong(0));
            cursor.close();
        }
        return returnValue;
    }


    /**
     * Columns listed in encryptedColumns are decrypted before returning, so callers get the text
     * that was passed to encryptText.
     */
    private synchronized String getStringValue(Key key)
    {
        String returnValue = null;
        Cursor cursor = queryCursor(key);
        if (cursor != null)
        {
            String columnCode = key.columnCode;
            returnValue = cursor.getString(0);
            if (Key.encryptedColumns.contains(columnCode))
            {
                returnValue = stringCipher.decryptText(returnValue);
            }
            cursor.close();
        }

        return returnValue;
    }


    /**
     * Each OrDefault helper replaces a null from its getter with the caller's default, so the
     * default covers both an empty table and a failed query.
     */
    private synchronized Integer getIntegerOrDefault(Key key, Integer defaultValue)
    {
        Integer returnValue = getIntegerValue(key);
        if (returnValue == null)
        {
            returnValue = defaultValue;
        }
        return returnValue;
    }


    private synchronized Boolean getBooleanOrDefault(Key key, Boolean defaultValue)
    {
        Boolean returnValue = getBooleanValue(key);
        if (returnValue == null)
        {
            returnValue = defaultValue;
        }
        return returnValue;
    }


    private synchronized String getStringOrDefault(Key key, String defaultValue)
    {
        String returnValue = getStringValue(key);
        if (returnValue == null)
        {
            returnValue = defaultValue;
        }
        return returnValue;
    }


    /**
     * Reads the column directly instead of through getDateValue; the passed default is returned
     * only when queryCursor returns null.
     */
    private synchronized Date getDateOrDefault(Key key, Date defaultValue)
    {
        Cursor cursor = queryCursor(key);
        if (cursor != null)
        {
            defaultValue = new Date(cursor.getLong(0));
            cursor.close();
        }
        return defaultValue;
    }


    /**
     * Returns true if browsing protection is enabled.
     *
     * @return true if browsing protection is enabled.
     */
    final synchronized boolean isBrowsingProtectionEnabled()
    {
        // Falls back to enableBrowsingProtectionDefault, which is true once initDefaults has run,
        // when the column is unreadable or holds neither 0 nor 1.
        return getBooleanOrDefault(Key.ENABLE_BROWSING_PROTECTION, Boolean.valueOf(enableBrowsingProtectionDefault)).booleanValue();
    }

    private synchronized BrowserPluginMode getBrowserPluginMode()
    {
        // The stored ordinal must lie in 0 to 2. Example: 1 gives NATIVE, which is also the
        // fallback when nothing can be read.
        final int ordinal = getIntegerOrDefault(Key.BROWSER_PLUGIN, browserPluginMode.ordinal());
        return BrowserPluginMode.values()[ordinal];
    }

    private synchronized boolean isScanStarted()
    {
        return getBooleanOrDefault(Key.SCAN_STARTED, false);
    }

    private synchronized Date getLastFullScanDate()
    {
        return getDateOrDefault(Key.LAST_FULL_SCAN_DATE, defaultLastFullScanDate);
    }

    private synchronized boolean isVirusScanUponInstallation()
    {
        return getBooleanOrDefault(Key.VIRUS_SCAN_UPON_INSTALLATION, Boolean.valueOf(virusScanUponInstallationDefault)).booleanValue();
    }

    private synchronized int getPendingUpdate()
    {
        return getIntegerOrDefault(Key.PENDING_UPDATE, Integer.valueOf(0)).intValue();
    }

    private synchronized boolean isLicenseAccepted()
    {
        return getBooleanOrDefault(Key.LICENSE_ACCEPTANCE, false);
    }

    private synchronized NetworkToUseType getNetworkToUse()
    {
        // The stored ordinal indexes NetworkToUseType.values(): 0 gives ALL_OPERATORS and 1 gives
        // OWN_OPERATOR_ONLY.
        int ordinal = getIntegerOrDefault(Key.NETWORK_TO_USE, Integer.valueOf(networkToUse.ordinal())).intValue();
        return NetworkToUseType.values()[ordinal];
    }

    private synchronized Date getLastUpdate(boolean fetchUpdateTime)
    {
        Date value;

        if (fetchUpdateTime)
        {
            value = getDateOrDefault(Key.LAST_UPDATE_DATE, defaultLastUpdateDate);
        }
        else
        {
            value = getDateOrDefault(Key.LAST_ANTIVIRUS_DATABASE_UPDATE_DATE, defaultAvDbUpdateDate);
        }

        return value;
    }

    private synchronized Date getScheduledUpdateTime()
    {
        return getDateOrDefault(Key.SCHEDULED_UPDATE_TIME, defaultScheduledUpdateTime);
    }

    private synchronized Date getScheduledPromotionTime()
    {
        return getDateOrDefault(Key.SCHEDULED_PROMOTION_TIME, defaultScheduledPromotionTime);
    }

    private synchronized String getLongSubscriptionNumber()
    {
        return getStringOrDefault(Key.LONG_SUBSCRIPTION_NUMBER, "");
    }

    private synchronized String getRemoteSettingFileVersion()
    {
        return getStringOrDefault(Key.REMOTE_SETTING_FILE_VERSION, null);
    }

    private synchronized String getSoftwareUpdatePackagePath()
    {
        return getStringOrDefault(Key.SOFTWARE_UPDATE_PACKAGE_PATH, "");
    }

    private synchronized boolean isSdcardContainsInfections()
    {
        return getBooleanOrDefault(Key.SDCARD_CONTAINS_INFECTIONS, false);
    }

    private synchronized boolean isPromotionMessageUrlLaunched()
    {
        return getBooleanOrDefault(Key.PROMOTION_MESSAGE_URL_LAUNCHED, false);
    }

    private synchronized String getSharedMasterPassword()
    {
        return getStringOrDefault(Key.SHARED_MASTER_PASSWORD, null);
    }

    /**
     * No fallback here: the result is null when the row cannot be read.
     */
    private synchronized String getSharedMasterPasswordSalt()
    {
        return getStringValue(Key.SHARED_MASTER_PASSWORD_SALT);
    }

    private synchronized boolean isScheduledScan()
    {
        return getBooleanOrDefault(Key.SCHEDULED_SCAN, false);
    }

    private synchronized int getScanFrequency()
    {
        return getIntegerOrDefault(Key.SCAN_FREQUENCY, Integer.valueOf(2)).intValue();
    }

    private synchronized int getScanDay()
    {
        return getIntegerOrDefault(Key.SCAN_DAY, Integer.valueOf(6)).intValue();
    }

    private synchronized String getScanTime()
    {
        return getStringValue(Key.SCAN_TIME);
    }

    /**
     * Uses getBooleanValue without a default, so booleanValue() needs the column to hold 0 or 1.
     */
    private synchronized boolean hasInfection()
    {
        return getBooleanValue(Key.INFECTION_STATUS).booleanValue();
    }

    private synchronized String getGcmClientId()
    {
        return getStringOrDefault(Key.GCM_CLIENT_ID, null);
    }

    private synchronized String getGcmRegistrationAppVersion()
    {
        return getStringOrDefault(Key.GCM_REGISTRATION_APP_VERSION, null);
    }

    /**
     * Returns a cursor on the one requested column, positioned on the first row, or null when the
     * table is empty or the query throws SQLException. The caller must close a non-null cursor.
     */
    private synchronized Cursor queryCursor(Key key)
    {
        Cursor cursor = null;
        try
        {
            // During onUpgrade the handle passed to it is used. Otherwise the helper's readable
            // database is used, and opening it may itself run onCreate or onUpgrade.
            SQLiteDatabase db = database != null ? database : dbHelper.getReadableDatabase();
            cursor = db.query("settings", new String[] { key.columnCode }, null, null, null, null,
                    null);
            if (!cursor.moveToFirst())
            {
                cursor.close();
                cursor = null;
            }
        }
        catch (SQLException e)
        {
        }

        return cursor;
    }


}
