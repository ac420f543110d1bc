/*
 * Warns about an unknown Wi-Fi network with OK and cancel buttons and a toggle that turns the
 * Wi-Fi warning notification on or off. Each call to show increments a per-day count stored in
 * cached settings. The message either keeps links already present in the layout text, or is
 * rebuilt with the product name as an underlined clickable span that closes the dialog with result
 * -3. Views are kept in fields so onClick can match the clicked id against them.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.ui.UiHelper;

import app.core.SecureStore;

public class UnknownWifiDialog extends BaseDialog implements OnClickListener {

	private View toggleView;
	private Button okButton, cancelButton;
	private ImageView iconView;
	private TextView messageText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (UiHelper.isSmallScreen(getActivity())) {
			setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		} else {
			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		}

	}
	
	/**
	 * Final, so every show goes through the count update. The count is read, the cache is loaded
	 * again, and count + 1 is written as JSON text through the store's gson; for example, a stored
	 * 2 becomes 3.
	 */
	@Override
	public final void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		
		SecureStore applicationSettingsCache =  ApplicationSettings.loadCache();
		int showCount = applicationSettingsCache.getInt(Key.WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT);
		
		applicationSettingsCache = ApplicationSettings.loadCache();
		applicationSettingsCache.putRaw(
				Key.WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT,
				applicationSettingsCache.gson.toJson(
						showCount + 1,
						Integer.TYPE));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (UiHelper.isSmallScreen(getActivity())) {
			Dialog dialog = getDialog();
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dialog_unknown_wifi, container);

		messageText = (TextView) v.findViewById(R.id.popup_message_text);

		toggleView = v
				.findViewById(R.id.popup_message_wifi_warning_state_view);
		iconView = (ImageView) v
				.findViewById(R.id.popup_message_wifi_warning_icon);
		okButton = (Button) v.findViewById(R.id.button_ok);
		cancelButton = (Button) v.findViewById(R.id.button_cancel);

		toggleView.setOnClickListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// The icon's selected state means notifications are off, so it starts as the inverse of
		// the enabled flag.
		boolean mainEnabled = FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION
				.isEnabled();
		iconView.setSelected(!mainEnabled);

		SpannableString contentText = SpannableString.valueOf(messageText
				.getText());
		// Finds any ClickableSpan already in the layout's message text to decide whether links are
		// present.
		ClickableSpan[] span = contentText.getSpans(0, contentText.length(),
				ClickableSpan.class);

		messageText.getMovementMethod();
		boolean containsLinks = span.length > 0;
		if (containsLinks) {
			// Links need LinkMovementMethod to receive taps; the existing text is left as it is.
			messageText.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			CharSequence messageRawText = "Did you know... WiFi networks may expose your private information to outsiders?\n\n%s is a new kind of simple but powerful online privacy that can keep you safe on public WiFi.";
			// The raw text only serves for this placeholder check and as the fallback text; the
			// text actually shown comes from the resource formatted with the link name.
			if (messageRawText.toString().contains("%")) {
				// The product name in the message becomes a clickable link.
				String linkName = "Zephyr Privacy";
				String fullText = getString(R.string.fsms_wifi_messages_popup,
						linkName);
				int linkNameLen = linkName.length();

				// The formatted resource must contain linkName, because the first match found by
				// indexOf becomes the start of both spans.
				int startPos = fullText.indexOf(linkName);
				SpannableString spanText = new SpannableString(fullText);
				spanText.setSpan(new UnderlineSpan(), startPos,
						startPos + linkNameLen, 0);
				// Tapping the name records -3 and dismisses, a result separate from OK (-1) and
				// cancel (-2).
				spanText.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View v) {
						UnknownWifiDialog.this.resultCode = -3;
						UnknownWifiDialog.this.resultData = null;
						UnknownWifiDialog.this.dismiss();
					}
				}, startPos, startPos + linkNameLen, 0);
				// Without this movement method the ClickableSpan would not react to taps.
				messageText.setMovementMethod(LinkMovementMethod.getInstance());
				messageRawText = spanText;
			}

			messageText.setText(messageRawText);

		}

		return v;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		// Flips the stored state. For example, a selected icon (disabled) becomes unselected and
		// setEnabled(true) turns the notification back on.
		if (viewId == this.toggleView.getId()) {
			final boolean isDisabledNow = this.iconView.isSelected();
			this.iconView.setSelected(!isDisabledNow);
			FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION
					.setEnabled(isDisabledNow);
		} else if (viewId == this.okButton.getId()) {
			// -1 equals Activity.RESULT_OK.
			this.resultCode = -1;
			this.resultData = null;
			this.dismiss();
		} else if (viewId == this.cancelButton.getId()) {
			this.resultCode = -2;
			this.resultData = null;
			this.dismiss();
		}
	}

}
