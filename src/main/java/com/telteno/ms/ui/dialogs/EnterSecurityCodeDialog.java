/*
 * Asks for the security code, checks it with FSMSPasswordUtility.checkPassword, and stores the
 * outcome in the inherited resultCode and resultData before dismissing. When the remote anti-theft
 * feature flag is on, an underlined label is also shown. Tapping that label dismisses with
 * BUTTON_NEUTRAL and no data, so the caller can tell it apart from a code attempt.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.core.AntiTheftController;
import app.core.FeatureSettings;

import com.telteno.ms.R;
import com.telteno.ms.settings.FSMSPasswordUtility;

public class EnterSecurityCodeDialog extends BaseDialog implements View.OnClickListener
{

	/**
	 * Assigned in onCreateView and read in onClick, so it is set before any button can be tapped.
	 */
	private EditText securityCodeInput;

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
		View view = inflater.inflate(R.layout.dialog_enter_security_code, container);
		view.findViewById(R.id.ok_btn).setOnClickListener(this);
		view.findViewById(R.id.cancel_btn).setOnClickListener(this);
		securityCodeInput = (EditText) view.findViewById(R.id.enter_password_input);

		// Show anti-theft control link only if remote anti-theft commands are
		// allowed
		if (AntiTheftController.getInstance().getSettings()
				.getBoolean(FeatureSettings.FeatureFlag.ENABLE_REMOTE_ANTITHEFT))
		{
			TextView controlLabel = (TextView) view.findViewById(R.id.anti_theft_label);
			controlLabel.setOnClickListener(this);
			controlLabel.setVisibility(View.VISIBLE);
			SpannableString labelText = new SpannableString(getString(R.string.rantitheft_control_label));
			// The underline spans the whole label, from 0 to its length, with flags 0.
			labelText.setSpan(new UnderlineSpan(), 0, labelText.length(), 0);
			controlLabel.setText(labelText);
		}

		return view;
	}

	@Override
	public void onClick(View v)
	{

		// OK always yields BUTTON_POSITIVE, even for a wrong code; whether the code matched
		// travels only in the boolean extra, so the caller must read that extra.
		if (v.getId() == R.id.ok_btn)
		{
			Bundle extras = new Bundle();
			boolean correctCode = FSMSPasswordUtility.checkPassword(securityCodeInput.getText()
					.toString());
			extras.putBoolean("enter_security_code_dlg_is_code_correct",
					correctCode);
			this.resultCode = Dialog.BUTTON_POSITIVE;
			this.resultData = extras;
		}
		else if (v.getId() == R.id.anti_theft_label)
		{
			this.resultCode = Dialog.BUTTON_NEUTRAL;
			this.resultData = null;
		}
		// Cancel reaches this point without setting anything, so resultCode and resultData keep
		// whatever values they already held.
		dismiss();
	}

}
