/*
 * Declares the store of app-control state that the rest of the package reads and updates. It
 * covers per-package policies, usage and last-seen dates, per-day time limits, bed time, ad hoc
 * time, typed settings keyed by SettingKey, and change listeners. TimeLimitSetting.applyTimeLimits
 * writes into it through setPolicy and setDayLimit. AppPolicy gives each policy a fixed integer so
 * it can be stored and read back as a number.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AppControlSettings {
    void addListener(BooleanCallback callback);
    void deletePackage(String packageName);
    int getRemainingTime();
    int getTotalUsage();
    int getBedTimeEnd(Calendar date);
    DailyTimeLimit getDayLimits(int day);
    List<String> getPackageNames();
    Set<String> getPackageIds();
    Set<String> getAllPackageNames();
    AppPolicy getPolicy(String packageName, String pkgCategories);
    int getIntSetting(SettingKey key);
    int getPolicyCount(AppPolicy policy);
    int getSecondsUntilBedTime(Calendar date);
    int getAdHocTime();
    boolean isUnlisted(String packageName);
    boolean isBedTime(Calendar date);
    boolean isSettingEnabled(SettingKey key);
    boolean hasMalfunction();
    boolean removeSettingListener(ValueCallback callback);
    boolean resetUsageIfNewDay();
    void removeListener(BooleanCallback callback);
    void applyDefaultPolicy(String packageName);
    void reload();
    void setAdHocTime(int adHocTime);
    void setDayLimit(DailyTimeLimit dayLimit);
    void setPolicy(String packageName, AppPolicy policy);
    void setPolicyForAll(Map<String, AppPolicy> packageNames, AppPolicy policy);
    void setSettings(Map<SettingKey, Object> settings);
    void setIntSetting(SettingKey intSetting, int i);
    void setBoolSetting(SettingKey boolSetting, boolean newValue);

    void setTimeLimitsEnabled(boolean state);
    void flush();
    void resetAll();


    boolean addSettingListener(ValueCallback<SettingKey> callback);
    boolean isLoaded();
    int getUsageTime(String packageName);
    List<PackageInfo> getInstalledPackages();
    void setMalfunction(boolean state);
    ArrayList<String> getBlockedPackages();
    boolean isServiceRunning(Context actx);
    void setLastSeen(String packageName, Date date);
    Date getLastSeen(String packageName);
    void setCounter(String name, int value);
    void setNotify(boolean newValue);
    boolean updateEnabled(boolean newValue);
    boolean isTimeLimitsEnabled();

    /**
     * Each policy carries a fixed integer for storage, and fromValue maps such an integer back to
     * a policy.
     */
    enum AppPolicy {
        BasedOnCategory(-1),
        BlockAlways(0),
        AllowAlways(1),
        AllowWithTimeLimits(2);

        /**
         * Lookup from stored integer to policy, filled once by the static block, which runs after
         * all enum constants exist.
         */
        private static final SparseArray<AppPolicy> byValue = new SparseArray<>();
        final int value;

        static {
            AppPolicy[] policies = values();
            for (AppPolicy policy : policies) {
                byValue.put(policy.value, policy);
            }
        }

        AppPolicy(int value) {
            this.value = value;
        }

        /**
         * Returns the policy for a stored integer; an unknown number such as 5 falls back to
         * BasedOnCategory instead of failing.
         */
        public static AppPolicy fromValue(int value) {
            AppPolicy policy = byValue.get(value);
            return policy == null ? BasedOnCategory : policy;
        }
    }
}
