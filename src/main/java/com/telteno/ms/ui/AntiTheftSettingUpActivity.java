/*
 * Drives the wizard through the State enum: each constant tests whether its step is done (isDone)
 * and sends the user off to complete it (request). onResume, and a returned security-code result,
 * call process, which moves forward through nextState past finished steps. process then stores the
 * first open step in state and shows its text, or finishes with RESULT_OK once it reaches DONE.
 * The next button calls request on the current step, which usually opens another screen; returning
 * from that screen resumes this activity and runs process again. type chooses the starting step in
 * onCreate and the path in nextState.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.tracking.TrackableActivity;

import app.core.AntiTheftController;
import app.core.DeviceAdminHelper;
import app.core.RemoteCommandSender;

/**
 * Set-up wizard that walks through what a protection needs, one step a screen; steps already done
 * are skipped. Extra "wizard.extra_type": 1 parental control (security code, device admin,
 * accessibility), 2 Finder lock and wipe (device admin, screen lock), 3 child device (device
 * admin, accessibility). Finishes with RESULT_OK once every step is done.
 */
public class AntiTheftSettingUpActivity extends TrackableActivity implements View.OnClickListener {
	/**
	 * Only REQUEST_CODE_SECURITY_CODE is handled in onActivityResult; a device-admin outcome is
	 * picked up by the isDone check that onResume runs.
	 */
	private static final int REQUEST_CODE_SECURITY_CODE = 1;
	private static final int REQUEST_CODE_DEVICE_ADMIN = 2;

	/**
	 * Static so isRunning works without an instance, and volatile so a read from another thread
	 * sees the latest value.
	 */
	private static volatile boolean running = false;

	/**
	 * The current open step, set in onCreate and afterwards only by process.
	 */
	State state;
	/**
	 * Value of wizard.extra_type, which defaults to 1 when the extra is absent; in nextState, 2
	 * selects the screen-lock path and any other value the accessibility path.
	 */
	int type;
	private TextView stepText;
	/**
	 * Created with the activity on the main thread, so posted steps run on the main looper after
	 * onActivityResult returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Runs a step of the setting-up activity, but only while it is still in the SECURITY_CODE state.
	 */
	private final Runnable securityCodeStep = new Runnable() {
		@Override
		public void run() {
			// If onResume has already moved past the security code by the time this runs, the
			// posted step does nothing.
			if (state == State.SECURITY_CODE) {
				state.process(AntiTheftSettingUpActivity.this);
			}
		}
	};

	/**
	 * True from creation to destruction, also while the system's device-admin screen covers the
	 * wizard.
	 */
	public static boolean isRunning() {
		return running;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		running = true;
		setContentView(R.layout.activity_antitheft_setting_up);
		stepText = (TextView) findViewById(R.id.wizard_step_text);
		findViewById(R.id.wizard_next_button).setOnClickListener(this);

		type = getIntent().getIntExtra("wizard.extra_type", 1);
		// Types other than 1 start at device admin, and nextState never leads back to the security
		// code, so that step is only checked for type 1.
		state = (type == 1) ? State.SECURITY_CODE : State.DEVICE_ADMIN;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A step taken in another screen (device admin, screen lock, accessibility) is seen here.
		state.process(this);
	}

	@Override
	public void onDestroy() {
		// Drops a pending security-code step so that it cannot run process on a destroyed
		// activity.
		handler.removeCallbacks(securityCodeStep);
		running = false;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Once the state is DONE this does nothing, and the activity is already finishing by then.
		state.request(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled security-code screen posts nothing, and the wizard stays on the same step.
		if (requestCode == REQUEST_CODE_SECURITY_CODE && resultCode == Activity.RESULT_OK) {
			handler.post(securityCodeStep);
		}
	}

	@Override
	public final String getScreenName() {
		return "antitheft_setting_up_activity";
	}

	/**
	 * The step after the given one for this wizard's type.
	 */
	final State nextState(State current) {
		// The paths: type 1 runs security code, device admin, accessibility; type 2 runs device
		// admin, screen lock; type 3 runs device admin, accessibility. SCREEN_LOCK, ACCESSIBILITY
		// and DONE all lead to DONE.
		switch (current) {
			case SECURITY_CODE:
				return State.DEVICE_ADMIN;
			case DEVICE_ADMIN:
				return (type == 2) ? State.SCREEN_LOCK : State.ACCESSIBILITY;
			default:
				return State.DONE;
		}
	}

	/**
	 * Each constant carries the text shown while it is the open step; DONE has 0 because process
	 * never shows DONE's text.
	 */
	enum State {
		SECURITY_CODE(R.string.wizard_security_code) {
			@Override
			boolean isDone(AntiTheftSettingUpActivity activity) {
				return FSMSPasswordUtility.hasPassword();
			}

			@Override
			void request(AntiTheftSettingUpActivity activity) {
				activity.startActivityForResult(new Intent(activity, SecurityCodeChangeActivity.class), REQUEST_CODE_SECURITY_CODE);
			}
		},
		DEVICE_ADMIN(R.string.wizard_device_admin) {
			@Override
			boolean isDone(AntiTheftSettingUpActivity activity) {
				return DeviceAdminHelper.getInstance().isAdminEnabled();
			}

			@Override
			void request(AntiTheftSettingUpActivity activity) {
				// Message 2 is the Finder explanation of the device-admin request.
				DeviceAdminHelper.getInstance().requestAdminActivation(activity, REQUEST_CODE_DEVICE_ADMIN, true, activity.type == 2 ? 2 : 1);
			}
		},
		SCREEN_LOCK(R.string.wizard_screen_lock) {
			@Override
			boolean isDone(AntiTheftSettingUpActivity activity) {
				return AntiTheftController.getInstance().getSettingsNotifier().isSufficientPassword();
			}

			@Override
			void request(AntiTheftSettingUpActivity activity) {
				RemoteCommandSender.startPasswordSetup(activity);
			}
		},
		ACCESSIBILITY(R.string.wizard_accessibility) {
			@Override
			boolean isDone(AntiTheftSettingUpActivity activity) {
				return FsAccessibility.isServiceEnabled(activity);
			}

			@Override
			void request(AntiTheftSettingUpActivity activity) {
				FsAccessibility.launchSettingsAndRemember(activity, activity.getIntent());
			}
		},
		/**
		 * Always done and with an empty request, so process stops here and the button has no
		 * effect.
		 */
		DONE(0) {
			@Override
			boolean isDone(AntiTheftSettingUpActivity activity) {
				return true;
			}

			@Override
			void request(AntiTheftSettingUpActivity activity) {
			}
		};

		final int textId;

		State(int textId) {
			this.textId = textId;
		}

		abstract boolean isDone(AntiTheftSettingUpActivity activity);

		abstract void request(AntiTheftSettingUpActivity activity);

		/**
		 * Skips the steps already done and shows the first open one; with none left the wizard
		 * finishes with RESULT_OK.
		 */
		final void process(AntiTheftSettingUpActivity activity) {
			State current = this;
			// The DONE check ends the loop, and each pass moves one step forward, so the loop
			// takes at most four steps.
			while (current != DONE && current.isDone(activity)) {
				current = activity.nextState(current);
			}
			// Stored before finishing, so a later click or a queued step sees DONE.
			activity.state = current;
			if (current == DONE) {
				// The only place a result is set; leaving the wizard any other way gives the
				// caller Activity's default, RESULT_CANCELED.
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			} else {
				activity.stepText.setText(current.textId);
			}
		}
	}
}
