/*
 * Shows the account screen with a log-out button. Every action is queued as a message code on a
 * Handler created in onCreate and handled in handleMessage. Code 1 shows the log-out dialog, 2 the
 * security code dialog, 3 opens the forgotten code screen and 4 shows an invalid code toast. The
 * log-out button sends 2 when parental control is on and 1 otherwise. A correct code entered in
 * the security dialog then sends 1, so the log-out dialog follows.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EnterSecurityCodeDialog;
import com.telteno.ms.ui.dialogs.LogOutDialog;

import app.core.ProtectionFeature;

public class AccountDetailsActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener, View.OnClickListener, Handler.Callback {
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_details_activity);

		handler = new Handler(this);

		TextView text = (TextView) findViewById(R.id.account_details_line_2);
		text.setText(String.format("You are logged in to %1$s", "Device Security Software"));
		findViewById(R.id.account_details_log_out_button).setOnClickListener(this);
	}

	@Override
	public void onPause() {
		// Drops queued messages so that no dialog or screen is started while the activity is
		// paused.
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected final String createDialog(String tag) {
		return null;
	}

	@Override
	public final void onDialogResult(String tag, int resultCode, Bundle arguments) {
		// Only results from the dialog shown with this tag in case 2 are handled. An OK result
		// with null arguments does nothing, and the neutral button leads to code 3.
		if ("kjhrf9g54safdyf".equals(tag)) {
			if (Activity.RESULT_OK == resultCode) {
				if (arguments != null) {
					boolean isCodeCorrect = arguments.getBoolean("enter_security_code_dlg_is_code_correct");
					if (isCodeCorrect) {
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(4);
					}
				}
			} else if (DialogInterface.BUTTON_NEUTRAL == resultCode) {
				handler.sendEmptyMessage(3);
			}
		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.account_details_log_out_button) {
			int messageId = 1;

			boolean isParentalControlEnabled = ProtectionFeature.PARENTAL_CONTROL.isEnabled(this);
			if (isParentalControlEnabled) {
				messageId = 2;
			}
			handler.sendEmptyMessage(messageId);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = true;

		switch (msg.what) {
			case 1: {
				LogOutDialog dialog = new LogOutDialog();
				dialog.showing = true;
				dialog.show(getSupportFragmentManager(), "fdsa6jhg457645");
				break;
			}
			case 2:
				EnterSecurityCodeDialog dlg = new EnterSecurityCodeDialog();
				dlg.showing = true;
				dlg.show(getSupportFragmentManager(), "kjhrf9g54safdyf");
				break;
			case 3:
				startActivity(new Intent(this, ForgotSecurityCodeActivity.class));
				break;
			case 4:
				Toast.makeText(this, "An invalid security code", Toast.LENGTH_SHORT).show();
				break;
		default:
		// Unknown codes return false so the message is reported as not handled.
		result = false;
	}
return result;
}

@Override
public final String getScreenName() {
return "account_details_activity";
}
}
