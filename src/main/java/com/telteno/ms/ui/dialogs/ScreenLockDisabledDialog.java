/*
 * Tells the user the system screen lock must be on and offers a button that opens the anti-theft
 * setup screen. Both buttons share one click handler, which always dismisses the dialog. Only the
 * turn-on button first starts the setup activity.
 */
package com.telteno.ms.ui.dialogs;

import android.support.v4.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.AntiTheftSettingUpActivity;

public class ScreenLockDisabledDialog extends BaseDialog implements OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_screen_lock_disabled, container);

		TextView description = (TextView)v.findViewById(R.id.screen_lock_disabled_description);
		// %1$s is filled with the app name, and the message is built in code rather than taken
		// from a resource.
		description.setText(String.format(
			"System screen lock must be turned on for the Finder lock feature to function properly.\n" +
				"\n" +
				"You can lock the screen remotely using %1$s only if the system screen lock is turned on.",
			"Device Security Software"
		));

		v.findViewById(R.id.button_turn_on_screen_lock).setOnClickListener(this);
		// Any view other than the turn-on button only dismisses the dialog.
		v.findViewById(2131230847).setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_turn_on_screen_lock) {
			Intent intent = new Intent(getActivity(), AntiTheftSettingUpActivity.class);
			intent.putExtra("wizard.extra_type", 2);

			startActivity(intent);
		}

		// Runs for every click, after startActivity in the turn-on case.
		dismiss();
	}
}
