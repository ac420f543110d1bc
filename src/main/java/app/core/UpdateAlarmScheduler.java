/*
 * Turns a delay into a one-shot wall-clock alarm that starts UpdaterService with service type 1,
 * and stores the alarm's target time in the cached settings. The singleton is created eagerly when
 * the class loads. Subclasses only supply getDelayMillis: scheduleNext asks for that delay and
 * hands it to scheduleAfter, which does all the work. A successful schedule also detaches
 * UpdateManager from ConnectivityMonitor.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.updater.UpdaterService;

import java.util.Calendar;
import java.util.Date;

/**
 * Schedules the next update as a wall-clock alarm that starts the updater service.
 */
public abstract class UpdateAlarmScheduler {
	/**
	 * The singleton is the concrete UpdateScheduler subclass, which supplies the delay.
	 */
	private static UpdateAlarmScheduler instance = new UpdateScheduler();

	/**
	 * Read once, while the eager singleton is built at class load; every later call uses this same
	 * context.
	 */
	private Context context = MobileSecurityApplication.getAppContext();

	private final int alarmType;

	public static synchronized UpdateAlarmScheduler getInstance() {
		return instance;
	}

	protected UpdateAlarmScheduler() {

		alarmType = AlarmManager.RTC;
	}

	public final boolean scheduleNext() {
		final long ms = getDelayMillis();
		return scheduleAfter(ms);
	}

	/**
	 * Returns false, with no alarm set and nothing stored, when either the alarm service or the
	 * pending intent is unavailable. The target is the current time plus ms, so a delay of 0
	 * targets now and a negative delay targets a time already past.
	 */
	public final boolean scheduleAfter(long ms) {
		boolean scheduled = false;
		final Intent intent = new Intent(context, UpdaterService.class);
		intent.putExtra("com.telteno.updater.UpdaterService.SERVICE_TYPE", 1);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so only the latest schedule
		// stays active.
		final PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		final AlarmManager service = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		if (null != service && null != pIntent) {
			final Calendar calendar = Calendar.getInstance();
			final long current = calendar.getTimeInMillis();
			final long target = current + ms;

			// RTC does not wake the device, so the update may run only after the device wakes.
			service.set(AlarmManager.RTC, target, pIntent);
			// The stored time matches the alarm target, e.g. a 2-hour delay is now plus 7,200,000
			// ms.
			ApplicationSettings.loadCache().setScheduledUpdateTime(new Date(target));

			double hours = new TimeSpan(ms).milliseconds * 1.0 / 3600000.0;

			// Once a timed update is scheduled, the update manager stops listening for
			// connectivity changes.
			ConnectivityMonitor.getInstance().removeListener(UpdateManager.getInstance());
			scheduled = true;
		}

		return scheduled;
	}

	protected abstract long getDelayMillis();

}
