/*
 * Runs as a sticky Android service that keeps a foreground protection notification in step with
 * licence, profile and feature state, and also handles daily time-limit housekeeping.
 * Feature-store callbacks, protection state changes and start commands all lead to the same
 * debounced step: a what=1 message posted two seconds later unless one is already queued.
 * handleMessage turns that message into a status code and then either shows a foreground
 * notification or starts and stops foreground again. The same events recompute whether a low-time
 * toast is due, and they re-arm or cancel an alarm that restarts this service with
 * reset_daily_limit_action just after midnight. Listeners and the package receiver are registered
 * in onCreate and removed in onDestroy.
 */
package com.telteno.ms.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.toasts.FsmsToastTimeLimits;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.Calendar;

import app.core.AppControlSettings;
import app.core.AppEnvironment;
import app.core.BooleanCallback;
import app.core.DailyTimeLimit;
import app.core.LicenseManager;
import app.core.LicenceInfo;
import app.core.NotificationData;
import app.core.NotificationHelper;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.RemoteCommandHandler;
import app.core.SettingKey;
import app.core.SecureStore;
import app.core.SystemInfoHelper;
import app.core.TimeTracker;
import app.core.ValueCallback;

public class ProtectionService extends Service implements BooleanCallback, ValueCallback, Handler.Callback, ProtectionManager.StateListener {
    private Handler handler;
    /**
     * Set when the low-time toast has been shown, so it appears once per low-time spell. It is
     * cleared when available time leaves the 1 to 300 second window, when bedtime starts, or when
     * limits are off.
     */
    private boolean timeToastShown;
    /**
     * Cached PendingIntent for the midnight reset alarm. It is built lazily in scheduleDailyReset
     * and kept so cancelDailyReset can cancel that same alarm; it stays null until the first
     * schedule.
     */
    private PendingIntent dailyResetIntent;
    /**
     * Restarts the service when this application's package changes.
     */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The changed package's name is the scheme-specific part of the package: data URI.
            String id = intent.getData().getSchemeSpecificPart();
            // Events for other packages are ignored; for this app the service is started again
            // through a plain startService.
            if (context.getPackageName().equals(id)) {
                ProtectionService.startProtection(context, false);
            }
        }
    };

    public ProtectionService() {
    }

    @Override
    public final void onValue(Object value) {
        // A value that is not a SettingKey would throw ClassCastException here.
        SettingKey key = (SettingKey) value;
        // Only these two toggles trigger a refresh; every other key is ignored.
        if (key == SettingKey.TIME_LIMITS_ENABLED || key == SettingKey.APPLICATION_CONTROL_ENABLED) {
            // Debounce: while a refresh message is pending, further events fold into it, so the
            // notification is rebuilt two seconds after the first event of a burst.
            if (handler != null && !handler.hasMessages(1)) {
                handler.sendEmptyMessageDelayed(1, 2000);
            }
            updateToastState();
            scheduleDailyReset();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler(this);

        // Hears changes to installed packages; the receiver narrows them to this app's own
        // package.
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addDataScheme("package");

        registerReceiver(packageReceiver, packageFilter);

        // Registers for both feature-store callbacks, onResult for changes and onValue for setting
        // keys; onDestroy removes both.
        AppControlSettings featureStore = ProtectionManager.getInstance().getFeatureStore();
        featureStore.addListener(this);
        featureStore.addSettingListener(this);
        
        // Arms or cancels the midnight reset right away, based on the current profile and today's
        // limit.
        scheduleDailyReset();

        // Below state 32 the service waits for the manager to reach it; onStateChanged then
        // unregisters and queues a refresh.
        if (ProtectionManager.getInstance().protectionState < 32) {
            ProtectionManager.getInstance().addListener(this);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(packageReceiver);

        AppControlSettings featureStore = ProtectionManager.getInstance().getFeatureStore();
        featureStore.removeListener(this);
        featureStore.removeSettingListener(this);
        ProtectionManager.getInstance().removeListener(this);

        // Cancels the pending alarm so it does not start the service again after destruction.
        cancelDailyReset();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        // A sticky restart by the system delivers a null intent, which is treated as a normal
        // start.
        if (intent != null) {
            action = intent.getAction();
        }
        if (!TextUtils.isEmpty(action) && action.equals("reset_daily_limit_action")) {
            // The midnight alarm lands here. Usage is cleared if the day has rolled over, then the
            // next night's alarm is armed, because a set() alarm fires only once.
            ProtectionManager.getInstance().getFeatureStore().resetUsageIfNewDay();
            scheduleDailyReset();
        } else {
            // Any other start only asks for a debounced notification refresh.
            if (handler != null && !handler.hasMessages(1)) {
                handler.sendEmptyMessageDelayed(1, 2000);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only by start commands and callbacks.
        return null;
    }

    @Override
    public final void onResult(boolean value) {
        // Every feature-store change, whatever the boolean, refreshes the notification, the toast
        // state and the reset alarm.
        if (handler != null && !handler.hasMessages(1)) {
            handler.sendEmptyMessageDelayed(1, 2000);
        }
        updateToastState();
        scheduleDailyReset();
    }

    /**
     * Available time is today's daily limit plus ad hoc time, capped at 24 h, minus total usage,
     * in seconds. It is then lowered to the seconds left before bedtime when that figure is known
     * and smaller. Example: a limit of 3,600,000 ms plus 600,000 ms ad hoc, with 3,960,000 ms
     * used, gives 240 s. With bedtime 1,000 s away it stays 240 s, and the toast says (240+30)/60
     * = 4 minutes.
     */
    private void updateToastState() {
        AppControlSettings featurestore = ProtectionManager.getInstance().getFeatureStore();
        if (featurestore.isServiceRunning(this) && featurestore.isTimeLimitsEnabled()) {
            // Calculate remaining time
            Calendar calendar = TimeTracker.getCalendar(this);
            DailyTimeLimit limit = featurestore.getDayLimits(calendar.get(Calendar.DAY_OF_WEEK));
            boolean ad_hoc_enabled = limit.dailyLimitEnabled;
            int daily_limit = limit.dailyLimit;
            int ad_hoc_limit = limit.adHocTime;
            int ad_hoc_time = featurestore.getTotalUsage();
            daily_limit = (daily_limit + ad_hoc_limit);
            // Maximum considered daily time limit may only be 24h
            daily_limit = Math.min(daily_limit, 24 * 60 * 60 * 1000);
            // Converts ms to seconds by integer division; the result goes negative once usage
            // passes the limit.
            int ad_hoc_time_left = (daily_limit - ad_hoc_time) / 1000;

            // A negative result means no bedtime bound applies, so it is skipped below.
            int remaining = featurestore.getSecondsUntilBedTime(calendar);
            if (remaining >= 0 && ad_hoc_time_left >= remaining) {
                ad_hoc_time_left = remaining;
            }

            // If child has time available, but has less than 5 minutes to use (or 300 seconds)
            // Note: a negative remaining value is not used as a limit
            if (!featurestore.isBedTime(calendar)
                    && (ad_hoc_enabled || (remaining >= 0))
                    && (ad_hoc_time_left > 0) && (ad_hoc_time_left <= 300)) {
                // The toast fires only on entering the window; later calls inside it do nothing
                // until the flag is cleared.
                if (!timeToastShown) {
                    // Ad-hoc and remaining minutes to use:
                    // 4,1 minutes = 4 minutes
                    // 3,9 are rounded to 4
                    int minutes = (ad_hoc_time_left + 30) / 60;
                    (new FsmsToastTimeLimits(minutes)).show();
                    timeToastShown = true;
                }
            } else {
                // Leaving the window re-arms the toast for the next time available time falls to
                // five minutes or less.
                timeToastShown = false;
            }
        } else {
            timeToastShown = false;
        }
    }
    
    /**
     * Arms a one-shot alarm for 00:01 tomorrow only for a child profile whose daily limit is
     * enabled today; every other path cancels any existing alarm. The delay is computed on the
     * TimeTracker calendar and added to elapsed realtime, so wall-clock changes after arming do
     * not move it.
     */
    private void scheduleDailyReset() {
        AppControlSettings featurestore = ProtectionManager.getInstance().getFeatureStore();
        SecureStore settings = ApplicationSettings.loadCache();
        boolean isChildUser = settings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);
        Calendar calendar = null;
        if (isChildUser) {
            // Today's weekday for the limit check comes from the default calendar, while the delay
            // below uses the TimeTracker calendar.
            calendar = Calendar.getInstance();
            DailyTimeLimit limit = featurestore.getDayLimits(calendar.get(Calendar.DAY_OF_WEEK));
            if (limit.dailyLimitEnabled) {
                calendar = TimeTracker.getCalendar(this);
                // Trigger the reset intent one minute after midnight
                Calendar midnight = (Calendar)calendar.clone();
                midnight.add(Calendar.DAY_OF_YEAR, 1);
                midnight.set(Calendar.HOUR_OF_DAY, 0);
                midnight.set(Calendar.MINUTE, 1);
                midnight.set(Calendar.SECOND, 0);
                midnight.set(Calendar.MILLISECOND, 0);
                // Example: at 23:30:00 the target is 00:01:00 the next day, so diff is 31 minutes,
                // or 1,860,000 ms.
                long diff = midnight.getTimeInMillis() - calendar.getTimeInMillis();
                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                // The PendingIntent is created once and reused, so a later set() replaces the
                // earlier alarm instead of adding another.
                if (dailyResetIntent == null) {
                    Intent intent = new Intent(getApplicationContext(), ProtectionService.class);
                    intent.setAction("reset_daily_limit_action");
                    dailyResetIntent =
                            PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
                if (alarmManager != null && dailyResetIntent != null) {
                    alarmManager.set(
                            AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + diff,
                            dailyResetIntent);
                }
            } else {
                calendar = null;
            }
        }
        // A null calendar marks both non-scheduling cases: the profile is not a child, or there is
        // no daily limit today.
        if (calendar == null) {
            cancelDailyReset();
        }
    }
    
    private void cancelDailyReset() {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // Before the first schedule there is no cached intent, so nothing is cancelled.
        if (alarmManager != null && dailyResetIntent != null) {
            alarmManager.cancel(dailyResetIntent);
        }
    }

    @Override
    public final void onStateChanged(int state) {
        // The listener removes itself once state 32 is reached and queues a notification refresh.
        if (ProtectionManager.getInstance().protectionState >= 32) {
            ProtectionManager.getInstance().removeListener(this);
            if (handler != null && !handler.hasMessages(1)) {
                handler.sendEmptyMessageDelayed(1, 2000);
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what != 1) {
            // Returning false leaves other message codes unhandled by this callback.
            return false;
        }
        boolean canRun;
        AppEnvironment appEnvironment = AppEnvironment.getInstance();
        LicenseManager licenseManager = LicenseManager.getInstance();
        LicenceInfo licenseStatus = licenseManager.buildStatusInfo();
        ServiceState effectiveState = licenseManager.getEffectiveState();
        boolean b = AppEnvironment.isLicenceUsable(licenseStatus, effectiveState)
                || AppEnvironment.MODE_UNKNOWN == 0;

        // canRun is false whenever parental control is enabled, even with a usable licence.
        canRun = b && !ProtectionFeature.PARENTAL_CONTROL.isEnabled(appEnvironment.appContext);

        ProtectionServiceConfiguration configuration = new ProtectionServiceConfiguration(
                canRun, ProtectionFeature.BROWSING_PROTECTION.isEnabled(this), ProtectionFeature.PARENTAL_CONTROL.isEnabled(this),
                LicenseManager.getInstance().buildStatusInfo().state, ProtectionManager.getInstance().userProfile.isRestricted());
        // -1 means no specific message; licence states not listed in the switch keep it.
        int statusCode = -1;

        // Valid and trial licences always resolve a feature code. Expiring, free and expired
        // states do so only when canRun is false; otherwise they show -2 or -20.
        switch (configuration.licenseState) {
            case Valid:
            case Trial:
                statusCode = resolveStatusCode(configuration);
                break;
            case ExpiresSoon:
            case ExpiresVerySoon:
                if (!configuration.canRun)
                    statusCode = resolveStatusCode(configuration);
                else
                    statusCode = -2;
                break;
            case Free:
            case Expired:
                if (!configuration.canRun)
                    statusCode = resolveStatusCode(configuration);
                else
                    statusCode = -20;
                break;

        }

        // Argument slots are indexed by FamilyRulesField ordinal, and slots left unset stay null.
        Object[] mArgs = new Object[NotificationHelper.FamilyRulesField.values().length];
        if (statusCode == -45) {
            AppControlSettings mAppControlSettings = ProtectionManager.getInstance().getFeatureStore();
            // For -45 the arguments describe today's family rules: remaining time, whether limits
            // are on, bedtime with its end time, and whether a daily limit is set.
            mArgs[NotificationHelper.FamilyRulesField.TIME_REMAINING.ordinal()] = mAppControlSettings.getRemainingTime();
            mArgs[NotificationHelper.FamilyRulesField.IS_TIME_LIMITS_ENABLED.ordinal()] = mAppControlSettings.isTimeLimitsEnabled();

            // is bed time
            Calendar calendar = TimeTracker.getCalendar(this);
            if (mAppControlSettings.isServiceRunning(this)
                    && mAppControlSettings.isTimeLimitsEnabled()
                    && mAppControlSettings.isBedTime(calendar)) {
                mArgs[NotificationHelper.FamilyRulesField.IS_BED_TIME.ordinal()] = true;
                // End time
                long diff = mAppControlSettings.getBedTimeEnd(calendar) * 1000;
                mArgs[NotificationHelper.FamilyRulesField.END_TIME_OF_BED_TIME.ordinal()] = DateUtils.formatDateTime(this, diff, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR);
            } else {
                mArgs[NotificationHelper.FamilyRulesField.IS_BED_TIME.ordinal()] = false;
            }
            // is daily limit enabled
            DailyTimeLimit mDailyTimeLimit = mAppControlSettings.getDayLimits(calendar.get(Calendar.DAY_OF_WEEK));
            mArgs[NotificationHelper.FamilyRulesField.IS_DAILY_LIMIT_ENABLED.ordinal()] = mDailyTimeLimit.dailyLimitEnabled;
        }

        // fall back to the default notification
        if (statusCode == -1 && ProtectionManager.getInstance().protectionState < 32) {
            // Applies only while protection state is below 32 and no other code was found.
            statusCode = -23;
        }

        if (statusCode != -1) {
            Context context = MobileSecurityApplication.getAppContext();
            NotificationHelper notificationHelper = new NotificationHelper(context);

            NotificationData notificationData;
            notificationData = notificationHelper.createMessage(statusCode, mArgs);

            // Tapping the notification fires a pending intent built for the same status code.
            notificationData.contentIntent = RemoteCommandHandler.createPendingIntent(
                    notificationHelper.context, statusCode);
            // The notification id is always -23, so each refresh replaces the same notification.
            startForeground(-23,
                    notificationHelper.buildNotification(notificationData));
        } else {
            NotificationHelper notificationHelper = new NotificationHelper(MobileSecurityApplication.getAppContext());
            // With nothing to report the service still enters foreground once;
            // stopForeground(true) then drops the notification and leaves the service running in
            // the background.
            startForeground(-23, notificationHelper.buildNotification(notificationHelper.createMessage(-23, mArgs)));
            stopForeground(true);
        }
        return true;
    }

    /**
     * Resolve the message code
     *
     * @param configuration current protection configuration
     * @return message code to show in notification
     */
    private static int resolveStatusCode(ProtectionServiceConfiguration configuration)

    {
        AppEnvironment appEnvironment = AppEnvironment.getInstance();
        // Parent mode means a non-empty parent product id.
        boolean isParentMode = !appEnvironment.getParentProductId().isEmpty();
        // Checks run in order: a child profile in parent mode gets -45 or -47 depending on
        // parental control. Without a parent id, parental control alone gives -45. After that a
        // restricted profile gives -46, browsing protection below Android M gives -44, and
        // everything else gives -1.
        if (isParentMode &&
                ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
            if (ParentalControlSettings.getInstance().isParentalControlEnabled()) {
                return -45;
            } else {
                return -47;
            }
        }
        if (appEnvironment.getParentProductId().isEmpty() && ParentalControlSettings.getInstance().isParentalControlEnabled()) {
            return -45;
        }
        if (configuration.childProfileRestricted) {
            return -46;
        }

        // browsing protection before Android M
        if (configuration.browsingEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return -44;
        }
        return -1;
    }

    /**
     * With checkIsServiceAlive false the service is started through startService. With true, it is
     * started only if not already running, and as a foreground service; handleMessage calls
     * startForeground in both of its branches.
     */
    public static void startProtection(Context context, boolean checkIsServiceAlive) {
        Intent intent = new Intent(context, ProtectionService.class);
        if (!checkIsServiceAlive) {
            context.startService(intent);
        } else if (!SystemInfoHelper.isServiceRunning(context, ProtectionService.class)) {
            ContextCompat.startForegroundService(context, intent);
        }
    }

    public static void startProtection(Context context) {
        startProtection(context, false);
    }

    /**
     * Snapshot of the inputs for one notification refresh, read by the licence-state switch and by
     * resolveStatusCode.
     */
    public static class ProtectionServiceConfiguration {
        boolean canRun;
        boolean childProfileRestricted;
        boolean browsingEnabled;
        private boolean parentalControlEnabled;
        LicenceInfo.State licenseState;
        private boolean pendingRestart;

        public ProtectionServiceConfiguration(boolean canRun, boolean browsingEnabled, boolean parentalControlEnabled, LicenceInfo.State licenseState, boolean childProfileRestricted) {
            this.canRun = canRun;
            this.browsingEnabled = browsingEnabled;
            this.parentalControlEnabled = parentalControlEnabled;
            this.licenseState = licenseState;
            this.pendingRestart = false;
            this.childProfileRestricted = childProfileRestricted;
        }
    }
}
