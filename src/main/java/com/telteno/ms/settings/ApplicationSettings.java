/*
 * Holds the app's persistent settings in a SecureStore keyed by the Key enum, where each key
 * carries a fixed integer code. loadCache builds one shared instance on first use. That first
 * build also opens, reads from, closes and deletes the older FsmsSettings.db database when it is
 * present. The constructor hands the store a map of default values and then replaces four of them.
 * Typed setters turn each value into a string before writing it with putRaw: dates go through the
 * store's dateFormat and other values through Gson.
 */
package com.telteno.ms.settings;

import static com.telteno.ms.settings.ApplicationSettings.Key.*;

import android.os.Build;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.core.AppEnvironment;
import app.core.HasId;
import app.core.SecureStore;
import app.core.TimeTracker;

/**
 * ApplicationSettings contains all application settings, stored by {@link Key}.
 * To access all settings use singleton:<br>
 * <code>ApplicationSettings settings = ApplicationSettings.loadCache();</code><br>
 */
public class ApplicationSettings extends SecureStore<ApplicationSettings.Key>
{
    /**
     * Codes are explicit and not contiguous: 4, 19, 20, 25, 26 and 35 are skipped, so a new key
     * should take a code that is not already listed rather than rely on its position.
     */
    public enum Key implements HasId
    {
        ENABLE_BROWSING_PROTECTION(0),
        IS_INITIAL_EULA_ACCEPTED(1),
        NETWORK_TO_USE(2),
        LAST_UPDATE_DATE(3),
        LAST_ANTIVIRUS_DATABASE_UPDATE_DATE(5),
        SCHEDULED_UPDATE_TIME(6),
        SCHEDULED_PROMOTION_TIME(7),
        LONG_SUBSCRIPTION_NUMBER(8),
        PENDING_UPDATE(9),
        SOFTWARE_UPDATE_PACKAGE_PATH(10),
        LAST_FULL_SCAN_DATE(11),
        VIRUS_SCAN_UPON_INSTALLATION(12),
        VIRUS_SCAN_UPON_STORAGE_MOUNTED(13),
        SDCARD_CONTAINS_INFECTIONS(14),
        SCHEDULED_SCAN(15),
        SCAN_FREQUENCY(16),
        SCAN_DAY(17),
        SCAN_TIME(18),
        PROMOTION_MESSAGE_URL_LAUNCHED(21),
        SHARED_MASTER_PASSWORD(22),
        INFECTION_STATUS(23),
        SMS_CONFIRMED_SUBSCRIPTION_PENDING_REQUEST(24),
        REMOTE_SETTING_FILE_VERSION(27),
        SHARED_MASTER_PASSWORD_TYPE(28),
        SHARED_MASTER_PASSWORD_SALT(29),
        FCM_CLIENT_ID(30),
        FCM_REGISTRATION_APP_VERSION(31),
        APP_VERSION(32),
        BROWSER_PLUGIN(33),
        SCAN_STARTED(34),
        EMAIL_ADDRESS(36),
        TRACKING_ALLOWED(37),
        RATE_AND_REVIEW_REQUEST_STATUS(38),
        IS_BOOT_SCAN_ENABLED(39),
        SAFE_ACTIVATION_CODE(40),
        SAFE_USER_UUID(41),
        EXPIRED_DIALOG_LAST_SHOWN_DATE(42),
        LAST_KNOWN_OS_API_VERSION(43),
        APP_NOTIFICATIONS(44),
        UI_LAUNCHED_ON_EXPIRATION_COUNT(45),
        AV_DATA_USAGE(46),
        SAFE_LICENSE_UUID(47),
        DEPRECATED_BLOCK_NEW_APPS(48),
        PUSH_CLIENT_ID(49),
        WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT(50),
        CCR_CLIENT_UUID(51),
        CCR_CLIENT_PASSWORD(52),
        SCHEDULED_SCAN_PENDING(53),
        IS_SAFE_USER_PROFILE_TYPE_CHILD(54),
        SAFE_DEVICE_NAME(55),
        SAFE_PROFILE_NAME(56),
        CUSTOM_TERM_ACCEPTANCE(57),
        CONFIGURED_WIFI_NETWORKS_COUNT(58),
        USER_ENABLED_ACCESSIBILITY_ONCE(59),
        HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING(60),
        SHOULD_CLEAR_BROWSING_HISTORY(61),
        LAST_COSMOS_SETTINGS_CHECK_DATE(62),
        IS_DEVICE_COMPLIANCE_NOTE_SHOWN(63),
        CONFIGURED_WIFI_NETWORK_SSIDS(64),
        SETTINGS_VERSION(65),
        HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL(66),
        TENANT_ID(67),
        IS_TENANT_ID_PROVISIONING_NEEDED(68),
        CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME(69),
        ACCEPTED_EULA_VERSION(70),
        LATEST_EULA_VERSION(71),
        OPEN_SETTINGS_AFTER_OREO_UPDATE(72),
        BACKGROUND_RESTRICTION_NOTIFICATION_SHOWN(73),
        HUAWEI_ULTRA_BATTERY_SHOWN_TIME(74),
        PREVIOUS_HEART_BEAT(75);

