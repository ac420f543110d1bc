/*
 * Shows the updated EULA with links to it and to the privacy policy, plus an accept button, and
 * tracks how the user responds. Accepting copies LATEST_EULA_VERSION into ACCEPTED_EULA_VERSION,
 * cancels notification -51, tracks event 57 and sets the accepted flag before dismissing.
 * onDismiss then tracks event 58 only if that flag is still false, so every other way out counts
 * as a decline. onResume tracks event 56 each time the dialog comes to the front, and link taps
 * are tracked as 59 or 60 before the URL opens.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.core.NotificationHelper;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.UiHelper;

public class EulaUpdatedDialog extends BaseDialog implements UiHelper.ITextViewLinkCallback
{
	/**
	 * Stays false until the accept button runs; onDismiss reads it to choose between logging
	 * nothing and logging the decline event.
	 */
	private boolean accepted;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Small screens get a frameless style here and a full-size window in onActivityCreated;
		// both use the same helper check, so the two settings stay in step.
		if (UiHelper.isSmallScreen(getActivity()))
		{
			this.setStyle(STYLE_NO_FRAME, 0);
		}
		else
		{
			this.setStyle(STYLE_NO_TITLE, 0);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (UiHelper.isSmallScreen(getActivity())) {
			Window window = this.getDialog().getWindow();
			// getWindow() can return null; in that case the full-size layout is skipped.
			if (window != null) {
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_eula_updated, container);

		((TextView) view.findViewById(R.id.product_title)).setText(getString(R.string.product_title, "Nimbus Guard"));

		final TextView eulaLink = (TextView) view.findViewById(R.id.eula_link);
		// LinkMovementMethod lets the spans set by setLinkedHtmlText receive taps. Passing this
		// dialog as the callback routes those taps to onLinkClicked.
		eulaLink.setMovementMethod(LinkMovementMethod.getInstance());
		String eulaLinkString = getString(R.string.eula_url, "https://download.vendor.example/eula/latest/eula_eng.html");
		UiHelper.setLinkedHtmlText(eulaLink, eulaLinkString, this);

		final TextView privacyLink = (TextView) view.findViewById(R.id.privacy_policy_link);
		privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
		String privacyLinkString = getString(R.string.privacy_policy_url, "https://download.vendor.example/eula/latest/privacy_eng.html");
		UiHelper.setLinkedHtmlText(privacyLink, privacyLinkString, this);

		final EulaUpdatedDialog eulaDialog = this;

		Button button = (Button) view.findViewById(R.id.accept);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The accepted version is whatever LATEST_EULA_VERSION holds in the cache at the
				// moment of the tap.
				ApplicationSettings.loadCache().putString(
						ApplicationSettings.Key.ACCEPTED_EULA_VERSION,
						ApplicationSettings.loadCache().getString(ApplicationSettings.Key.LATEST_EULA_VERSION));

				NotificationHelper notificationHelper = new NotificationHelper(eulaDialog.getActivity());
				notificationHelper.notificationManager.cancel(-51);

				// Reads back the key that was just written, so the tracked version equals the
				// latest version.
				TrackingHelper.getInstance().track(57,
						ApplicationSettings.loadCache().getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION));

				resultCode = Dialog.BUTTON_POSITIVE;
				resultData = null;
				// Must be set before dismiss, because dismissal calls onDismiss, which would
				// otherwise log a decline.
				accepted = true;
				dismiss();
			}
		});

		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Any dismissal that does not go through the accept button, such as the back key, logs
		// event 58 with the latest version.
		if (!accepted) {
			TrackingHelper.getInstance().track(58,
					ApplicationSettings.loadCache().getString(ApplicationSettings.Key.LATEST_EULA_VERSION));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so coming back from an opened link logs event 56 again.
		TrackingHelper.getInstance().track(56,
				ApplicationSettings.loadCache().getString(ApplicationSettings.Key.LATEST_EULA_VERSION));
	}

	@Override
	public final void onLinkClicked(View view, URLSpan link)
	{
		String version = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.LATEST_EULA_VERSION);

		// The tapped link is identified by comparing view references with the two TextViews in the
		// current layout. A tap from any other view is not tracked, but its URL is still opened.
		if (view == getView().findViewById(R.id.eula_link)) {
			TrackingHelper.getInstance().track(59, version);
		}
		else if (view == getView().findViewById(R.id.privacy_policy_link)) {
			TrackingHelper.getInstance().track(60, version);
		}
		UiHelper.openUrl(getActivity(), link.getURL());
	}
}
