/*
 * Shows a promotion with a link button that tries to open a view intent and an optional Later
 * button. Whether Later appears comes from a boolean extra on the host activity's intent, which
 * defaults to true when absent. On small screens the dialog is frameless and, when its window
 * exists, stretched to fill the screen.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.UiHelper;

import app.core.AppEnvironment;

public class SidegradePromoDialog extends BaseDialog {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(UiHelper.isSmallScreen(getActivity())) {
			setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		} else {
			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(UiHelper.isSmallScreen(getActivity())) {
			Window window = getDialog().getWindow();
			if(window != null) {
				window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final SidegradePromoDialog self = this;

		// Reads the host activity's intent, so the fragment must already be attached here. A
		// missing extra yields true and the Later button is shown.
		final Intent intent = self.getActivity().getIntent();
		boolean showLaterButton = intent.getBooleanExtra("com.telteno.EXTRA_SHOULD_SHOW_LATER_BUTTON", true);

		View v = inflater.inflate(R.layout.cybsup_promo_dialog_layout, container);

		TextView text = (TextView)v.findViewById(R.id.sidegrade_promo_text);
		text.setText(getString(R.string.sidegrade_promo_text,
			"Acme Guard Suite",
			"Device Security Software"));

		Button linkButton = (Button)v.findViewById(2131230855);
		linkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is set to RESULT_OK before the launch is attempted, so it stays
				// RESULT_OK even if no app opens the link.
				self.resultCode = Activity.RESULT_OK;
				self.resultData = null;

				AppEnvironment.getInstance();

				Uri uri = Uri.parse("");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// The new-task flag starts the viewer in its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					self.getContext().startActivity(intent);
				} catch(ActivityNotFoundException e) {
					// No app can open the link.
				}

				// Dismisses whether or not the launch succeeded.
				self.dismiss();
			}
		});

		// Later button.
		Button laterButton = (Button)v.findViewById(R.id.button_later);
		// With GONE the button takes no space in the layout and gets no listener.
		if(showLaterButton) {
			laterButton.setVisibility(View.VISIBLE);
			laterButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same result as a cancel button.
					self.resultCode = -2;
					self.resultData = null;
					self.dismiss();
				}
			});
		} else {
			laterButton.setVisibility(View.GONE);
		}

		return v;
	}
}