        final private int code;

        Key(int code)
        {
            this.code = code;
        }

        /**
         * Returns the explicit code, not ordinal(), so inserting or reordering constants leaves
         * every key's value unchanged.
         */
        @Override
        final public int getValue()
        {
            return code;
        }
    }

    /**
     * ALL_OPERATORS has ordinal 0 and OWN_OPERATOR_ONLY has ordinal 1. The constructor first
     * defaults NETWORK_TO_USE to the enum constant and later replaces it with the integer 0.
     */
    public enum NetworkToUseType
    {
        ALL_OPERATORS, OWN_OPERATOR_ONLY
    }

    public class UpdateServiceType
    {
    }

    public class ScanFrequency
    {
    }

    /**
     * Date(0), the Unix epoch, is the default for each Date-valued key in the constructor.
     */
    public static final Date epoch = new Date(0);
    /**
     * It is volatile so that a thread seeing a non-null reference in loadCache's unsynchronized
     * first check also sees a fully constructed object.
     */
    private static volatile ApplicationSettings instance = null;

    /**
     * Uses double-checked locking. The outer check skips the lock once the instance exists, and
     * the inner check under the class lock stops two threads that both saw null from each building
     * an instance.
     */
    public static ApplicationSettings loadCache()
    {
        if (instance == null)
        {
            synchronized (ApplicationSettings.class)
            {
                if (instance == null)
                {
                    instance = new ApplicationSettings();

                    // migrate from the old settings database if it still exists, then delete it
                    List<String> dblist = Arrays.asList(MobileSecurityApplication.getAppContext().databaseList());
                    // This runs only in the branch that creates the instance, so the check happens
                    // at most once per process. After deleteDatabase the name no longer appears in
                    // databaseList, so later starts skip this block.
                    if (dblist.contains("FsmsSettings.db"))
                    {
                        OldApplicationSettings oldSettings = OldApplicationSettings.getInstance();
                        oldSettings.isBrowsingProtectionEnabled();
                        // close comes after the read and before deleteDatabase, so the file is not
                        // deleted while this object still has it open.
                        oldSettings.close();
                        MobileSecurityApplication.getAppContext().deleteDatabase("FsmsSettings.db");
                    }
                }
            }
        }
        return instance;
    }

    public enum BrowserPluginMode
    {
        DISABLED, NATIVE, NOT_SUPPORTED
    }
    /**
     * Its ordinals are what SHARED_MASTER_PASSWORD_TYPE holds: 0 for PASSWORD_TYPE_DEFAULT and 1
     * for PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT. FSMSPasswordUtility.checkPassword reads that
     * number back to choose how to verify.
     */
    enum SharedPasswordType
    {
        PASSWORD_TYPE_DEFAULT, PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT
    }

    /**
     * All five of these are the same epoch object, each used below as the default for its matching
     * key.
     */
    final static private Date lastUpdateDate = epoch;
    final static private Date lastAntivirusDatabaseUpdateDate = epoch;
    final static private Date scheduledUpdateTime = epoch;
    final static private Date scheduledPromotionTime = epoch;
    final static private Date lastFullScanDate = epoch;
    /**
     * It is stored as its ordinal, so BROWSER_PLUGIN defaults to 1 (NATIVE); DISABLED would be 0
     * and NOT_SUPPORTED would be 2.
     */
    static private BrowserPluginMode browserPluginMode = BrowserPluginMode.NATIVE;

