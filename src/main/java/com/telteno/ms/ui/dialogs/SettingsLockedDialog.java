/*
 * Shows a settings-locked notice with an OK button and an underlined "Switch user" text. Clicking
 * either one records its own result code and dismisses. Both views are kept in fields so onClick
 * can compare the clicked view's id against them.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;

public class SettingsLockedDialog extends BaseDialog implements
		OnClickListener {
	
	private Button okButton;
	private TextView switchUserText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  View v = inflater.inflate(R.layout.dialog_settings_locked, container);
		  okButton = (Button) v.findViewById(2131231216);
		  okButton.setOnClickListener(this);
          switchUserText = (TextView) v.findViewById(R.id.switch_user_text);
          switchUserText.setOnClickListener(this);
          // An UnderlineSpan over the whole text, from 0 to its length, makes the label look like
          // a link.
          SpannableString contentText = new SpannableString("Switch user");
	  	  contentText.setSpan(new UnderlineSpan(), 0, contentText.length(), 0);
    	  switchUserText.setText(contentText);
		  return v;
	  }

	@Override
	public void onClick(View v) {
		// Relies on the fields set in onCreateView. A click from any other view dismisses without
		// touching the result fields.
		if (v.getId() == this.switchUserText.getId()) {
			resultCode = -3;
			resultData = null;
		} else if (v.getId() == this.okButton.getId()) {
			resultCode = Activity.RESULT_OK;
			resultData = null;
		}
		dismiss();
	}
}
