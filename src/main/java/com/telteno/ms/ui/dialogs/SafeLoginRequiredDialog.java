/*
 * Shows a notice that a feature is turned off, offering to start a sign-in flow now or later. Two
 * cached settings flags pick the dialog variant: signed in with a child profile selects the first
 * title, text and button label, and any other combination selects the second. At click time both
 * buttons read the same flags again and may cancel the notification with id -49. Each then records
 * a result code and dismisses. Only the link button goes on to start the flow through
 * DeviceActions. On small screens the dialog is frameless and stretched to fill the window.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.ui.UiHelper;
import com.telteno.parentalcontrol.ParentalControlSettings;

import app.core.DeviceActions;
import app.core.NotificationHelper;
import app.core.SecureStore;

public class SafeLoginRequiredDialog extends BaseDialog {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The frameless style on small screens pairs with the full-window size set in
		// onActivityCreated; larger screens keep a framed dialog without a title.
		if(UiHelper.isSmallScreen(getActivity())) {
			setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		} else {
			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The window is resized here rather than in onCreate because getDialog() and its window exist
		// only after the dialog is created.
		if(UiHelper.isSmallScreen(getActivity())) {
			Dialog dialog = getDialog();
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// These flags are read once and only shape the initial layout; the click handlers read
		// them again so they act on the values current at click time.
		SecureStore appSettings = ApplicationSettings.loadCache();

		final boolean hasSignedInToSafe = appSettings.getBoolean(Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
		final boolean safeUserProfileTypeChild = appSettings.getBoolean(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);

		// True only when both flags are true; for example, signed in with a non-child profile
		// gives false and shows the parental-control variant.
		boolean showParentalSettingsDialog = (hasSignedInToSafe && safeUserProfileTypeChild);

		View v = inflater.inflate(R.layout.dialog_safe_login_required, container);

		TextView title = (TextView)v.findViewById(R.id.safe_login_required_title);
		title.setText(showParentalSettingsDialog ?
				R.string.safe_login_feature_disabled_title :
				R.string.parental_control_feature_disabled_title);

		ImageView stepsImage = (ImageView) v.findViewById(R.id.safe_login_required_image);
		stepsImage.setImageDrawable(UiHelper.createLayerDrawable(getResources(), 2131165375, 2131165374));

		TextView text = (TextView)v.findViewById(R.id.safe_login_required_text);
		// The first variant formats its string with one argument and the second with two, so each
		// string resource needs matching placeholders.
		text.setText(showParentalSettingsDialog ?
				getString(R.string.safe_login_feature_disabled_text,
					"Acme Guard") :
				getString(R.string.parental_control_feature_disabled_text,
					"Acme Guard",
					"Device Security Software"));


		final SafeLoginRequiredDialog self = this;

		Button linkButton = (Button)v.findViewById(R.id.button_link);
		// Only the first variant relabels the button; otherwise the text from the layout stays.
		if(showParentalSettingsDialog) {
			linkButton.setText("Set up App control");
		}
		linkButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SecureStore appSettings = ApplicationSettings.loadCache();

				final boolean hasSignedInToSafe =
					appSettings.getBoolean(Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
				final boolean safeUserProfileTypeChild =
					appSettings.getBoolean(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);

				// The notification is cancelled when signed in with a non-child profile, or when
				// not signed in and parental control is disabled. A signed-in child profile, or
				// not signed in with parental control enabled, leaves it posted.
				if((hasSignedInToSafe && !safeUserProfileTypeChild)
					||
					(!hasSignedInToSafe && (!ParentalControlSettings.getInstance().isParentalControlEnabled())))
				{
					new NotificationHelper(MobileSecurityApplication.getAppContext()).notificationManager.cancel(-49);
				}

				// RESULT_OK is -1. The result fields are set before dismiss so they already hold
				// this outcome when the dialog closes.
				self.resultCode = Activity.RESULT_OK;
				self.resultData = null;
				self.dismiss();

				// Started after dismiss, so getActivity() must still return the host at this
				// point.
				DeviceActions.startSafeFlow(self.getActivity());
			}
		});


		Button cancelButton = (Button)v.findViewById(R.id.button_later);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SecureStore appSettings = ApplicationSettings.loadCache();

				final boolean hasSignedInToSafe =
					appSettings.getBoolean(Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
				final boolean safeUserProfileTypeChild =
					appSettings.getBoolean(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);

				// Same condition as in the link button's handler, so a change to one should be
				// made to both.
				if((hasSignedInToSafe && !safeUserProfileTypeChild)
					||
					(!hasSignedInToSafe && (!ParentalControlSettings.getInstance().isParentalControlEnabled())))
				{
					new NotificationHelper(MobileSecurityApplication.getAppContext()).notificationManager.cancel(-49);
				}

				// -2 marks the postpone choice, distinct from the -1 set by the link button.
				self.resultCode = -2;
				self.resultData = null;
				self.dismiss();
			}
		});


		return v;
	}
}
