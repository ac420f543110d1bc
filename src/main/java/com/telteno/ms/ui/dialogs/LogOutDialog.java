/*
 * Asks for confirmation before logging out, using a message formatted with a fixed account label.
 * Confirming calls UiHelper.restartToSplash with the hosting activity. Both buttons dismiss, and
 * neither sets resultCode or resultData.
 */
package com.telteno.ms.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.UiHelper;

public class LogOutDialog extends BaseDialog implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_logout, container);

		view.findViewById(R.id.logout_btn).setOnClickListener(this);
		view.findViewById(R.id.logout_cancel_btn).setOnClickListener(this);

		// %1$s is filled with the fixed account label; the message text is written inline here
		// rather than taken from resources.
		String message = String.format("Logging out will also clear the application settings because they are linked to your %1$s account.\n\nAre you sure you want to log out?", "Device Security Software");
		((TextView) view.findViewById(R.id.logout_message)).setText(message);

		return view;
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.logout_btn)
		{
			// The restart is the only effect of confirming; nothing is reported back through the
			// result fields.
			UiHelper.restartToSplash((Context) this.getActivity());
		}
		this.dismiss();
	}
}
