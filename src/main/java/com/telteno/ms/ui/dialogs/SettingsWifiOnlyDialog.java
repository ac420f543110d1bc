/*
 * Asks the user to confirm a Wi-Fi-only setting. One handler sets the result to -1
 * (Activity.RESULT_OK) for OK or -2 for cancel, then dismisses.
 */
package com.telteno.ms.ui.dialogs;

import android.support.v4.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.telteno.ms.R;

public class SettingsWifiOnlyDialog extends BaseDialog implements OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_settings_wifi_only, container);

		Button okButton = (Button)v.findViewById(R.id.button_ok);
		Button cancelButton = (Button)v.findViewById(R.id.button_cancel);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		// Clicks from any other view are ignored and leave the dialog open.
		if(viewId == R.id.button_ok){
			this.resultCode = -1;
			this.resultData = null;
			this.dismiss();
		}else if(viewId == R.id.button_cancel){
			this.resultCode = -2;
			this.resultData = null;
			this.dismiss();
		}
	}
}
