/*
 * Decides which installed apps a parental-control feature may open, and when, from policies,
 * category rules, daily time limits, bed-time ranges and usage counters. Flags and numbers go
 * through a DefaultSettings store as Gson JSON strings. Package, category, time-limit and usage
 * rows live in an ApplicationControlDatabase. Package listings start from launcher activities and
 * remove a set of packages that are never controlled. getPolicy gives any package with no row a
 * default through applyDefaultPolicy before reading its stored policy. Bed-time queries turn a
 * Calendar into seconds since midnight and compare that value with the TimeRange lists for the day
 * of the week.
 */
package app.core;

import android.arch.lifecycle.AlwaysAllowedPackages;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.browser.BrowserActivity;
import com.telteno.common.PackageUtility;
import com.telteno.ms.dis.DisManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.ScanTimeUtils.DateUtils2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Methods that touch the database, such as getPolicy and setDayLimit, are synchronized on this
 * instance, so their read-then-write steps do not interleave; the package-listing and bed-time
 * queries are not synchronized.
 */
public final class AppControlManager implements AppControlSettings {
    /**
     * Upper bound for the daily allowance in getRemainingTime: 24 × 60 × 60 × 1000.
     */
    private static final int MILLISECONDS_PER_DAY = 86400000;
    /**
     * Length of a day in seconds; bed-time code uses it both for day arithmetic and as the end
     * value of a range that runs to midnight.
     */
    private static final int SECONDS_PER_DAY = 86400;
    /**
     * getPolicy compares an activity class of this app against this name to put the built-in
     * browser under time limits.
     */
    private final String browserClassName;
    private final Context context;
    /**
     * Every write goes through putRaw with a Gson-encoded value, so reads must use the store's
     * typed getters and not the raw string.
     */
    private final DefaultSettings settings = new DefaultSettings();
    private final ApplicationControlDatabase database = new ApplicationControlDatabase();
    /**
     * Read from the global application context, not from the constructor argument; this app is
     * removed from the controllable set and handled separately in getPolicy.
     */
    private final String ownPackageName;


    public AppControlManager(Context context) {
        this.context = context;
        this.ownPackageName = MobileSecurityApplication.getAppContext().getPackageName();
        this.browserClassName = BrowserActivity.class.getName();
    }

    @Override
    public final synchronized boolean isServiceRunning(Context context) {
        // Both the parental-control feature and the stored APPLICATION_CONTROL_ENABLED flag must
        // be on; either one alone reports the service as not running.
        boolean z = ProtectionFeature.PARENTAL_CONTROL.isEnabled(context) && this.settings.getBoolean(SettingKey.APPLICATION_CONTROL_ENABLED);
        return z;
    }

    @Override
    public final void setNotify(boolean z) {
        // The flag reaches ActivityControlService only as an intent extra; startService starts the
        // service if needed and hands it this intent.
        Intent intent = new Intent(this.context, ActivityControlService.class);
        intent.putExtra("com.telteno.activitymonitor.extra.enableApplicationControlling", z);
        this.context.startService(intent);
    }

    @Override
    public final void setBoolSetting(SettingKey key, boolean value) {
        // The boolean is serialised to JSON before storage, which is how updateEnabled and the
        // other setters write flags too.
        this.settings.putRaw(key, this.settings.gson.toJson(Boolean.valueOf(value), Boolean.TYPE));
    }

    @Override
    public final boolean isSettingEnabled(SettingKey settingKey) {
        return this.settings.getBoolean(settingKey);
    }

    @Override
    public final void setIntSetting(SettingKey settingKey, int value) {
        this.settings.putRaw(settingKey, this.settings.gson.toJson(Integer.valueOf(value), Integer.TYPE));
    }

    @Override
    public final void setSettings(Map<SettingKey, Object> valueMap) {
        // Unlike the typed setters, the map is passed to putAll as it is, without Gson encoding
        // here.
        this.settings.putAll(valueMap);
    }

    @Override
    public final int getIntSetting(SettingKey settingKey) {
        return this.settings.getInt(settingKey);
    }