    /**
     * Formats only hour and minute in the device's default time zone, so an instant at 14:05 local
     * time yields "14:05". When overrideMillis is set, that fixed instant is formatted instead of
     * the current time, which pins the SCAN_TIME default.
     */
    public static String getScanTime()
    {
        DateFormat dateFormat = new SimpleDateFormat("HH:mm");
        TimeTracker timeTracker = TimeTracker.getInstance();
        // -1000 marks an unset tracked time; the current time is used then
        return dateFormat.format(timeTracker.overrideMillis != -1000L ? new Date(timeTracker.overrideMillis) : new Date());
    }

    /**
     * Private, so loadCache is the only way to get an instance. The defaults map is an anonymous
     * HashMap filled in its instance initializer while the super call's arguments are evaluated,
     * so it can use only static members such as getScanTime and the static date fields.
     */
    private ApplicationSettings()
    {
        super(MobileSecurityApplication.getAppContext(), "1a363135-3b50-43d7-af8a-0b2ded4e6cb9", new HashMap<Key, Object>()
        {
            {
                // Not every Key gets a default here; SMS_CONFIRMED_SUBSCRIPTION_PENDING_REQUEST,
                // CONFIGURED_WIFI_NETWORKS_COUNT, SHOULD_CLEAR_BROWSING_HISTORY and others have no
                // entry.
                put(ENABLE_BROWSING_PROTECTION, Boolean.FALSE);
                put(PENDING_UPDATE, 0);
                put(IS_INITIAL_EULA_ACCEPTED, Boolean.FALSE);
                put(NETWORK_TO_USE, NetworkToUseType.OWN_OPERATOR_ONLY);
                put(LAST_UPDATE_DATE, lastUpdateDate);
                put(SCHEDULED_UPDATE_TIME, scheduledUpdateTime);
                put(SCHEDULED_PROMOTION_TIME, scheduledPromotionTime);
                put(LONG_SUBSCRIPTION_NUMBER, "");
                put(SOFTWARE_UPDATE_PACKAGE_PATH, "");
                put(LAST_FULL_SCAN_DATE, lastFullScanDate);
                put(VIRUS_SCAN_UPON_INSTALLATION, Boolean.FALSE);
                put(VIRUS_SCAN_UPON_STORAGE_MOUNTED, Boolean.FALSE);
                put(SDCARD_CONTAINS_INFECTIONS, Boolean.FALSE);
                put(PROMOTION_MESSAGE_URL_LAUNCHED, Boolean.FALSE);
                put(SHARED_MASTER_PASSWORD, null);
                put(SCHEDULED_SCAN, Boolean.FALSE);
                put(SCAN_FREQUENCY, 2);
                put(SCAN_DAY, 6);
                // Computed once at construction, so the default scan time is the clock time, or
                // the override, at the moment the singleton was first built, not when the value is
                // read.
                put(SCAN_TIME, ApplicationSettings.getScanTime());
                put(INFECTION_STATUS, Boolean.FALSE);
                put(LAST_ANTIVIRUS_DATABASE_UPDATE_DATE, lastAntivirusDatabaseUpdateDate);
                put(REMOTE_SETTING_FILE_VERSION, null);
                // Stored as the ordinal 0; setRemoteSharedMasterPassword switches it to 1.
                put(SHARED_MASTER_PASSWORD_TYPE, SharedPasswordType.PASSWORD_TYPE_DEFAULT.ordinal());
                put(SHARED_MASTER_PASSWORD_SALT, null);
                put(FCM_CLIENT_ID, null); // FCM = Firebase Cloud Messaging
                put(FCM_REGISTRATION_APP_VERSION, null);
                put(APP_VERSION, 0);
                put(BROWSER_PLUGIN, browserPluginMode.ordinal());
                put(SCAN_STARTED, Boolean.FALSE);
                put(EMAIL_ADDRESS, null);
                put(TRACKING_ALLOWED, false);
                put(RATE_AND_REVIEW_REQUEST_STATUS, 0); // default state
                put(IS_BOOT_SCAN_ENABLED, Boolean.FALSE);
                put(SAFE_ACTIVATION_CODE, null);
                put(SAFE_USER_UUID, null);
                put(EXPIRED_DIALOG_LAST_SHOWN_DATE, epoch); // the last time a subscription expired dialog was shown
                // Defaults to the SDK level of the OS that is running when the singleton is built.
                put(LAST_KNOWN_OS_API_VERSION, Build.VERSION.SDK_INT);
                put(APP_NOTIFICATIONS, FsmsNotification.getAllNotificationsMask());
                put(UI_LAUNCHED_ON_EXPIRATION_COUNT, 0);
                put(AV_DATA_USAGE, 0);
                put(SAFE_LICENSE_UUID, null);
                put(DEPRECATED_BLOCK_NEW_APPS, Boolean.TRUE);
                put(PUSH_CLIENT_ID, null);
                put(WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT, 0);
                put(CCR_CLIENT_UUID, null);
                put(CCR_CLIENT_PASSWORD, null);
                put(SCHEDULED_SCAN_PENDING, Boolean.FALSE);
                put(IS_SAFE_USER_PROFILE_TYPE_CHILD, Boolean.FALSE);
                put(SAFE_DEVICE_NAME, null);
                put(SAFE_PROFILE_NAME, null);
                put(CUSTOM_TERM_ACCEPTANCE, Boolean.TRUE);
                put(LAST_COSMOS_SETTINGS_CHECK_DATE, epoch); // the last time cosmos settings were checked
                put(SETTINGS_VERSION, 1);
                AppEnvironment.getInstance();
                put(TENANT_ID, "00000");
                AppEnvironment.getInstance();
                put(IS_TENANT_ID_PROVISIONING_NEEDED, Boolean.FALSE);
                put(BACKGROUND_RESTRICTION_NOTIFICATION_SHOWN, epoch);
                // Long literals box to Long, matching setHuaweiUltraBatteryShownTime, which
                // serializes a long.
                put(HUAWEI_ULTRA_BATTERY_SHOWN_TIME, 0L);
                put(PREVIOUS_HEART_BEAT, -1L);
            }
        });

        MobileSecurityApplication.getAppContext();
        // After super has received the map, four defaults are replaced under the inherited lock.
        // NETWORK_TO_USE becomes the integer 0, which is ALL_OPERATORS.ordinal(). Browsing
        // protection and both automatic scans become TRUE. The effective defaults therefore differ
        // from the entries written in the map above.
        synchronized (lock)
        {
            defaults.put(Key.NETWORK_TO_USE, 0);
        }
        synchronized (lock)
        {
            defaults.put(Key.ENABLE_BROWSING_PROTECTION, Boolean.TRUE);
        }
        synchronized (lock)
        {
            defaults.put(Key.VIRUS_SCAN_UPON_INSTALLATION, Boolean.TRUE);
        }
        synchronized (lock)
        {
            defaults.put(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, Boolean.TRUE);
        }
        // Called last, once all defaults are in place, with every constant from Key.values() in
        // declaration order.
        hasUniqueKeys(Key.values());
    }

