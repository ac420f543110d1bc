/*
 * Two-button confirmation dialog. OK tracks event 27 and sets BUTTON_POSITIVE with no data; cancel
 * only dismisses. Acting on the result is left to whoever reads it.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackingHelper;

public class ForgotSecurityCodeDialog extends BaseDialog implements View.OnClickListener
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_forgot_security_code, container);
		view.findViewById(R.id.ok_btn).setOnClickListener(this);
		view.findViewById(R.id.cancel_btn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v)
	{

		if (v.getId() == R.id.ok_btn)
		{
			TrackingHelper.getInstance().track(27);
			this.resultCode = Dialog.BUTTON_POSITIVE;
			this.resultData = null;
		}
		// Both buttons dismiss, but only OK sets the result fields.
		dismiss();
	}

}