    @Override
    public final List<String> getPackageNames() {
        // Intersects the launchable, controllable packages with those whose stored policy column
        // c1 holds the AllowAlways value, so allowed but non-launchable or excluded packages are
        // left out; the order follows the HashSet and is unspecified.
        Set<String> controllablePackages = getControllablePackages();
        List<String> allowedPackages = this.database.getPackageNames("c1=?", new String[]{Integer.toString(AppPolicy.AllowAlways.value)});
        List<String> arrayList = new ArrayList<>();
        for (String str : controllablePackages) {
            if (allowedPackages.contains(str)) {
                arrayList.add(str);
            }
        }
        return arrayList;
    }

    @Override
    public final Set<String> getAllPackageNames() {
        // The result is the never-controlled set from getPackageIds with each installed
        // application's package name added, so it holds both excluded and ordinary packages once
        // each.
        Set packageIds = getPackageIds();
        List arrayList = new ArrayList();
        Iterator it = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA).iterator();
        while (it.hasNext()) {
            ApplicationInfo applicationInfo = (ApplicationInfo) it.next();
            if (!packageIds.contains(applicationInfo.packageName)) {
                arrayList.add(applicationInfo.packageName);
            }
        }
        packageIds.addAll(arrayList);
        return packageIds;
    }

    /**
     * Packages that are never controlled: the platform, dialer, emergency call handler, SMS,
     * contacts picker, system UI and the packages from AlwaysAllowedPackages.collect.
     */
    @Override
    public final Set<String> getPackageIds() {
        // Builds the exclusion set from fixed package names plus the packages that resolve the
        // dial, emergency-call, SMS-compose and contact-pick intents, so the default handlers on
        // the device are covered.
        Set hashSet = new HashSet();
        hashSet.add("android");
        addResolvedPackages(this.context, new Intent("android.intent.action.DIAL"), hashSet);
        Intent intent = new Intent("android.intent.action.CALL_EMERGENCY");
        // The emergency-call intent carries a tel: URI so that activities filtering on that scheme
        // are matched.
        intent.setData(Uri.fromParts("tel", "112", null));
        addResolvedPackages(this.context, intent, hashSet);
        hashSet.add("com.google.android.talk");
        addResolvedPackages(this.context, new Intent("android.intent.action.SENDTO", Uri.parse("sms:")), hashSet);
        for (String add : AlwaysAllowedPackages.collect(this.context)) {
            hashSet.add(add);
        }
        hashSet.add("com.google.android.googlequicksearchbox");
        hashSet.add("com.android.systemui.navigationbar");
        hashSet.add("com.android.systemui");
        hashSet.add("com.android.keyguard");
        addResolvedPackages(this.context, new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), hashSet);
        return hashSet;
    }

    /**
     * Adds the package of each component that SystemInfoHelper.getSystemComponents returns for the
     * activities resolving the intent; a null or empty query result adds nothing to the set.
     */
    private static void addResolvedPackages(Context context, Intent intent, Set<String> set) {
        List<ComponentName> systemComponents;
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, 65536);
        if (queryIntentActivities == null || queryIntentActivities.size() == 0) {
            systemComponents = null;
        } else {
            systemComponents = SystemInfoHelper.getSystemComponents(packageManager, queryIntentActivities);
        }
        if (systemComponents != null) {
            for (ComponentName componentName : systemComponents) {
                componentName.getPackageName();
                set.add(componentName.getPackageName());
            }
        }
    }

    @Override
    public final List<PackageInfo> getInstalledPackages() {
        PackageManager packageManager = this.context.getPackageManager();
        Set controllablePackages = getControllablePackages();
        List linkedList = new LinkedList();
        List installedPackages = packageManager.getInstalledPackages(128);
        Iterator it = installedPackages.iterator();
        while (it.hasNext()) {
            PackageInfo packageInfo = (PackageInfo) it.next();
            if (controllablePackages.contains(packageInfo.packageName)) {
                linkedList.add(packageInfo);
            }
        }
        Object[] objArr = new Object[]{Integer.valueOf(installedPackages.size()), Integer.valueOf(controllablePackages.size()), Integer.valueOf(linkedList.size())};
        return linkedList;
    }

    /**
     * Controllable packages are those with a launcher activity, minus the exclusion set, the
     * system settings app, this app and every installed browser; several launcher activities of
     * one package collapse to one entry.
     */
    private Set<String> getControllablePackages() {
        PackageManager packageManager = this.context.getPackageManager();
        Set packageIds = getPackageIds();
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, 0);
        Set hashSet = new HashSet();
        for (ResolveInfo resolveInfo : queryIntentActivities) {
            String str = resolveInfo.activityInfo.packageName;
            if (!packageIds.contains(str) && !"com.android.settings".equals(str)) {
                hashSet.add(str);
            }
        }
        hashSet.remove(this.ownPackageName);
        hashSet.removeAll(PackageUtility.getInstalledBrowsers(this.context));
        return hashSet;
    }

    @Override
    public final void reload() {
        // Only marks FORCE_REFRESH_APPS; the next updateEnabled(true) passes the flag to
        // syncApplicationList and clears it once that sync succeeds.
        this.settings.putRaw(SettingKey.FORCE_REFRESH_APPS, this.settings.gson.toJson(Boolean.valueOf(true), Boolean.TYPE));
    }

    @Override
    public final synchronized void addListener(BooleanCallback booleanCallback) {
        // The contains check keeps a callback from being registered twice and so notified twice
        // per change.
        if (!this.database.listeners.contains(booleanCallback)) {
            this.database.listeners.add(booleanCallback);
        }
    }

    @Override
    public final synchronized void removeListener(BooleanCallback booleanCallback) {
        this.database.listeners.remove(booleanCallback);
    }

    @Override
    public final synchronized boolean addSettingListener(ValueCallback<SettingKey> valueCallback) {
        return this.settings.addListener(valueCallback);
    }

    @Override
    public final synchronized boolean removeSettingListener(ValueCallback valueCallback) {
        return this.settings.removeListener(valueCallback);
    }

    @Override
    public final boolean isLoaded() {
        // Reads the same flag as isServiceRunning but without checking whether the
        // parental-control feature is enabled.
        return this.settings.getBoolean(SettingKey.APPLICATION_CONTROL_ENABLED);
    }

    @Override
    public final void resetAll() {
        // Runs the same list sync as updateEnabled, with the first argument true and no forced
        // refresh.
        this.database.syncApplicationList(true, false);
    }

    @Override
    public final synchronized boolean updateEnabled(boolean z) {
        // Enabling first syncs the application list; if that sync fails the method returns false
        // and leaves both APPLICATION_CONTROL_ENABLED and FORCE_REFRESH_APPS as they were, so a
        // later call retries. Disabling skips the sync.
        if (z) {
            boolean z2 = this.settings.getBoolean(SettingKey.FORCE_REFRESH_APPS);
            if (!this.database.syncApplicationList(false, z2)) {
                return false;
            } else {
                this.settings.putRaw(SettingKey.FORCE_REFRESH_APPS, this.settings.gson.toJson(Boolean.valueOf(false), Boolean.TYPE));
            }
        }
        this.settings.putRaw(SettingKey.APPLICATION_CONTROL_ENABLED, this.settings.gson.toJson(Boolean.valueOf(z), Boolean.TYPE));
        return true;
    }

    @Override
    public final boolean isTimeLimitsEnabled() {
        return this.settings.getBoolean(SettingKey.TIME_LIMITS_ENABLED);
    }

    @Override
    public final void setTimeLimitsEnabled(boolean z) {
        this.settings.putRaw(SettingKey.TIME_LIMITS_ENABLED, this.settings.gson.toJson(Boolean.valueOf(z), Boolean.TYPE));
    }

    @Override
    public final synchronized ArrayList<String> getBlockedPackages() {
        // Unlike getPackageNames, the rows are not intersected with the installed, launchable
        // packages.
        return this.database.getPackageNames("c1=?", new String[]{Integer.toString(AppPolicy.BlockAlways.value)});
    }

    @Override
    public final synchronized void flush() {
        // Clears the settings store and every table together, so flags and the rows they describe
        // do not disagree.
        this.settings.clear();
        this.database.clearAll();
    }

    @Override
    public final synchronized AppPolicy getPolicy(String str, String str2) {
        AppPolicy appPolicy;
        // For this app, str2 is an activity class name: the browser activity is time-limited and
        // any other activity of this app is always allowed. With a null class name this app goes
        // through the database path like any other package.
        if (str2 != null && str.equals(this.ownPackageName)) {
            boolean isBrowser = this.browserClassName.equals(str2);
            Object[] objArr = new Object[]{this.ownPackageName, str2, this.browserClassName, Boolean.valueOf(isBrowser)};
            if (isBrowser) {
                appPolicy = AppPolicy.AllowWithTimeLimits;
            } else {
                appPolicy = AppPolicy.AllowAlways;
            }
        } else {
            // A package with no application_list row is first given a default policy through
            // applyDefaultPolicy, so the lookup below finds an entry.
            if (isUnlisted(str)) {
                applyDefaultPolicy(str);
            }
            ApplicationControlDatabase applicationControlDatabase = this.database;
            appPolicy = applicationControlDatabase.getPackagePolicy(str);
            // BasedOnCategory is resolved here and starts from BlockAlways, so a package with no
            // id or with no categories ends up blocked.
            if (appPolicy == AppPolicy.BasedOnCategory) {
                appPolicy = AppPolicy.BlockAlways;
                int applicationId = applicationControlDatabase.getApplicationId(str);
                if (applicationId != -1) {
                    Set<AppCategory> categories = applicationControlDatabase.getCategories(applicationId);
                    if (categories.size() > 0) {
                        // The most restrictive category policy wins; BlockAlways ends the search.
                        AppPolicy combinedPolicy = AppPolicy.AllowAlways;
                        for (AppCategory category : categories) {
                            appPolicy = applicationControlDatabase.getCategoryPolicy(category);
                            // The switch is on the running combined result. For categories with
                            // AllowAlways then AllowWithTimeLimits, the first step keeps
                            // AllowAlways and the second keeps AllowWithTimeLimits, so the package
                            // is time-limited. A category policy of BasedOnCategory under
                            // AllowAlways becomes AllowAlways.
                            switch (combinedPolicy) {
                                case BasedOnCategory:
                                    break;
                                case AllowAlways:
                                    if (appPolicy != AppPolicy.AllowWithTimeLimits && appPolicy != AppPolicy.BlockAlways) {
                                        appPolicy = combinedPolicy;
                                    }
                                    break;
                                case AllowWithTimeLimits:
                                    if (appPolicy != AppPolicy.BlockAlways) {
                                        appPolicy = combinedPolicy;
                                    }
                                    break;
                                case BlockAlways:
                                    appPolicy = combinedPolicy;
                                    break;
                                default:
                                    appPolicy = AppPolicy.AllowAlways;
                                    break;
                            }
                            if (appPolicy == AppPolicy.BlockAlways) {
                                return appPolicy;
                            }
                            combinedPolicy = appPolicy;
                        }
                        appPolicy = combinedPolicy;
                    }
                }
            }
        }
        return appPolicy;
    }

    @Override
    public final synchronized void setPolicy(String str, AppPolicy appPolicy) {
        // Listeners get true here, whereas usage updates in setCounter send false.
        this.database.setApplicationPolicy(str, appPolicy);
        this.database.notifyListeners(true);
    }

    @Override
    public final synchronized void setPolicyForAll(Map<String, AppPolicy> map, AppPolicy appPolicy) {
        this.database.saveProfile(map);
        this.database.applyPolicyToPackages(map, appPolicy);
    }

    /**
     * Chooses the default policy for a newly seen package. Packages from
     * AlwaysAllowedPackages.collect are always
     * allowed. Signed-in parental setups use the profile policy, or BLOCK_NEW_APPS when no profile
     * policy is stored. Otherwise BLOCK_NEW_APPS picks between BlockAlways and AllowAlways.
     */
    @Override
    public final synchronized void applyDefaultPolicy(String str) {
        AppPolicy appPolicy;
        // z first records membership in the always-allowed list; in the signed-in branch it is
        // reused to mark a package blocked by BLOCK_NEW_APPS, so that its hash is queued in the
        // third list.
        boolean z = false;
        SecureStore loadCache = ApplicationSettings.loadCache();
        Iterator it = AlwaysAllowedPackages.collect(this.context).iterator();
        while (it.hasNext()) {
            if (((String) it.next()).equals(str)) {
                z = true;
                break;
            }
        }
        if (z) {
            appPolicy = AppPolicy.AllowAlways;
        } else if (loadCache.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            if (this.settings.getBoolean(SettingKey.HAS_APP_CONTROL_CONSENT)) {
                appPolicy = this.database.getProfilePolicy(str);
                // With no stored profile policy, the signed-in default for a package that is not
                // blocked is AllowWithTimeLimits, not the AllowAlways used when not signed in.
                if (appPolicy == null) {
                    if (this.settings.getBoolean(SettingKey.BLOCK_NEW_APPS)) {
                        z = true;
                        appPolicy = AppPolicy.BlockAlways;
                    } else {
                        appPolicy = AppPolicy.AllowWithTimeLimits;
                        z = false;
                    }
                } else {
                    z = false;
                }
                DisManager.getInstance();
                // With DisManager consent the new package is queued as an item, and its hash is
                // also queued when it was blocked by default. Any exception while queueing is
                // caught, so the policy is still stored below.
                if (DisManager.hasUserConsent()) {
                    try {
                        PackageInfoWrapper packageInfoWrapper = new PackageInfoWrapper(str);
                        ArrayList<PackageInfoWrapper> arrayList = new ArrayList<>();
                        arrayList.add(packageInfoWrapper);
                        ArrayList<String> arrayList2 = new ArrayList<>();
                        if (z) {
                            arrayList2.add(packageInfoWrapper.packageHash);
                        }
                        DisManager.enqueuePendingItems(arrayList, null, arrayList2);
                    } catch (Exception e) {
                    }
                }
            } else {
                // Signed in but without app-control consent, new packages get time limits.
                appPolicy = AppPolicy.AllowWithTimeLimits;
            }
        } else if (this.settings.getBoolean(SettingKey.BLOCK_NEW_APPS)) {
            appPolicy = AppPolicy.BlockAlways;
        } else {
            appPolicy = AppPolicy.AllowAlways;
        }
        // setPolicy also notifies listeners, so each default assignment is announced.
        setPolicy(str, appPolicy);
    }

    @Override
    public final synchronized DailyTimeLimit getDayLimits(int i) {
        // The argument is a Calendar day-of-week value, 1 to 7, as the callers pass
        // calendar.get(7).
        return this.database.getDayLimits(i);
    }

    @Override
    public final synchronized void setDayLimit(DailyTimeLimit dailyTimeLimit) {
        Cursor cursor = null;
        ApplicationControlDatabase applicationControlDatabase = this.database;
        int i = dailyTimeLimit.day;
        ArrayList<TimeRange> timeRanges = dailyTimeLimit.timeRanges;
        // Replaces the day's ranges outright: old time_limits rows for the day are deleted, then
        // one row per range is inserted with c0 = day, c1 = start, c2 = end.
        applicationControlDatabase.deleteRows("time_limits", "c0=?", new String[]{String.valueOf(i)});
        for (TimeRange timeRange : timeRanges) {
            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("c0", Integer.valueOf(i));
            contentValues2.put("c1", Integer.valueOf(timeRange.start));
            contentValues2.put("c2", Integer.valueOf(timeRange.end));
            applicationControlDatabase.insertRow("time_limits", contentValues2);
        }
        int dailyLimit = dailyTimeLimit.dailyLimit;
        boolean z = dailyTimeLimit.dailyLimitEnabled;
        ContentValues contentValues = new ContentValues();
        contentValues.put("c0", Integer.valueOf(i));
        contentValues.put("c1", Integer.valueOf(dailyLimit));
        contentValues.put("c2", Boolean.valueOf(z));
        String[] selectionArgs = new String[]{String.valueOf(i)};
        try {
            // The daily_limits row is updated when query2 returns a cursor and inserted when it
            // returns null, which this code treats as no row for the day.
            cursor = applicationControlDatabase.query2("daily_limits", "c0=?", selectionArgs, null);
            if (cursor != null) {
                applicationControlDatabase.updateRows("daily_limits", "c0=?", selectionArgs, contentValues);
            } else {
                applicationControlDatabase.insertRow("daily_limits", contentValues);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Any change to a day's limits drops the ad-hoc extra time granted earlier.
        ProtectionManager.getInstance().getFeatureStore().setIntSetting(SettingKey.AD_HOC_TIME, 0);
    }

    @Override
    public final synchronized int getAdHocTime() {
        Number number = this.settings.getInt(SettingKey.AD_HOC_TIME);
        // A missing value reads as zero extra time.
        return number != null ? number.intValue() : 0;
    }

    @Override
    public final synchronized void setAdHocTime(int i) {
        this.settings.putRaw(SettingKey.AD_HOC_TIME, this.settings.gson.toJson(Integer.valueOf(i), Integer.TYPE));
    }

    @Override
    public final synchronized int getTotalUsage() {
        return this.database.getTotalUsage();
    }

    private synchronized void clearUsage() {
        // Deleting every app_usage row clears the per-app counters and last-seen times at once;
        // ad-hoc time is reset with them.
        this.database.deleteRows("app_usage", null, null);
        this.settings.putRaw(SettingKey.AD_HOC_TIME, this.settings.gson.toJson(Integer.valueOf(0), Integer.TYPE));
    }

    @Override
    public final synchronized boolean resetUsageIfNewDay() {
        boolean z = false;
        synchronized (this) {
            // TimeTracker supplies the current calendar, and the newest last-seen time in
            // app_usage stands for the last usage.
            Calendar calendar = TimeTracker.getCalendar(this.context);
            Date lastUsageDate = getLastUsageDate();
            // Usage counters are reset once the last recorded usage is from another day.
            if (lastUsageDate == null || !DateUtils2.isSameDay(calendar.getTime(), lastUsageDate)) {
                clearUsage();
                z = true;
            }
        }
        return z;
    }

    @Override
    public final synchronized int getUsageTime(String str) {
        return this.database.getUsageTime(str);
    }

    @Override
    public final synchronized void setCounter(String str, int i) {
        Cursor cursor = null;
        ApplicationControlDatabase applicationControlDatabase = this.database;
        // A package with no application_list row is ignored and no listener is notified.
        int applicationId = applicationControlDatabase.getApplicationId(str);
        if (applicationId != -1) {
            try {
                String[] strArr = new String[]{String.valueOf(applicationId)};
                cursor = applicationControlDatabase.query2("app_usage", "c0=?", strArr, null);
                ContentValues contentValues = new ContentValues();
                contentValues.put("c0", Integer.valueOf(applicationId));
                contentValues.put("c1", Integer.valueOf(i));
                // A new row starts with last-seen 0; an existing row keeps its stored c2 timestamp
                // and only the counter in c1 changes.
                contentValues.put("c2", Integer.valueOf(0));
                if (cursor != null) {
                    contentValues.put("c2", Long.valueOf(cursor.getLong(cursor.getColumnIndex("c2"))));
                    applicationControlDatabase.updateRows("app_usage", "c0=?", strArr, contentValues);
                } else {
                    applicationControlDatabase.insertRow("app_usage", contentValues);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            applicationControlDatabase.notifyListeners(false);
        }
    }

    private synchronized Date getLastUsageDate() {
        // Sorting by c2 descending puts the latest last-seen time, in epoch milliseconds, first; a
        // null cursor means no usage rows.
        Cursor query2 = this.database.query2("app_usage", null, null, "c2 DESC");
        if (query2 == null) {
            return null;
        }
        long j = query2.getLong(query2.getColumnIndex("c2"));
        query2.close();
        return new Date(j);
    }

    @Override
    public final synchronized Date getLastSeen(String str) {
        return this.database.getLastUsed(str);
    }

    @Override
    public final synchronized void setLastSeen(String str, Date date) {
        Cursor cursor = null;
        ApplicationControlDatabase applicationControlDatabase = this.database;
        int applicationId = applicationControlDatabase.getApplicationId(str);
        if (applicationId != -1) {
            try {
                String[] strArr = new String[]{String.valueOf(applicationId)};
                cursor = applicationControlDatabase.query2("app_usage", "c0=?", strArr, null);
                ContentValues contentValues = new ContentValues();
                contentValues.put("c0", Integer.valueOf(applicationId));
                // Mirror of setCounter: c2 becomes the given time, the existing counter in c1 is
                // kept, and a new row starts at 0. No listener is notified.
                contentValues.put("c1", Integer.valueOf(0));
                contentValues.put("c2", Long.valueOf(date.getTime()));
                if (cursor != null) {
                    contentValues.put("c1", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("c1"))));
                    applicationControlDatabase.updateRows("app_usage", "c0=?", strArr, contentValues);
                } else {
                    applicationControlDatabase.insertRow("app_usage", contentValues);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public final synchronized void deletePackage(String str) {
        // The removal is reported to DisManager as a hashed package name only when both the
        // app-control consent and the DisManager consent are present.
        if (this.settings.getBoolean(SettingKey.HAS_APP_CONTROL_CONSENT)) {
            DisManager.getInstance();
            if (DisManager.hasUserConsent()) {
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add(PackageInfoWrapper.hashPackageName(str));
                DisManager.enqueuePendingItems(null, arrayList, null);
            }
        }
        ApplicationControlDatabase applicationControlDatabase = this.database;
        int applicationId = applicationControlDatabase.getApplicationId(str);
        if (applicationId != -1) {
            String[] strArr = new String[]{String.valueOf(applicationId)};
            // Category rows go first, then the application_list row with the same id; both are
            // keyed by the id and not by the name.
            applicationControlDatabase.deleteRows("app_categories", "c0=?", strArr);
            applicationControlDatabase.deleteRows("application_list", "ID=?", strArr);
        }
    }

    @Override
    public final synchronized boolean isUnlisted(String str) {
        boolean z = false;
        synchronized (this) {
            ApplicationControlDatabase applicationControlDatabase = this.database;
            // application_list stores names encrypted by keyMapper, so the lookup must encrypt the
            // name the same way; a null cursor means no row.
            Cursor queryApplicationList = applicationControlDatabase.queryApplicationList("c0", applicationControlDatabase.keyMapper.encryptText(str));
            if (queryApplicationList == null) {
                z = true;
            }
            if (queryApplicationList != null) {
                queryApplicationList.close();
            }
        }
        return z;
    }

    @Override
    public final synchronized int getRemainingTime() {
        int remainingTime;
        TimeTracker.getInstance();
        // calendar.get(7) is the day of the week, the key the day limits are stored under.
        DailyTimeLimit dayLimits = getDayLimits(TimeTracker.getCalendar(this.context).get(7));
        if (dayLimits != null) {
            // Daily limit plus ad-hoc time, capped at one day, minus today's total usage. For
            // example 3,600,000 + 600,000 with usage 4,000,000 leaves 200,000. The result can go
            // negative, and with no limits for the day it is minus the usage.
            remainingTime = Math.min(dayLimits.dailyLimit + dayLimits.adHocTime, (int) MILLISECONDS_PER_DAY);
        } else {
            remainingTime = 0;
        }
        remainingTime -= getTotalUsage();
        return remainingTime;
    }

    @Override
    public final synchronized boolean hasMalfunction() {
        return this.settings.getBoolean(SettingKey.MALFUNCTION_STATUS);
    }

    @Override
    public final synchronized void setMalfunction(boolean z) {
        this.settings.putRaw(SettingKey.MALFUNCTION_STATUS, this.settings.gson.toJson(Boolean.valueOf(z), Boolean.TYPE));
    }

    @Override
    public final boolean isBedTime(Calendar calendar) {
        // Hours, minutes and seconds become seconds since midnight, e.g. 21:30:15 gives 77415.
        // Both range ends are inclusive.
        int i = ((calendar.get(11) * 3600) + (calendar.get(12) * 60)) + calendar.get(13);
        Iterator it = getDayLimits(calendar.get(7)).timeRanges.iterator();
        while (it.hasNext()) {
            TimeRange timeRange = (TimeRange) it.next();
            if (i >= timeRange.start && i <= timeRange.end) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int getSecondsUntilBedTime(Calendar calendar) {
        // -1 means the moment already lies inside a bed-time range.
        if (isBedTime(calendar)) {
            return -1;
        }
        int i;
        int i2 = calendar.get(7);
        // Today's ranges are scanned in list order for the first start after now, e.g. now 72000
        // and a range at 79200 give 7200. Otherwise i4 holds the seconds left today.
        int i3 = ((calendar.get(11) * 3600) + (calendar.get(12) * 60)) + calendar.get(13);
        int i4 = 0;
        // Looks ahead up to a week for the start of the next bed-time range.
        for (int i5 = 0; i5 < 7; i5++) {
            // Days wrap past 7, so day 6 plus 3 becomes day 2.
            i = i2 + i5;
            if (i > 7) {
                i -= 7;
            }
            List list = getDayLimits(i).timeRanges;
            if (i2 == i) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    TimeRange timeRange = (TimeRange) it.next();
                    if (timeRange.start > i3) {
                        return timeRange.start - i3;
                    }
                }
                i4 = 86400 - i3;
            } else if (list.size() > 0) {
                // On a later day the first listed range counts. For example 14400 seconds left
                // today plus a start at 3600 tomorrow gives 18000, and each empty day in between
                // adds 86400.
                return i4 + ((TimeRange) list.get(0)).start;
            } else {
                i4 += SECONDS_PER_DAY;
            }
        }
        return -1;
    }

    @Override
    public final int getBedTimeEnd(Calendar calendar) {
        int i;
        int i2;
        // Returns the second of the day at which the current bed-time stretch ends. Ranges that
        // follow on directly, with start equal to the previous end + 1, are merged. The result is
        // -1 outside any range.
        if (isBedTime(calendar)) {
            i = calendar.get(7);
            Iterator it = getDayLimits(i).timeRanges.iterator();
            i2 = -1;
            while (it.hasNext()) {
                TimeRange timeRange = (TimeRange) it.next();
                // Range bounds are inclusive seconds since midnight, the same comparison used by
                // isBedTime.
                int i3 = ((calendar.get(11) * 3600) + (calendar.get(12) * 60)) + calendar.get(13);
                if (i3 < timeRange.start || i3 > timeRange.end) {
                    // Only ranges listed after the current one can extend it. With ranges
                    // [0..3600] and [3601..7200] at 1800, the end moves from 3600 to 7200.
                    if (i2 >= 0 && i2 + 1 == timeRange.start) {
                        i2 = timeRange.end;
                    }
                } else {
                    i2 = timeRange.end;
                }
            }
            // A range ending at midnight may continue into the next day's ranges.
            if (i2 == SECONDS_PER_DAY) {
                // The next day wraps from 7 to 1. Its ranges continue the stretch only if the
                // first one starts at 0: today ending at 86400 with tomorrow's [0..25200] returns
                // 25200, a second of the following day.
                for (TimeRange timeRange2 : getDayLimits(i < 7 ? i + 1 : 1).timeRanges) {
                    if (i2 == SECONDS_PER_DAY && timeRange2.start != 0) {
                        break;
                    }
                    if ((i2 == SECONDS_PER_DAY && timeRange2.start == 0) || i2 + 1 == timeRange2.start) {
                        i2 = timeRange2.end;
                    }
                }
            }
        } else {
            i2 = -1;
        }
        return i2;
    }

    @Override
    public final int getPolicyCount(AppPolicy appPolicy) {
        // The count comes from the database's stored policies, with no filtering by installed or
        // launchable packages.
        return this.database.getPolicyCount(appPolicy);
    }
}
