/*
 * Tracks snooze expiry times per feature id on the elapsed-realtime clock, so wall-clock changes
 * do not affect them; snooze and cancelSnooze use feature 2. Expiry runs through a Handler on the
 * thread that first called getInstance: message 1 expires one feature if its time has passed or
 * its entry is gone, and message 2 expires all features. A receiver for screen-off and unlock
 * broadcasts is registered while any snooze is active and posts message 2. Expiring the last
 * feature unregisters it.
 */
package app.core;

import android.annotation.SuppressLint;
import android.arch.lifecycle.ViewModelStore;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SnoozeTimer implements Handler.Callback
{
	public interface Pausable
	{
		public ViewModelStore getPauseState();
	}

	private static SnoozeTimer instance	= null;

	private final Context appContext;
	private final Handler handler;
	private Map<Integer, Long> expiryTimes	= null;
	private Map<Integer, Set<Pausable>> callbacks = null;
	private BroadcastReceiver screenReceiver = null;

	private SnoozeTimer(Context context)
	{
		appContext = context.getApplicationContext();
		handler = new Handler(this);
	}

	public static synchronized SnoozeTimer getInstance(Context context)
	{
		if (instance == null) {
			instance = new SnoozeTimer(context);
		}
		return instance;
	}

	@SuppressLint("UseSparseArrays")
	public final synchronized void snooze()
	{
		// Snoozing again moves the expiry five minutes ahead. The earlier delayed message still
		// arrives, but it finds the time in the future and leaves the snooze alone.
		long expiryTime = SystemClock.elapsedRealtime() + 300000L;
		if (expiryTimes == null)
			expiryTimes = new HashMap<Integer, Long>(2);
		expiryTimes.put(2, expiryTime);

		// expire in 5 minutes
		Message expiry = handler.obtainMessage(1);
		expiry.arg1 = 2;
		handler.sendMessageDelayed(expiry, 300000L);

		if (screenReceiver == null)
		{
			screenReceiver = new ScreenReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			appContext.registerReceiver(screenReceiver, filter);
		}
	}

	public final synchronized void cancelSnooze()
	{
		if (expiryTimes != null)
			expiryTimes.remove(2);

		// The entry is already removed, so the immediate message finds no expiry time and runs
		// expire, which unregisters the receiver if nothing else is snoozed.
		Message expireAll = handler.obtainMessage(1);
		expireAll.arg1 = 2;
		handler.sendMessage(expireAll);
	}

	public final synchronized boolean isSnoozed()
	{
		if (expiryTimes != null) {
			Long expiryTime = expiryTimes.get(2);
			// The expiry must be strictly later than now; at the exact expiry instant this reports
			// false.
			return (expiryTime != null && expiryTime > SystemClock.elapsedRealtime());
		}
		return false;
	}

	@Override public final synchronized boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 1:
				// expire single
				int feature = msg.arg1;
				if (expiryTimes != null)
				{
				Long expiryTime = expiryTimes.get(feature);
				boolean wantsExpiry = (expiryTime == null || expiryTime <= SystemClock.elapsedRealtime());
				if (wantsExpiry)
					expire(feature);
				}
				break;

			case 2:
				// expire check all features
				if (expiryTimes != null)
				{
					Set<Integer> features = new HashSet<Integer>(expiryTimes.keySet());
					for (int feature2 : features)
						expire(feature2);
				}
				break;

			default:
				return false;
		}
		return true;
	}

	private void expire(int pFeature)
	{
		if (expiryTimes == null) return;

		expiryTimes.remove(pFeature);
		if (expiryTimes.size() == 0) {
			// A null map means no active snooze for isSnoozed and handleMessage.
			expiryTimes = null;
			if (screenReceiver != null) {
				appContext.unregisterReceiver(screenReceiver);
				screenReceiver = null;
			}
		}
	}

	final class ScreenReceiver extends BroadcastReceiver
	{
		private SnoozeTimer owner = SnoozeTimer.this;

		@Override public final void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();
			// Posting to the handler makes the expiry run on the handler thread under the timer's
			// lock.
			if (action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_USER_PRESENT))
				owner.handler.sendEmptyMessage(2); // Expire all snoozes when screen goes off or is unlocked
		}
	}
}
