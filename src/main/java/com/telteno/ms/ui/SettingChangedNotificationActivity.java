/*
 * Shows at most one warning dialog, chosen by intent extras, and closes itself when that dialog
 * returns or when there is nothing to show. onCreate reads the notification type and, for type
 * 50001, also the feature type. The dialog field records whether a dialog was created; onPause
 * finishes the activity when it was not. Both result callbacks finish it once a dialog reports
 * back.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import app.core.DeviceAdminHelper;

import com.telteno.ms.R;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.DeviceResetWarningDialog;
import com.telteno.ms.ui.dialogs.ScreenLockDisabledDialog;

public class SettingChangedNotificationActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {
	private final String TAG = "SettingChangedNotificationActivity";

	// Dialog tags
	private final String deviceLockDialogTag = "DEVICE_LOCK_DISABLED_DIALOG";
	private final String resetWarningDialogTag = "RESET_WARNING_DIALOG";

	private BaseDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When a dialog tag is already set, this block is skipped, so no new dialog is created and
		// finish is not called here.
		if (currentDialogTag == null) {
			int notificationType = getIntent().getIntExtra("extra_setting_notification_type", 0);
			if (notificationType == 50001) {
				setContentView(R.layout.activity_transparent);
				DeviceAdminHelper adminHelper = DeviceAdminHelper.getInstance();
				// When both checks pass there is nothing to show, simply finish.
				if (!adminHelper.isAdminEnabled() || !adminHelper.checkPasswordSufficient()) {
					int feature = getIntent().getIntExtra("extra_setting_notification_feature_type", 0);
					switch (feature) {
						case 2: {
							dialog = new ScreenLockDisabledDialog();
							dialog.showing = true;
							dialog.show(getSupportFragmentManager(), deviceLockDialogTag);
							return;
						}
						// For type 50001 with a failed check but a feature other than 2, no dialog
						// is made, and the activity stays open until onPause finishes it.
						default:
							return;
					}
				}

			} else if (notificationType == 50002) {
				dialog = new DeviceResetWarningDialog();
				dialog.showing = true;
				dialog.show(getSupportFragmentManager(), resetWarningDialogTag);
				return;
			}
			// Reached for any other type, and for type 50001 when admin is enabled and the
			// password is sufficient.
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (dialog == null)
			finish();
	}

	@Override
	public final void onDialogResult(int result, String tag) {
		super.onDialogResult(result, tag);
		finish();
	}

	@Override
	protected final String createDialog(String tag) {
		// Only the device-lock tag is rebuilt here, as an info dialog; any other tag yields null.
		if (deviceLockDialogTag.equals(tag))
			return AppDialog.showInfoDialog(604, deviceLockDialogTag, this, this);
		return null;
	}

	@Override
	public final void onDialogResult(String tag, int result, Bundle extras) {
		if (deviceLockDialogTag.equals(tag) || resetWarningDialogTag.equals(tag))
			finish();
	}

	@Override
	public final String getScreenName() {
		return "settings_changed_notification_activity";
	}
}
