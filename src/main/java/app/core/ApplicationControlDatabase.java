/*
 * Stores per-app access policies, category policies, time windows, daily limits and usage figures
 * for application control in a local SQLite database, and keeps that store in step with the
 * device's package list. A nested SQLiteOpenHelper builds the tables and migrates older database
 * versions by renaming tables to backups, recreating them and copying rows across, then moves the
 * old settings row into the feature store. Package names are always encrypted with the shared
 * cipher before they are written or looked up, so every query on the name column compares
 * encrypted text. Most reads go through query2, whose cursor comes back already on its first row
 * or as null, and calls that change policies outside a migration finish by notifying the
 * registered boolean listeners.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.AppControlSettings.AppPolicy;

import com.telteno.applicationcontrol.InvalidParameterException;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

final class ApplicationControlDatabase extends DbHelperBase {
    /**
     * Callbacks told when stored policies change; the concurrent queue lets notifyListeners
     * iterate while other threads add or remove listeners without a
     * ConcurrentModificationException.
     */
    final Collection<BooleanCallback> listeners = new ConcurrentLinkedQueue<>();
    /**
     * Encrypts package names for the c0 columns of application_list and profile_application_list
     * and decrypts them in getPackageNames; lookups match only rows whose stored text equals the
     * encrypted form of the requested name.
     */
    final CipherService keyMapper;

    /**
     * Columns of the legacy settings table: the name used by old database versions and the current column name.
     */
    @Deprecated
    enum SettingKey {
        ROW_ID("row_id", "row_id"),
        /**
         * Only this entry has an old name that differs from its column; the migration from
         * versions below 9000000 uses key as the source column and column as the target.
         */
        APPLICATION_CONTROL_ENABLED("application_control_enabled", "c0"),
        TIME_LIMITS_ENABLED("c1", "c1"),
        FORCE_REFRESH_APPS("c2", "c2"),
        AD_HOC_TIME("c3", "c3"),
        MALFUNCTION_STATUS("c4", "c4");
        private final String column;
        private final String key;

        private SettingKey(String key, String column) {
            this.key = key;
            this.column = column;
        }
    }

    final class DatabaseHelper extends SQLiteOpenHelper {
        private ApplicationControlDatabase owner;

        DatabaseHelper(Context context, String databaseName) {
            // The version number drives the upgrade path: every threshold tested in onUpgrade is
            // compared against the stored version, and onUpgrade runs whenever that is below
            // 17000002.
            super(context, databaseName, null, 17000002);
            // Kept so the static-looking helper code can reach the outer instance's session,
            // cipher and profile lookup.
            this.owner = ApplicationControlDatabase.this;
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // Tables exist before the session hook runs, so the hook can depend on them.
            createTables(db);
            if (this.owner.session != null) {
                this.owner.session.onCreate(db);
            }
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Object[] objArr = new Object[]{Integer.valueOf(oldVersion), Integer.valueOf(newVersion)};
            // Databases older than 8000000 still have an application_log table, which is dropped
            // rather than migrated.
            if (oldVersion < 8000000) {
                db.execSQL("DROP TABLE application_log");
            }
            String dailyLimitsTable = null;
            // Renaming to backups lets createTables build fresh tables with the current schema,
            // because its CREATE TABLE IF NOT EXISTS would otherwise leave the old tables
            // untouched; rows are copied back and the backups dropped at the end.
            db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", new Object[]{"application_list", "application_list_backup"}));
            db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", new Object[]{"application_control_settings", "application_control_settings_backup"}));
            // The daily_limits table is rebuilt only for versions strictly between 15100000 and
            // 17000000; dailyLimitsTable stays null otherwise, and that null later skips both the
            // copy and the drop.
            if (oldVersion > 15100000 && oldVersion < 17000000) {
                db.execSQL("ALTER TABLE daily_limits RENAME TO " + "daily_limits_backup");
                dailyLimitsTable = "daily_limits_backup";
            }
            createTables(db);
            // Before 9000000 the columns had readable names: application_name becomes the
            // encrypted c0 and is_access_allowed becomes c1, while the settings copy keeps just
            // the row id and the enabled flag.
            if (oldVersion < 9000000) {
                Set<String> encryptedColumnNames = new HashSet<>();
                Map<String, String> columnNameMap = new HashMap<>();
                columnNameMap.put("application_name", "c0");
                columnNameMap.put("is_access_allowed", "c1");
                encryptedColumnNames.add("c0");
                SqlUtils.copyTable(db, "application_list_backup", "application_list", columnNameMap, this.owner.keyMapper, encryptedColumnNames);
                columnNameMap.clear();
                columnNameMap.put(SettingKey.ROW_ID.key, SettingKey.ROW_ID.column);
                columnNameMap.put(SettingKey.APPLICATION_CONTROL_ENABLED.key, SettingKey.APPLICATION_CONTROL_ENABLED.column);
                SqlUtils.copyTable(db, "application_control_settings_backup", "application_control_settings", columnNameMap, null, null);
            } else {
                // From 9000000 on the columns already match, so rows are copied without renaming
                // or encryption.
                SqlUtils.copyTable(db, "application_list_backup", "application_list", null, null, null);
                SqlUtils.copyTable(db, "application_control_settings_backup", "application_control_settings", null, null, null);
                // Databases before 15200000 had no time-limits flag, so it is set to true when any
                // backed-up application row carries the AllowWithTimeLimits policy.
                if (oldVersion < 15200000) {
                    ContentValues settings = new ContentValues();
                    settings.put(SettingKey.TIME_LIMITS_ENABLED.column, Boolean.valueOf(ApplicationControlDatabase.hasTimeLimitApps(db, "application_list_backup")));
                    db.update("application_control_settings", settings, null, null);
                }
                // dailyLimitsTable is non-null only when the old version is below 17000000, so
                // this runs for versions 15100001 to 15199999 and 15200000 to 16999999; c2 is the
                // flag later read by hasDailyLimit.
                if (oldVersion < 17000000 && dailyLimitsTable != null) {
                    SqlUtils.copyTable(db, dailyLimitsTable, "daily_limits", null, null, null);
                    ContentValues limits = new ContentValues();
                    limits.put("c2", Boolean.valueOf(ApplicationControlDatabase.hasTimeLimitApps(db, "application_list_backup")));
                    db.update("daily_limits", limits, null, null);
                }
                // Below 17000001, time_limits is emptied when every stored range runs from 0 to
                // 86400; a table with any other range, or no rows, is left alone.
                if (oldVersion < 17000001 && hasOnlyDefaultTimeLimits(db)) {
                    db.delete("time_limits", null, null);
                }
            }
            // Below 17000002 the single settings row is moved into the feature store and the table
            // emptied, and the block-new-apps flag is carried over from the deprecated application
            // setting.
            if (oldVersion < 17000002) {
                Cursor settingsCursor = db.query("application_control_settings", null, null, null, null, null, null);
                AppControlSettings newSettings = ProtectionManager.getInstance().getFeatureStore();
                if (settingsCursor != null) {
                    try {
                        // Only the first row is read; each flag is stored as an integer and
                        // treated as true when non-zero.
                        settingsCursor.moveToFirst();
                        boolean enabled = settingsCursor.getInt(settingsCursor.getColumnIndex(SettingKey.APPLICATION_CONTROL_ENABLED.column)) != 0;
                        boolean timeLimitsEnabled = settingsCursor.getInt(settingsCursor.getColumnIndex(SettingKey.TIME_LIMITS_ENABLED.column)) != 0;
                        boolean forceRefreshApps = settingsCursor.getInt(settingsCursor.getColumnIndex(SettingKey.FORCE_REFRESH_APPS.column)) != 0;
                        int adHocTime = settingsCursor.getInt(settingsCursor.getColumnIndex(SettingKey.AD_HOC_TIME.column));
                        boolean malfunctionStatus = settingsCursor.getInt(settingsCursor.getColumnIndex(SettingKey.MALFUNCTION_STATUS.column)) != 0;
                        newSettings.setBoolSetting(app.core.SettingKey.APPLICATION_CONTROL_ENABLED, enabled);
                        newSettings.setBoolSetting(app.core.SettingKey.TIME_LIMITS_ENABLED, timeLimitsEnabled);
                        newSettings.setBoolSetting(app.core.SettingKey.FORCE_REFRESH_APPS, forceRefreshApps);
                        newSettings.setIntSetting(app.core.SettingKey.AD_HOC_TIME, adHocTime);
                        newSettings.setBoolSetting(app.core.SettingKey.MALFUNCTION_STATUS, malfunctionStatus);
                    } finally {
                        settingsCursor.close();
                    }
                }
                db.delete("application_control_settings", null, null);
                ProtectionManager.getInstance().getFeatureStore().setBoolSetting(app.core.SettingKey.BLOCK_NEW_APPS, ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.DEPRECATED_BLOCK_NEW_APPS).booleanValue());
            }
            // The backups are dropped only after all copying is done, so every branch above can
            // still read them.
            SqlUtils.dropTable(db, "application_list_backup");
            SqlUtils.dropTable(db, "application_control_settings_backup");
            if (dailyLimitsTable != null) {
                SqlUtils.dropTable(db, dailyLimitsTable);
            }
            // The session hook runs last, after the tables hold the migrated data.
            if (this.owner.session != null) {
                this.owner.session.onUpgrade(db);
            }
        }

        /**
         * Columns: application_list c0 encrypted package name and c1 policy value; categories c0
         * category code and c1 policy; time_limits c0 day, c1 start and c2 end; daily_limits c0
         * day, c1 limit and c2 enabled flag; app_usage c0 application ID, c1 time used and c2
         * last-use time; profile_application_list mirrors application_list. Running it again
         * leaves existing tables as they are.
         */
        private static void createTables(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS application_list (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 TEXT,c1 INTEGER NOT NULL);");
            database.execSQL("CREATE TABLE IF NOT EXISTS categories (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 TEXT,c1 INTEGER NOT NULL);");
            database.execSQL("CREATE TABLE IF NOT EXISTS time_limits (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 INTEGER NOT NULL,c1 INTEGER NOT NULL,c2 INTEGER NOT NULL);");
            database.execSQL("CREATE TABLE IF NOT EXISTS daily_limits (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 INTEGER NOT NULL,c1 INTEGER NOT NULL,c2 INTEGER);");
            String foreignKeySql = String.format("FOREIGN KEY(%s) REFERENCES %s(%s)", new Object[]{"c0", "application_list", "ID"});
            // app_categories and app_usage rows point at application_list.ID through c0, which is
            // why getCategories and getUsageTime first resolve the package's ID.
            database.execSQL("CREATE TABLE IF NOT EXISTS app_categories (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 INTEGER NOT NULL,c1 INTEGER NOT NULL," + foreignKeySql + ");");
            foreignKeySql = String.format("FOREIGN KEY(%s) REFERENCES %s(%s)", new Object[]{"c0", "application_list", "ID"});
            database.execSQL("CREATE TABLE IF NOT EXISTS app_usage (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 INTEGER NOT NULL,c1 INTEGER,c2 INTEGER," + foreignKeySql + ");");
            database.execSQL("CREATE TABLE IF NOT EXISTS application_control_settings (" + SettingKey.ROW_ID.column + " INTEGER PRIMARY KEY," + SettingKey.APPLICATION_CONTROL_ENABLED.column + " INTEGER NOT NULL," + SettingKey.TIME_LIMITS_ENABLED.column + " INTEGER, " + SettingKey.FORCE_REFRESH_APPS.column + " INTEGER NOT NULL DEFAULT " + 0 + ", " + SettingKey.AD_HOC_TIME.column + " INTEGER NOT NULL DEFAULT 0, " + SettingKey.MALFUNCTION_STATUS.column + " INTEGER NOT NULL DEFAULT " + 0 + ");");
            database.execSQL("CREATE TABLE IF NOT EXISTS profile_application_list (ID INTEGER PRIMARY KEY AUTOINCREMENT,c0 TEXT,c1 INTEGER NOT NULL);");
        }

        /**
         * Fills the application list from the known packages when it is empty or when asked to;
         * existing rows are kept unless newRecord clears the list first.
         */
        final boolean syncApplicationList(SQLiteDatabase database, boolean newRecord, boolean newTransaction) {
            // noCache stays true when the count cannot be read or is zero, so an unreadable count
            // is treated like an empty list.
            Cursor cursor = database.query("application_list", new String[]{"COUNT(*)"}, null, null, null, null, null);
            boolean noCache = true;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                        noCache = false;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // With a non-empty list and both flags false there is nothing to do and the method
            // returns true untouched. Example: three rows, newRecord false and newTransaction
            // true: no delete, and only packages missing from the list are inserted.
            if (noCache || newRecord || newTransaction) {
                AppControlSettings cache = ProtectionManager.getInstance().getFeatureStore();
                database.beginTransaction();
                try {
                    // The list is cleared only when it had rows and newRecord asks for a rebuild;
                    // after that every package is inserted again.
                    if (!noCache && newRecord) {
                        database.delete("application_list", null, null);
                    }
                    Map<String, AppPolicy> policies = new HashMap<>();
                    // When this application setting is set, each installed package takes its saved
                    // profile policy, or AllowWithTimeLimits when the profile has no entry.
                    if (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
                        for (PackageInfo app : cache.getInstalledPackages()) {
                            AppPolicy policy = this.owner.getProfilePolicy(app.packageName);
                            if (policy == null) {
                                policy = AppPolicy.AllowWithTimeLimits;
                            }
                            policies.put(app.packageName, policy);
                        }
                    }
                    Set<String> filteredList = cache.getAllPackageNames();
                    filteredList.size();
                    ContentValues values = new ContentValues();
                    for (String packageName : filteredList) {
                        String encryptedName = this.owner.keyMapper.encryptText(packageName);
                        // When the list was kept, packages already stored are skipped so their
                        // existing policies are not overwritten.
                        if (!(noCache || newRecord)) {
                            Cursor resultCursor = database.query("application_list", null, "c0=?", new String[]{encryptedName}, null, null, null);
                            if (resultCursor != null) {
                                boolean isNextInList;
                                try {
                                    isNextInList = resultCursor.moveToFirst();
                                } finally {
                                    resultCursor.close();
                                }
                                if (isNextInList) {
                                    continue;
                                }
                            }
                        }
                        values.clear();
                        values.put("c0", encryptedName);
                        // Packages without a profile-derived policy are stored as AllowAlways.
                        if (policies.containsKey(packageName)) {
                            values.put("c1", Integer.valueOf(policies.get(packageName).value));
                        } else {
                            values.put("c1", Integer.valueOf(AppPolicy.AllowAlways.value));
                        }
                        database.insert("application_list", null, values);
                    }
                    database.setTransactionSuccessful();
                } catch (SQLException e) {
                    // The finally block still runs, and because setTransactionSuccessful was not
                    // reached, endTransaction rolls back every insert and the delete.
                    return false;
                } finally {
                    database.endTransaction();
                }
                return true;
            } else {
                return true;
            }
        }

        private static boolean hasOnlyDefaultTimeLimits(SQLiteDatabase db) {
            Cursor cursor = db.query("time_limits", null, null, null, null, null, null);
            if (cursor != null) {
                try {
                    // An empty table returns false, so the upgrade does not delete anything from
                    // it.
                    if (cursor.moveToFirst()) {
                        int startingHourColumn = cursor.getColumnIndex("c1");
                        int endingHourColumn = cursor.getColumnIndex("c2");
                        do {
                            if (cursor.getInt(startingHourColumn) != 0) {
                                return false;
                            }
                            if (cursor.getInt(endingHourColumn) != 86400) {
                                return false;
                            }
                        } while (cursor.moveToNext());
                        return true;
                    }
                } finally {
                    cursor.close();
                }
            }
            return false;
        }
    }

    ApplicationControlDatabase() {
        // The cipher is created once per instance with the application context and is used for
        // every package-name read and write.
        this.keyMapper = DeviceCipher.getInstance(MobileSecurityApplication.getAppContext());
    }

    @Override
    public final void initHelper() {
        // Replaces the base helper with the nested migrating helper for the named database file;
        // calls that use dbHelper depend on this having run.
        this.dbHelper = new DatabaseHelper(MobileSecurityApplication.getAppContext(), "ApplicationControlSettings.db");
    }

    /**
     * Empties all data tables in one transaction, deleting the tables whose c0 refers to
     * application_list rows before application_list itself; application_control_settings is not
     * touched. On SQLException the method returns and endTransaction rolls everything back.
     */
    public final void clearAll() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("app_usage", null, null);
            db.delete("time_limits", null, null);
            db.delete("daily_limits", null, null);
            db.delete("app_categories", null, null);
            db.delete("application_list", null, null);
            db.delete("categories", null, null);
            db.delete("profile_application_list", null, null);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            return;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Looks up the stored policy for a package. When no row matches, or the query fails, it stores
     * BasedOnCategory for that package, notifies listeners with true and returns BasedOnCategory.
     */
    final AppPolicy getPackagePolicy(String packageName) {
        Cursor resultCursor = queryApplicationList("c0", this.keyMapper.encryptText(packageName));
        AppPolicy policy = AppPolicy.BasedOnCategory;
        if (resultCursor != null) {
            try {
                policy = AppPolicy.fromValue(resultCursor.getInt(resultCursor.getColumnIndex("c1")));
            } finally {
                resultCursor.close();
            }
        } else {
            setApplicationPolicy(packageName, policy);
            notifyListeners(true);
        }
        return policy;
    }

    /**
     * The list is first filled only if it is empty, then each installed package gets its own entry
     * from packagePolicies or the shared default policy; listeners are notified once at the end.
     */
    final void applyPolicyToPackages(Map<String, AppPolicy> packagePolicies, AppPolicy policy) {
        ((DatabaseHelper) this.dbHelper).syncApplicationList(this.dbHelper.getWritableDatabase(), false, false);
        for (PackageInfo packageInfo : ProtectionManager.getInstance().getFeatureStore().getInstalledPackages()) {
            String packageName = packageInfo.packageName;
            setApplicationPolicy(packageName, packagePolicies.containsKey(packageName) ? packagePolicies.get(packageName) : policy);
        }
        notifyListeners(true);
    }

    /**
     * Replaces the whole profile list with the given map inside one transaction. insertRow catches
     * its own SQLException and returns 0, so a failed insert does not stop the remaining inserts
     * or the commit.
     */
    final void saveProfile(Map<String, AppPolicy> applicationPolicies) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("profile_application_list", null, null);
            ContentValues values = new ContentValues();
            for (Map.Entry<String, AppPolicy> entry : applicationPolicies.entrySet()) {
                values.clear();
                values.put("c0", this.keyMapper.encryptText(entry.getKey()));
                values.put("c1", Integer.valueOf(entry.getValue().value));
                insertRow("profile_application_list", values);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            return;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when the package has no profile entry; syncApplicationList relies on that null
     * to apply its AllowWithTimeLimits default.
     */
    final AppPolicy getProfilePolicy(String packageName) {
        AppPolicy policy = null;
        String encryptedPackageName = this.keyMapper.encryptText(packageName);
        Cursor resultCursor = query2("profile_application_list", "c0" + "=?", new String[]{encryptedPackageName}, null);
        if (resultCursor != null) {
            try {
                policy = AppPolicy.fromValue(resultCursor.getInt(resultCursor.getColumnIndex("c1")));
            } finally {
                resultCursor.close();
            }
        }
        return policy;
    }

    final AppPolicy getCategoryPolicy(AppCategory category) {
        // Categories are matched by their numeric code; a category without a row, or a failed
        // query, yields BasedOnCategory.
        Cursor resultCursor = query2("categories", "c0=?", new String[]{String.valueOf(category.code)}, null);
        AppPolicy policy = AppPolicy.BasedOnCategory;
        if (resultCursor != null) {
            try {
                policy = AppPolicy.fromValue(resultCursor.getInt(resultCursor.getColumnIndex("c1")));
            } finally {
                resultCursor.close();
            }
        }
        return policy;
    }

    /**
     * Gathers the day's time windows, daily limit and flag plus the ad-hoc time from the feature
     * store; returns null when DailyTimeLimit rejects the values with InvalidParameterException.
     */
    public final DailyTimeLimit getDayLimits(int day) {
        ArrayList<TimeRange> timeLimits = getTimeLimits(day);
        boolean hasDailyLimit = hasDailyLimit(day);
        int dailyLimit = getDailyLimit(day);
        int adHocTime = ProtectionManager.getInstance().getFeatureStore().getIntSetting(app.core.SettingKey.AD_HOC_TIME);
        DailyTimeLimit dailyTimeLimit = null;
        try {
            dailyTimeLimit = new DailyTimeLimit(day, timeLimits, dailyLimit, hasDailyLimit, adHocTime);
        } catch (InvalidParameterException e) {
        }
        return dailyTimeLimit;
    }

    final int getTotalUsage() {
        int totalUsage = 0;
        Cursor resultCursor = null;
        try {
            // Sums the c1 usage column across all app_usage rows; totalUsage stays 0 when the
            // query fails or returns no row.
            String query = String.format("SELECT SUM(%s) FROM %s", new Object[]{"c1", "app_usage"});
            resultCursor = this.dbHelper.getReadableDatabase().rawQuery(query, null);
            if (resultCursor != null && resultCursor.moveToFirst()) {
                totalUsage = resultCursor.getInt(0);
            }
        } catch (SQLException e) {
            return totalUsage;
        } finally {
            if (resultCursor != null) {
                resultCursor.close();
            }
        }
        return totalUsage;
    }

    /**
     * Resolves the package to its application_list ID and reads c1 from the first app_usage row
     * for it; the result is 0 when the package is unknown or has no usage row.
     */
    final int getUsageTime(String packageName) {
        int timeSpent = 0;
        int packageId = getApplicationId(packageName);
        if (packageId != -1) {
            Cursor resultCursor = query2("app_usage", "c0=?", new String[]{String.valueOf(packageId)}, null);
            if (resultCursor != null) {
                try {
                    timeSpent = resultCursor.getInt(resultCursor.getColumnIndex("c1"));
                } finally {
                    resultCursor.close();
                }
            }
        }
        return timeSpent;
    }

    /**
     * Converts the c2 value of the package's first usage row into a Date by treating it as epoch
     * milliseconds; null when the package or its usage row is missing.
     */
    final Date getLastUsed(String packageName) {
        Date lastUsed = null;
        int packageId = getApplicationId(packageName);
        if (packageId != -1) {
            Cursor resultCursor = query2("app_usage", "c0=?", new String[]{String.valueOf(packageId)}, null);
            if (resultCursor != null) {
                long lastUsedTime;
                try {
                    lastUsedTime = resultCursor.getLong(resultCursor.getColumnIndex("c2"));
                } finally {
                    resultCursor.close();
                }
                lastUsed = new Date(lastUsedTime);
            }
        }
        return lastUsed;
    }

    final boolean syncApplicationList(boolean newRecord, boolean newTransaction) {
        return ((DatabaseHelper) this.dbHelper).syncApplicationList(this.dbHelper.getWritableDatabase(), newRecord, newTransaction);
    }

    /**
     * Counts rows with the policy and, for AllowAlways only, subtracts the size of the feature
     * store's package ID set. Example: 10 AllowAlways rows and 3 IDs give 7. The long count is
     * cast down to int.
     */
    final int countApplications(AppPolicy policy) {
        int count = 0;
        try {
            long queryNumEntries = DatabaseUtils.queryNumEntries(this.dbHelper.getReadableDatabase(), "application_list", "c1=?", new String[]{Integer.toString(policy.value)});
            if (policy == AppPolicy.AllowAlways) {
                queryNumEntries -= ProtectionManager.getInstance().getFeatureStore().getPackageIds().size();
            }
            count = (int) queryNumEntries;
        } catch (SQLException e) {
        }
        return count;
    }

    /**
     * Inserts or updates the package's row so there is one row for it in application_list after
     * the call; a null name does nothing. No listener is notified here.
     */
    final void setApplicationPolicy(String packageName, AppPolicy policy) {
        if (packageName != null) {
            String encryptedPackageName = this.keyMapper.encryptText(packageName);
            Cursor resultCursor = null;
            try {
                ContentValues values = new ContentValues();
                values.put("c0", encryptedPackageName);
                values.put("c1", Integer.valueOf(policy.value));
                resultCursor = queryApplicationList("c0", encryptedPackageName);
                if (resultCursor != null) {
                    updateRows("application_list", "c0=?", new String[]{encryptedPackageName}, values);
                } else {
                    insertRow("application_list", values);
                }
            } finally {
                if (resultCursor != null) {
                    resultCursor.close();
                }
            }
        }
    }

    /**
     * Returns the row's ID, or -1 when the package is not stored or the lookup failed.
     */
    final int getApplicationId(String packageName) {
        Cursor resultCursor = queryApplicationList("c0", this.keyMapper.encryptText(packageName));
        int id = -1;
        if (resultCursor != null) {
            try {
                id = resultCursor.getInt(resultCursor.getColumnIndex("ID"));
            } finally {
                resultCursor.close();
            }
        }
        return id;
    }

    /**
     * Collects every category code linked to the application ID; -1, no rows or a failed query all
     * give an empty set.
     */
    final Set<AppCategory> getCategories(int packageId) {
        Set<AppCategory> categorySet = new HashSet<>();
        if (packageId != -1) {
            Cursor c = query2("app_categories", "c0=?", new String[]{String.valueOf(packageId)}, null);
            if (c != null) {
                try {
                    int cat_col_index = c.getColumnIndex("c1");
                    // The do-while reads the first row without calling moveToFirst because query2
                    // already positioned the cursor there.
                    do {
                        categorySet.add(AppCategory.fromCode(c.getInt(cat_col_index)));
                    } while (c.moveToNext());
                } finally {
                    c.close();
                }
            }
        }
        return categorySet;
    }

    /**
     * Builds one TimeRange per stored window for the day; returns an empty list when the day has
     * none and null when any stored range is rejected by TimeRange.
     */
    private ArrayList<TimeRange> getTimeLimits(int day) {
        ArrayList<TimeRange> timeLimits = new ArrayList<>();
        Cursor c = query2("time_limits", "c0=?", new String[]{String.valueOf(day)}, null);
        if (c != null) {
            try {
                int startCol = c.getColumnIndex("c1");
                int endCol = c.getColumnIndex("c2");
                do {
                    timeLimits.add(new TimeRange(c.getInt(startCol), c.getInt(endCol)));
                } while (c.moveToNext());
            } catch (InvalidParameterException e) {
                return null;
            } finally {
                c.close();
            }
        }
        return timeLimits;
    }

    /**
     * This default is used when the day has no daily_limits row.
     */
    private int getDailyLimit(int day) {
        Cursor c = query2("daily_limits", "c0=?", new String[]{String.valueOf(day)}, null);
        int limitMillis = 86400000;
        if (c != null) {
            try {
                // The limit comes from c1 of the first matching row; a failed query also leaves
                // the 86400000 default.
                limitMillis = c.getInt(c.getColumnIndex("c1"));
            } finally {
                c.close();
            }
        }
        return limitMillis;
    }

    /**
     * True only when the day's first daily_limits row has a non-zero c2; a missing row or failed
     * query gives false.
     */
    private boolean hasDailyLimit(int day) {
        int hasLimit = 0;
        Cursor c = query2("daily_limits", "c0=?", new String[]{String.valueOf(day)}, null);
        if (c != null) {
            try {
                hasLimit = c.getInt(c.getColumnIndex("c2"));
            } finally {
                c.close();
            }
        }
        if (hasLimit != 0) {
            return true;
        }
        return false;
    }

    /**
     * The number of stored applications that have the given policy; 0 when the query fails.
     */
    final int getPolicyCount(AppPolicy policy) {
        int count = 0;
        try {
            // Unlike countApplications, no installed package IDs are subtracted for AllowAlways.
            count = (int) DatabaseUtils.queryNumEntries(this.dbHelper.getReadableDatabase(), "application_list", "c1=?", new String[]{Integer.toString(policy.value)});
        } catch (SQLException e) {
        }
        return count;
    }

    /**
     * The column name is joined into the WHERE text as given, so callers must pass a real column;
     * only the value is bound as an argument.
     */
    final Cursor queryApplicationList(String columnName, String value) {
        return query2("application_list", columnName + "=?", new String[]{value}, null);
    }

    /**
     * Returns a cursor positioned on the first row, or null when nothing matched or the query failed.
     */
    final Cursor query2(String table, String where, String[] args, String orderBy) {
        Cursor c;
        try {
            c = this.dbHelper.getReadableDatabase().query(table, null, where, args, null, null, orderBy);
            // Callers read columns straight away and use null to mean no match, so an empty result
            // is closed here and never returned.
            if (!c.moveToFirst()) {
                c.close();
                c = null;
            }
        } catch (SQLException e) {
            c = null;
        }
        return c;
    }

    /**
     * Returns the number of changed rows, or 0 when the update throws SQLException.
     */
    final int updateRows(String table, String where, String[] args, ContentValues values) {
        int rowCount = 0;
        try {
            rowCount = this.dbHelper.getWritableDatabase().update(table, values, where, args);
        } catch (SQLException e) {
        }
        return rowCount;
    }

    /**
     * Returns the new row ID from SQLiteDatabase.insert, or 0 when it throws SQLException.
     */
    final long insertRow(String table, ContentValues values) {
        long resultId = 0;
        try {
            resultId = this.dbHelper.getWritableDatabase().insert(table, null, values);
        } catch (SQLException e) {
        }
        return resultId;
    }

    /**
     * Returns the number of deleted rows, or 0 when the delete throws SQLException.
     */
    final int deleteRows(String table, String where, String[] args) {
        int rowsDeleted = 0;
        Object[] logArgs = new Object[]{table, where, Arrays.deepToString(args)};
        try {
            rowsDeleted = this.dbHelper.getWritableDatabase().delete(table, where, args);
        } catch (SQLException e) {
        }
        return rowsDeleted;
    }

    /**
     * Decrypts each matching c0 value in row order; if the query throws SQLException, the names
     * gathered so far are returned.
     */
    final ArrayList<String> getPackageNames(String where, String[] args) {
        ArrayList<String> packageNames = new ArrayList<>();
        Cursor resultCursor = null;
        try {
            resultCursor = this.dbHelper.getReadableDatabase().query("application_list", new String[]{"c0"}, where, args, null, null, null);
            for (boolean hasContent = resultCursor.moveToFirst(); hasContent; hasContent = resultCursor.moveToNext()) {
                packageNames.add(this.keyMapper.decryptText(resultCursor.getString(0)));
            }
        } catch (SQLException e) {
            return packageNames;
        } finally {
            if (resultCursor != null) {
                resultCursor.close();
            }
        }
        return packageNames;
    }

    /**
     * Static so onUpgrade can call it on a backup table; true when any row in that table has the
     * AllowWithTimeLimits policy, false when none match or the query fails.
     */
    static boolean hasTimeLimitApps(SQLiteDatabase db, String applicationControlTable) {
        boolean hasTimeLimits;
        Cursor cursor = null;
        String[] selectionArgs = new String[]{Integer.toString(AppPolicy.AllowWithTimeLimits.value)};
        try {
            cursor = db.query(applicationControlTable, new String[]{"c0"}, "c1=?", selectionArgs, null, null, null);
            hasTimeLimits = cursor.moveToFirst();
        } catch (SQLException e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasTimeLimits;
    }

    /**
     * Calls each registered listener on the caller's thread, in queue order, with the given value.
     */
    final void notifyListeners(boolean value) {
        for (BooleanCallback listener : this.listeners) {
            listener.onResult(value);
        }
    }
}
