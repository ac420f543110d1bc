/*
 * Shows this activity over the lock screen, briefly disables and then re-enables the keyguard, and
 * finishes itself, all driven by a chain of handler messages. Before that, onResume makes the
 * remote antitheft setting editable again and clears the SMS password. When parental control is
 * built in and enabled but no sign-in is cached, onResume also posts a change that turns that
 * feature off. Once the window is attached, message 5000 sets the window flags, 5002 runs twice
 * (off, then on), and 5001 finishes; a null keyguard lock skips straight to finishing.
 */
package com.telteno.antitheft;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;

import app.core.AntiTheftController;
import app.core.FeatureSettings;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;

public class AntitheftResetActivity extends Activity implements Handler.Callback {
	private final int lockOnValue = 1;
	private final int lockOffValue = 0;
	private KeyguardManager.KeyguardLock keyguardLock;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedBundleState) {
		super.onCreate(savedBundleState);

		handler = new Handler(this);

		// Stays null if getting the keyguard service or creating the lock throws, and
		// handleMessage then finishes without touching the keyguard.
		keyguardLock = null;
		try {
			keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE))
					.newKeyguardLock(this.getPackageName());
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		AntiTheftController.getInstance().getSettings()
				.setEditable(FeatureSettings.FeatureFlag.ENABLE_REMOTE_ANTITHEFT, true);
		FSMSPasswordUtility.setPassword(null, null);

		boolean parentlockAvailable = getResources().getBoolean(
				ProtectionFeature.PARENTAL_CONTROL.primaryResId)
				|| getResources().getBoolean(
						ProtectionFeature.PARENTAL_CONTROL.secondaryResId);
		
		if (parentlockAvailable) {
			boolean parentalControlEnabled = ProtectionFeature.PARENTAL_CONTROL
					.isEnabled(this);
			if (!parentalControlEnabled) {
				// Parental control is built in but disabled, so the sign-in check is skipped.
				return;
			}

			boolean signInRequired = !ApplicationSettings.loadCache().getBoolean(
					ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
			if (signInRequired) {
				ProtectionManager.getInstance().postFeatureChange(
						ProtectionFeature.PARENTAL_CONTROL.ordinal(), false);
			}
		}

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Starts the message chain only after the window is attached.
		handler.sendEmptyMessage(5000);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 5000:
			// Turn the screen on & show over the Keyguard
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			// arg1 carries the next keyguard step; lockOffValue (0) means disable first.
			handler.sendMessage(handler.obtainMessage(5002, lockOffValue, 0));
			return true;

		case 5001:
			finish();
			return true;

		case 5002:
			if (keyguardLock == null) {
				handler.sendEmptyMessage(5001);
			} else if (msg.arg1 == lockOffValue) {
				// Turn off the Lock, if it is On
				keyguardLock.disableKeyguard();
				// Re-posts 5002 with lockOnValue so the next pass takes the else branch and
				// re-enables the keyguard, giving exactly one disable/enable pair before
				// finishing.
				handler.sendMessage(handler.obtainMessage(5002, lockOnValue, 0));
			} else {
				// Turn on the Lock
				keyguardLock.reenableKeyguard();
				handler.sendEmptyMessage(5001);
			}
			return true;
		}

		return false;
	}
}
