/*
 * Static helpers set one AlarmManager alarm that sends a broadcast to ScanSchedulerReceiver,
 * either at the next configured scan time or 10 seconds from now, and switch the Wi-Fi
 * connectivity receiver together with the pending flag. setAlarm first cancels the current alarm
 * through cancelScanAlarm, so each new call replaces the alarm that was set before it. Instances
 * hold a separate set of identifying string fields shown by toString; the static scheduling
 * methods do not use them.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.format.Time;

import com.telteno.antivirus.ScanSchedulerReceiver;
import com.telteno.core.WifiConnectivityChangeReceiver;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

import app.core.ScanTimeUtils.DateUtils2;

import java.util.Calendar;

public final class ScanScheduler {

    /**
     * Places the trigger in the current period, on today for daily, on the configured weekday of
     * this week for weekly, or on the 1st of this month for monthly, at the configured hour and
     * minute. If that time has passed, one period is added. For example, a monthly scan at 02:00
     * checked on the 15th is first set to the 1st of this month, which has passed, so it moves to
     * the 1st of next month.
     */
    public static synchronized void scheduleNextScan() {
        SecureStore settings = ApplicationSettings.loadCache();
        int scanFreq = settings.getInt(Key.SCAN_FREQUENCY);
        Time scanTime = DateUtils2.parseTime(settings.getString(Key.SCAN_TIME));
        Calendar cCurrent = Calendar.getInstance();
        Calendar cTrigger = Calendar.getInstance();

        // The above initialized calendars will locate on current time
        // depending on the scan frequency the next scan may be
        // very close in time also overlapping in days (e.g. current
        // time 11:53 and scan time is 00:10 for daily scan)
        // To ensure scan to trigger on the right day, set the value
        // then check if the scan time has already passed; if so, move
        // the trigger forward by one period
        int additonalField = Calendar.DATE;
        cTrigger.set(Calendar.MONTH, cCurrent.get(Calendar.MONTH));

        int setAddition = 0;
        // Any other frequency keeps today's date with an addition of 0, so a time that has passed
        // is not moved forward.
        switch (scanFreq) {
        case 1: // daily
            additonalField = Calendar.DATE;
            setAddition = 1;
            break;
        case 2: // weekly
            int scanDay = settings.getInt(Key.SCAN_DAY);
            cTrigger.set(Calendar.DAY_OF_WEEK, scanDay);
            // Adding 7 to DAY_OF_WEEK moves the trigger one week ahead.
            additonalField = Calendar.DAY_OF_WEEK;
            setAddition = 7;
            break;
        case 3: // monthly
            cTrigger.set(Calendar.DATE, 1);
            additonalField = Calendar.MONTH;
            setAddition = 1;
            break;
        }
        cTrigger.set(Calendar.HOUR_OF_DAY, scanTime.hour);
        cTrigger.set(Calendar.MINUTE, scanTime.minute);
        cTrigger.set(Calendar.SECOND, 0);
        cTrigger.set(Calendar.MILLISECOND, 0);

        // A delay from now, not an absolute time; setAlarm adds it back to the current time.
        long triggerTime = cTrigger.getTime().getTime() - System.currentTimeMillis();
        if (triggerTime < 0) { // past the scan date, schedule for same next
            cTrigger.add(additonalField, setAddition);
            triggerTime = cTrigger.getTime().getTime() - System.currentTimeMillis();
        }
        setAlarm(triggerTime);
    }

    public static synchronized void scheduleScanSoon() {
        setAlarm(10 * 1000); // milliseconds to start in
    }

    /**
     * Builds the same broadcast PendingIntent that setAlarm uses (same receiver, action and
     * request code 0), cancels any alarm set with it, and returns it for reuse.
     */
    public static synchronized PendingIntent cancelScanAlarm() {
        Context context = MobileSecurityApplication.getAppContext();
        Intent intent = new Intent(context, ScanSchedulerReceiver.class);
        intent.setAction("lieuy ,b");
        PendingIntent scanScheduleIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Cancel any pending scan alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null && scanScheduleIntent != null) {
            alarmManager.cancel(scanScheduleIntent);
        }
        return scanScheduleIntent;
    }

    /**
     * Writes the pending flag as a raw JSON boolean and sets the Wi-Fi receiver to match, writing
     * the component state only when it differs. Unlike the other static methods, it is not
     * synchronized.
     */
    public static void setScheduledScanEnabled(Context context, boolean enabled) {
        SecureStore settings = ApplicationSettings.loadCache();
        settings.putRaw(Key.SCHEDULED_SCAN_PENDING,
                settings.gson.toJson(Boolean.valueOf(enabled), boolean.class));
        ComponentName compName = new ComponentName(context, WifiConnectivityChangeReceiver.class);
        final PackageManager packageManager = context.getPackageManager();
        int requiredState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        if (packageManager.getComponentEnabledSetting(compName) != requiredState) {
            packageManager.setComponentEnabledSetting(compName,
                    requiredState,
                    PackageManager.DONT_KILL_APP);
        }
    }

    private static void setAlarm(long pending) {
        PendingIntent scanScheduleIntent = cancelScanAlarm();

        // Set scan schedule using the AlarmManager
        AlarmManager alarmManager = (AlarmManager) MobileSecurityApplication
                .getAppContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null && scanScheduleIntent != null) {
            // RTC uses wall-clock time and does not wake a sleeping device; the alarm fires at the
            // current time plus pending.
            alarmManager.set(AlarmManager.RTC,
                    Calendar.getInstance().getTimeInMillis() + pending,
                    scanScheduleIntent);
        }
    }

    public String appBundleId;
    public String executionId;
    public String installationId;
    public Boolean limitAdTrackingEnabled;
    public String betaDeviceToken;
    public String buildId;
    public String osVersion;
    public String deviceModel;
    public String appVersionCode;
    public String appVersionName;
    private String cachedString;

    public ScanScheduler() {
    }

    public ScanScheduler(String appBundleId, String executionId, String installationId,
            Boolean limitAdTrackingEnabled, String betaDeviceToken, String buildId,
            String osVersion, String deviceModel, String appVersionCode, String appVersionName) {
        this.appBundleId = appBundleId;
        this.executionId = executionId;
        this.installationId = installationId;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        this.betaDeviceToken = betaDeviceToken;
        this.buildId = buildId;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
        this.appVersionCode = appVersionCode;
        this.appVersionName = appVersionName;
    }

    @Override
    public final String toString() {
        // Built on the first call and reused, so field changes made after that do not appear in
        // the result.
        if (this.cachedString == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("appBundleId=").append(this.appBundleId);
            sb.append(", executionId=").append(this.executionId);
            sb.append(", installationId=").append(this.installationId);
            sb.append(", limitAdTrackingEnabled=").append(this.limitAdTrackingEnabled);
            sb.append(", betaDeviceToken=").append(this.betaDeviceToken);
            sb.append(", buildId=").append(this.buildId);
            sb.append(", osVersion=").append(this.osVersion);
            sb.append(", deviceModel=").append(this.deviceModel);
            sb.append(", appVersionCode=").append(this.appVersionCode);
            sb.append(", appVersionName=").append(this.appVersionName);
            this.cachedString = sb.toString();
        }
        return this.cachedString;
    }
}
