package app.core;

import com.telteno.ms.settings.ApplicationSettings;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public final class UpdateScheduler extends UpdateAlarmScheduler
{
  private final Random random = new Random(System.currentTimeMillis());

  @Override
  public final long getDelayMillis()
  {
    SecureStore localSettingsStore = ApplicationSettings.loadCache();
    Calendar localCalendar = Calendar.getInstance();
    Date localDate1 = localSettingsStore.getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
    Date localDate2 = localSettingsStore.getDate(ApplicationSettings.Key.SCHEDULED_UPDATE_TIME);
    long l3;
    // A zero date counts as unset; only when both the last update and a scheduled time exist is
    // the stored schedule used, and the result may be negative if that time has passed.
    if ((localDate1.getTime() != 0L) && (localDate2.getTime() != 0L))
    {
      DateFormat.getDateTimeInstance().format(localDate2);
      l3 = localDate2.getTime() - localCalendar.getTime().getTime();
    }
    else
    {
      long l2 = localCalendar.getTimeInMillis();
      // Base time is 24 hours from now, so 1440 minutes.
      localCalendar.add(Calendar.MINUTE, 1440);
      // After a previous update, spread the next one over a random window
      if (localDate1.getTime() != 0L)
      {
        // Random offset of 0 to 32399 seconds, just under nine hours.
        int i = this.random.nextInt(32400);
        // Shift back 3 hours, then forward up to nine, so the next run lands 21 to about 30 hours
        // from now.
        localCalendar.add(Calendar.HOUR_OF_DAY, -3);
        localCalendar.add(Calendar.SECOND, i);
      }
      DateFormat.getDateTimeInstance().format(localCalendar.getTime());
      l3 = localCalendar.getTime().getTime() - l2;
    }
    return l3;
  }
}
