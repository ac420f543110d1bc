/*
 * While it is shown, this activity forwards the "alarm_reset" extra of its current intent to the
 * lock manager's setSdCardReceiverEnabled. It does so on screen-on, user-present and media-button
 * broadcasts, and on every touch-down or key-down. An "alarm_stopped" extra finishes it, whether
 * it arrives at creation or in a new intent. On destroy it unregisters the receiver and, if
 * alarm_reset was set, opens the setting notification screen with type 50002.
 */
package com.telteno.ms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.telteno.ms.tracking.TrackableActivity;

import app.core.AntiTheftController;

public class AlarmSilencerActivity extends TrackableActivity {
	/**
	 * Silences the alarm when the screen turns on, the user unlocks the device or a media button is pressed
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, final Intent intent) {
			intent.getAction();

			// Reads the activity's intent at delivery time, so after onNewIntent replaces it the
			// new extra applies.
			boolean started = AlarmSilencerActivity.this.getIntent().getBooleanExtra("alarm_reset", false);
			AntiTheftController.getInstance().getLockManager().setSdCardReceiverEnabled(started);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// finish does not stop the rest of onCreate, so the receiver is still registered and
		// onDestroy's unregister stays balanced.
		if (getIntent().getBooleanExtra("alarm_stopped", false)) {
			finish();
		}

		UiHelper.lockOrientation(this);

		IntentFilter receiverFilter = new IntentFilter();
		receiverFilter.addAction(Intent.ACTION_SCREEN_ON);
		receiverFilter.addAction(Intent.ACTION_USER_PRESENT);
		receiverFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
		// Registered on the application context, so it must be unregistered on that same context
		// in onDestroy.
		getApplicationContext().registerReceiver(receiver, receiverFilter);
	}

	@Override
	public void onDestroy() {
		getApplicationContext().unregisterReceiver(receiver);

		boolean alarmReset = getIntent().getBooleanExtra("alarm_reset", false);

		super.onDestroy();

		if (alarmReset) {
			Intent shutdownIntent = new Intent(this, SettingChangedNotificationActivity.class);
			// NEW_TASK lets the screen start from this context, and REORDER_TO_FRONT brings an
			// existing instance forward instead of stacking a new one.
			shutdownIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			shutdownIntent.putExtra("extra_setting_notification_type",
					50002);
			startActivity(shutdownIntent);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			boolean alarmReset = getIntent().getBooleanExtra("alarm_reset", false);
			AntiTheftController.getInstance().getLockManager().setSdCardReceiverEnabled(alarmReset);
			// The down event is consumed, so it is not passed to the default handling.
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			boolean alarmReset = getIntent().getBooleanExtra("alarm_reset", false);
			AntiTheftController.getInstance().getLockManager().setSdCardReceiverEnabled(alarmReset);
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Stores the new intent so later getIntent reads, including the receiver's, see its
		// extras.
		this.setIntent(intent);

		boolean exit = intent.getBooleanExtra("alarm_stopped", false);
		if (exit) {
			finish();
		}
	}

	@Override
	public final String getScreenName() {
		return "alarm_silencer_activity";
	}
}