    // maps to - LAST_FULL_SCAN_DATE
    /**
     * Stores the date of the last full scan.
     */
    public final void setLastFullScanDate(Date lastFullScanDate)
    {
        // A null date is stored as null rather than formatted; otherwise the text comes from the
        // store's dateFormat.
        super.putRaw(Key.LAST_FULL_SCAN_DATE, lastFullScanDate != null ?
          dateFormat.get().format(lastFullScanDate) : null);
    }

    // maps to - PENDING_UPDATE
    /**
     * Stores the pending update type.
     */
    public final void setPendingUpdate(int updateType)
    {
        // gson.toJson writes the number as JSON text, so update type 2 is stored as "2";
        // PENDING_UPDATE defaults to 0.
        super.putRaw(Key.PENDING_UPDATE, gson.toJson(updateType, int.class));
    }

    // maps to - IS_INITIAL_EULA_ACCEPTED
    public final void setInitialEulaAccepted()
    {
        // Always writes "true". Nothing in this class writes false back, and the default is
        // Boolean.FALSE.
        super.putRaw(Key.IS_INITIAL_EULA_ACCEPTED, gson.toJson(true, boolean.class));
    }

    // Maps to - LAST_UPDATE_DATE
    /**
     * Stores the date of last update.
     */
    public final void setLastUpdateDate(Date date)
    {
        // Same null handling as setLastFullScanDate.
        super.putRaw(Key.LAST_UPDATE_DATE, date != null ? dateFormat.get().format(date) : null);
    }

