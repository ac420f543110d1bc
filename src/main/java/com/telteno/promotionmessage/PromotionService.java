package com.telteno.promotionmessage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.Time;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.util.Calendar;
import java.util.Date;

import app.core.MetadataValueReader;
import app.core.NotificationHelper;
import app.core.TimeSpan;

/**
 * This service will be invoked at specific time interval to send promotion message to user.
 */
public class PromotionService extends Service
{
    /**
     * Constructor
     */
    public PromotionService()
    {
        super();
    }

    /**
     * Schedule the promotion service.
     */
    public static synchronized void schedule(final Context ct)
    {
        // The service is started with the schedule-only flag, so it only re-arms the alarm and
        // never shows the notification.
        Intent schedulingIntent = new Intent(ct, PromotionService.class);
        schedulingIntent.putExtra(EXTRA_NAME_SCHEDULE_ONLY, true);
        ct.startService(schedulingIntent);
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        super.onStartCommand(intent, flags, startId);

        ApplicationSettings applicationSettings = ApplicationSettings.loadCache();
        // Once the promotion URL has been opened, every later start stops at once and nothing is
        // scheduled again.
        if (applicationSettings.getBoolean(ApplicationSettings.Key.PROMOTION_MESSAGE_URL_LAUNCHED))
        {
            stopSelf(startId);
            return START_STICKY;
        }

        // A restart after the process was killed passes a null intent, and there is nothing to act
        // on then.
        if (intent == null)
        {
            stopSelf(startId);
            return START_STICKY;
        }

        MetadataValueReader metadata = FsmsUpdateInformation.getInstance(this).buildPromotionMessage();
        String launchUrl = intent.getStringExtra(EXTRA_NAME_LAUNCH_URL);
        boolean scheduleOnly = intent.getBooleanExtra(EXTRA_NAME_SCHEDULE_ONLY, false);

        if (metadata != null)
        {
            // The URL must match the current metadata URI, so a stale notification for an older
            // promotion never opens a page.
            if (launchUrl != null
                    && launchUrl.equals(metadata.uri.toString()))
            {
                // Launch promotion url since user has tapped notification.
                Intent launchPromotionUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl));
                launchPromotionUrl.addCategory(Intent.CATEGORY_BROWSABLE);
                // The activity is started from a service context, which has no task of its own and
                // needs this flag.
                launchPromotionUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(launchPromotionUrl);

                // Disable scheduled promotion after successful launching of promotion url & set this flag to true.
                applicationSettings.setScheduledPromotionTime(new Date(0));
                // From here on the URL-launched check at the top short-circuits every start, which
                // ends the promotion for good.
                applicationSettings.setPromotionMessageUrlLaunched(true);
            }
            else if (!scheduleOnly)
            {
                // Show notification about promotion pop up.
                NotificationHelper helper = new NotificationHelper(MobileSecurityApplication.getAppContext());
                // A fixed id of -18 is used, so cancelling first leaves at most one promotion
                // notification on screen.
                helper.notificationManager.cancel(-18);
                helper.showNotification(-18, metadata.name, metadata.uri.toString());

                // If everything is normal, schedule next alarm.
                if (metadata != null)
                {
                    // A zero or negative delay means the next show time is past the end date, so
                    // no alarm is set.
                    final long delayMillis = computeDelayMillis(metadata);
                    if (delayMillis > 0)
                    {
                        scheduleAlarm(PromotionService.this, delayMillis);
                    }
                }
            }
            else
            {
                // If everything is normal, schedule next alarm.
                if (metadata != null)
                {
                    final long delayMillis = computeDelayMillis(metadata);
                    if (delayMillis > 0)
                    {
                        scheduleAlarm(PromotionService.this, delayMillis);
                    }
                }
            }
        }
        stopSelf(startId);

        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // not binding
        return null;
    }

    /**
     * Setup an alarm to start the service again after time specified.
     *
     * @param ct     Context.
     * @param millis Time after which the service would be started.
     */
    private static boolean scheduleAlarm(Context ct, long millis)
    {
        boolean success = false;
        AlarmManager alarmManager = (AlarmManager)ct.getSystemService(Context.ALARM_SERVICE);
        Intent serviceTemplate = new Intent(ct, PromotionService.class);
        // FLAG_CANCEL_CURRENT replaces any earlier pending alarm intent, so only one alarm is ever
        // pending. The template carries no extras, so the alarm start shows the notification and
        // then schedules the next one.
        PendingIntent pendingService = PendingIntent.getService(ct, 0, serviceTemplate,
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (alarmManager != null && pendingService != null)
        {
            Calendar c = Calendar.getInstance();
            long calValue = c.getTimeInMillis() + millis;

            // RTC does not wake the device, so the alarm fires at the next wake after this time.
            alarmManager.set(AlarmManager.RTC, calValue, pendingService);
            ApplicationSettings applicationSettings = ApplicationSettings.loadCache();
            // The stored time is what computeDelayMillis compares with on the next start.
            applicationSettings.setScheduledPromotionTime(new Date(calValue));

            // On successful scheduling, we change return success flag.
            success = true;
        }
        return success;
    }

    /**
     * Compute the delay in time when the next notification event should be scheduled.
     *
     * @param metadata Promotion metadata.
     * @return Time in millisecond.
     */
    private static long computeDelayMillis(MetadataValueReader metadata)
    {
        Calendar calendar = Calendar.getInstance();
        Time promotionTime = metadata.time;
        long millisToday = calendar.getTime().getTime();

        // Get the scheduled promotion time from the settings.
        ApplicationSettings applicationSettings = ApplicationSettings.loadCache();
        Date scheduledPromotionTime = applicationSettings.getDate(ApplicationSettings.Key.SCHEDULED_PROMOTION_TIME);
        // A stored value of 0 means nothing is scheduled. It is set after the URL launch and is
        // checked below.
        long millisScheduledPromotion = scheduledPromotionTime.getTime();

        // Number of days when promotion pop up should be shown.
        int days = 0;

        if (millisToday < metadata.startDate.getTime())
        {
            // The promotion has not started yet, so we compute the number of days
            // until its start date.
            Date startDate = metadata.startDate;
            Date todayDate = calendar.getTime();
            // Integer division drops the partial day. For example, 2.5 days until the start gives
            // days = 2, and the hour is then set to the promotion time.
            days = (int)(new TimeSpan(startDate.getTime() - todayDate.getTime()).milliseconds / (86400 * 1000));
        }
        else if (millisScheduledPromotion == 0)
        {
            // We check whether the current time is greater than the promotion time.
            // When the current time is greater than the promotion time, then we add one day.
            int currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE) + 2;
            int scheduleTime = promotionTime.hour * 100 + promotionTime.minute;

            // Show promotion pop up only after today.
            days = currentTime > scheduleTime ? 1 : 0;
        }
        else if (millisScheduledPromotion > millisToday)
        {
            // First check if scheduled promotion is in future.
            return millisScheduledPromotion - millisToday;
        }
        else if (millisScheduledPromotion <= millisToday)
        {
            // Add count days to scheduled promotion days.
            days = days + metadata.count;
        }

        // The date comes from the current moment, and the hour, minute, second and millisecond are
        // replaced with the promotion time.
        Calendar alarmClock = Calendar.getInstance();
        alarmClock.add(Calendar.DATE, days);
        alarmClock.set(Calendar.HOUR_OF_DAY, promotionTime.hour);
        alarmClock.set(Calendar.MINUTE, promotionTime.minute);
        alarmClock.set(Calendar.SECOND, 0);
        alarmClock.set(Calendar.MILLISECOND, 0);

        // If alarm set time date is greater than the promotion end date then we return
        // negative number so that alarm is never set.
        if (alarmClock.getTime().getTime() > metadata.endDate.getTime())
        {
            // The caller takes any value of zero or less as "do not schedule".
            return -1;
        }

        // This can come out zero or negative when the computed day is today and the time has
        // already passed. The caller then skips scheduling.
        long millis = alarmClock.getTime().getTime() - System.currentTimeMillis();
        return millis;
    }

    public static final String EXTRA_NAME_LAUNCH_URL = "com.telteno.promotionmessage.notify.launchUrl";
    public static final String EXTRA_NAME_SCHEDULE_ONLY = "com.telteno.promotionmessage.notify.scheduleOnly";

}
