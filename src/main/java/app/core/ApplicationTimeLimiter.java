package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.ITrackingHelper;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Allows, blocks or time-limits the apps that are started, following the
 * app control rules.
 */
public final class ApplicationTimeLimiter extends BackgroundAppKiller implements Handler.Callback {
	
	/**
	 * The app currently being timed, started 10 s after a limited app comes to the front.
	 */
	private final class PendingCheck {
		
		TaskInfo task;
		String packageName;
		/**
		 * When set, the next recordUsage for this package adds no elapsed time.
		 */
		boolean skipNext;
	}
	
	private final AppControlSettings ruleStore;
	private boolean trackingSent;
	private final Handler handler;
	private final InterceptionGate.InterceptionCallback callback;
	private PendingCheck pending;
	
	@Override
	public final TaskInfo getPendingTask(boolean force) {
		TaskInfo task = null;
		
		if (force == false) {
			this.handler.removeCallbacksAndMessages(null);
			if (this.pending != null) {
				recordUsage(this.pending.packageName, TimeTracker.getCalendar(context));
				this.pending.skipNext = true;
			}
		} else if ((this.pending != null) && (this.pending.task != null)) {
			this.handler.removeCallbacksAndMessages(null);
			
			if (enforce(this.pending.task))
				task = this.pending.task;
		}
		
		return task;
	}
	
	public ApplicationTimeLimiter(Context context, InterceptionGate.InterceptionCallback cb) {
		super(context);
		
		this.callback = cb;
		this.ruleStore = ProtectionManager.getInstance().getFeatureStore();
		this.handler = new Handler(this);
	}
	
	/**
	 * @return false if the app of the given task is blocked.
	 */
	@Override
	protected final boolean isAllowed(TaskInfo task) {
		boolean allowed = true;
		if (ruleStore.isServiceRunning(context)) {
			final String packageName;
			// Any new foreground task cancels the delayed check for the previous one.
			this.handler.removeCallbacksAndMessages(null);
			packageName = task.topActivity.getPackageName();
			// Another app came to the front: account the time of the pending one
			if (this.pending != null && !packageName.equals(this.pending.packageName)) {
				recordUsage(this.pending.packageName, TimeTracker.getCalendar(context));
				this.pending = null;
			}
			
			AppControlSettings.AppPolicy policy = this.ruleStore.getPolicy(packageName, task.topActivity.getClassName());
			if (policy == AppControlSettings.AppPolicy.AllowAlways) {
				// always allowed
			} else if (policy == AppControlSettings.AppPolicy.BlockAlways) {
				allowed = false;
			} else if (!ruleStore.isTimeLimitsEnabled()) {
				// no limits while time limits are off
			} else {
				final Calendar calendar = TimeTracker.getCalendar(context);
				final boolean dayHasDailyLimit = this.ruleStore.getDayLimits(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)).dailyLimitEnabled;
				final boolean bedTime = this.ruleStore.isBedTime(calendar);
				boolean userAcceptedSafeDigiParenting = ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
				
				if (dayHasDailyLimit || bedTime || !userAcceptedSafeDigiParenting) {
					if (dayHasDailyLimit) {
						// Account the usage of this app so far
						recordUsage(packageName, calendar);
						final DailyTimeLimit dayLimit = this.ruleStore.getDayLimits(calendar.get(Calendar.DAY_OF_WEEK));
						// Daily limit plus ad hoc time, at most one full day (86400000 ms)
						final int newtime = dayLimit.adHocTime + dayLimit.dailyLimit;
						final int limitTime = Math.min(newtime, 86400000);
						final int packageCounter = this.ruleStore.getTotalUsage();
						if (packageCounter >= limitTime) {
							this.pending = null;
							// Tracking is sent once per time the limit is reached and reset when
							// usage drops under it.
							if (!this.trackingSent) {
								this.trackingSent = true;
								ITrackingHelper helper = TrackingHelper.getInstance();
								AppEnvironment.getInstance();
								helper.track(50,
										!"https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty());
							}
							return false;
						} else {
							this.trackingSent = false;
						}
					}
					if (bedTime) {
						allowed = false;
						this.pending = null;
					} else {
						// After 10 s, message 692 hands the task to the callback if accessibility
						// is on; otherwise 693 just records usage.
						final int setTime = 10 * 1000;
						this.pending = this.new PendingCheck();
						this.pending.packageName = packageName;
						this.pending.task = task;
						this.pending.skipNext = false;
						
						if (FsAccessibility.isServiceEnabled(context)) {
							this.handler.sendEmptyMessageDelayed(692, setTime);
						} else {
							this.handler.sendEmptyMessageDelayed(693, setTime);
						}
					}
				}
			}
		}
		return allowed;
	}
	
	/**
	 * Adds the time since lastSeen to the stored counter only for a pending, not-skipped package;
	 * resets the counter to zero when a new day has begun or the package is new. Always updates
	 * lastSeen.
	 */
	private int recordUsage(String packageName, Calendar calendar) {
		boolean canCount = false;
		
		int counterTotal = this.ruleStore.getUsageTime(packageName);
		Date lastSeen = this.ruleStore.getLastSeen(packageName);
		
		if (this.ruleStore.resetUsageIfNewDay()) 
		{
			counterTotal = 0;
		}
		else if (lastSeen == null)
		{
			// First time this package is seen: start counting from zero
			counterTotal = 0;
		}
		else if (this.pending == null)
		{
			canCount = false;
		}
		else if (this.pending.skipNext)
		{
			// Skip counting once; the next call counts again
			this.pending.skipNext = false;
			canCount = false;
		}
		else
		{
			canCount = true;
		}
		
		if (canCount && lastSeen != null)
			counterTotal += (int) (calendar.getTimeInMillis() - lastSeen.getTime());
		
		this.ruleStore.setLastSeen(packageName, calendar.getTime());
		this.ruleStore.setCounter(packageName, counterTotal);
		
		return counterTotal;
	}
	
	@Override
	public final boolean handleMessage(Message msg) {
		final int taskReady = 692;
		final int close = 693;
		if (msg.what == taskReady) {
			if (this.callback != null && this.pending != null && this.pending.task != null) {
				this.callback.onTaskReady(this.pending.task);
			}
		} else if (msg.what == close && this.pending != null) {
			Calendar calendar = TimeTracker.getCalendar(context);
			
			recordUsage(this.pending.packageName, calendar);
			this.pending = null;
		}
		return true;
	}
}