    // maps to - SCHEDULED_UPDATE_TIME
    /**
     * Stores the time of the scheduled automatic update.
     */
    public final void setScheduledUpdateTime(Date scheduledUpdateTime)
    {
        // A null time is stored as null, the same as the other date setters.
        super.putRaw(Key.SCHEDULED_UPDATE_TIME, scheduledUpdateTime != null ?
          dateFormat.get().format(scheduledUpdateTime) : null);
    }

    // maps to - SCHEDULED_PROMOTION_TIME
    /**
     * Stores the time of the scheduled automatic phone number promotion.
     */
    public final void setScheduledPromotionTime(Date time)
    {
        // Requires a non-null time, because it goes to format with no null check.
        super.putRaw(Key.SCHEDULED_PROMOTION_TIME, dateFormat.get().format(time));
    }

    // maps to - REMOTE_SETTING_FILE_VERSION
    /**
     * Version of the remote settings file
     */
    public final void setRemoteSettingFileVersion(String version)
    {
        // Stored as given, without JSON encoding, so a null version writes null, which is also the
        // default.
        super.putRaw(Key.REMOTE_SETTING_FILE_VERSION, version);
    }

    // maps to - SOFTWARE_UPDATE_PACKAGE_PATH
    /**
     * Sets the software update package path
     */
    public final void setSoftwareUpdatePackagePath(String path)
    {
        // Also stored raw; the default here is the empty string, not null.
        super.putRaw(Key.SOFTWARE_UPDATE_PACKAGE_PATH, path);
    }

    // maps to - PROMOTION_MESSAGE_URL_LAUNCHED
    /**
     * Sets if the promotion message URL has already been launched
     */
    public final void setPromotionMessageUrlLaunched(boolean isUrlLaunched)
    {
        // Stored as the JSON text "true" or "false".
        super.putRaw(Key.PROMOTION_MESSAGE_URL_LAUNCHED,
          gson.toJson(isUrlLaunched, boolean.class));
    }

    /**
     * Package-private and used by FSMSPasswordUtility.setPassword when a salt is given. Data, salt
     * and the remote type flag are staged between beginBatchEdit and flushPending. If any step
     * throws, cancelBatchEdit is called and false is returned; true means flushPending returned
     * normally.
     */
    final boolean setRemoteSharedMasterPassword(String data, String salt)
    {
        boolean rv = false;
        beginBatchEdit();
        try
        {
            putString(Key.SHARED_MASTER_PASSWORD, data);
            putString(Key.SHARED_MASTER_PASSWORD_SALT, salt);
            // Ordinal 1 tells checkPassword to decode the data and salt as Base64 and verify them
            // with its PBKDF2 path.
            putInt(Key.SHARED_MASTER_PASSWORD_TYPE,
              SharedPasswordType.PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT.ordinal());
            flushPending();
            rv = true;
        }
        catch (Exception e)
        {
            cancelBatchEdit();
        }
        return rv;
    }

    public final void setInfectionStatus(boolean isInfected)
    {
        // Same JSON boolean form as setPromotionMessageUrlLaunched; the default is Boolean.FALSE.
        super.putRaw(Key.INFECTION_STATUS,
          gson.toJson(isInfected, boolean.class));
    }

    // maps to - HUAWEI_ULTRA_BATTERY_SHOWN_TIME
    /**
     * Stores the time when the Huawei ultra battery dialog was shown
     */
    public final void setHuaweiUltraBatteryShownTime(long time)
    {
        // gson writes the long as plain digits, so 1500L is stored as "1500"; the default is 0L.
        super.putRaw(Key.HUAWEI_ULTRA_BATTERY_SHOWN_TIME, gson.toJson(time, long.class));
    }
}
