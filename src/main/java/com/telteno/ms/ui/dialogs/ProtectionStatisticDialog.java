/*
 * Full-screen dialog that shows lifetime protection statistics from its layout, with the trojan
 * graphic removed. Only the close button is wired; it sets BUTTON_POSITIVE with no data and
 * dismisses.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telteno.ms.R;

public class ProtectionStatisticDialog extends BaseDialog implements View.OnClickListener
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// STYLE_NORMAL with a custom theme, so the frame and appearance come from that theme.
		this.setStyle(STYLE_NORMAL, R.style.ProtectionStatisticDialogTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_fragment_lifetime_protection_stats, container);
		view.findViewById(R.id.close_btn).setOnClickListener(this);

		getResources();
		ImageView trojan1 = (ImageView) view.findViewById(R.id.trojan_graphic);
		// GONE also removes the graphic from the layout, so it takes no space.
		trojan1.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Stretch to edges
		Dialog dialog = this.getDialog();
		// getDialog() returns null when the fragment is not shown as a dialog; the resize is
		// skipped then.
		if (dialog != null)
		{
			// MATCH_PARENT in both directions stretches the window across the screen; this is done
			// in onStart, once the dialog exists.
			dialog.getWindow()
					.setLayout(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the close button has this listener, so any other id is ignored.
		if (v.getId() == R.id.close_btn)
		{
			this.resultCode = DialogInterface.BUTTON_POSITIVE;
			this.resultData = null;
			dismiss();
		}
	}
}
