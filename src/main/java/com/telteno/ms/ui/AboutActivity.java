package com.telteno.ms.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telteno.common.PackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.RateAndReviewRequestManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.tracking.TrackableActivity;

import app.core.AntiVirusController;
import app.core.AppEnvironment;
import app.core.DeviceCodeChecker;
import app.core.DeviceInfo;
import app.core.PackageHelper;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.SystemInfoHelper;
import app.core.DiagnosticLog;

public class AboutActivity extends TrackableActivity implements View.OnClickListener {
	/**
	 * Counts taps on the version row; onCreate resets it to 0, and from the seventh tap on the
	 * hidden panel is shown.
	 */
	private int tapCount = 0;

	private View secretPanel;
	private View secretView;
	private View legalView;
	private View rateView;
	/**
	 * The browser target for the shop row; onClick parses it into a VIEW intent.
	 */
	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.lockOrientationIfSmallScreen(this);
		setContentView(R.layout.about);

		findViewById(R.id.about_activity_eula).setOnClickListener(this);
		findViewById(R.id.about_activity_privacy).setOnClickListener(this);
		this.legalView = findViewById(R.id.about_activity_legal);
		legalView.setOnClickListener(this);
		findViewById(R.id.about_activity_version).setOnClickListener(this);

		this.rateView = findViewById(R.id.rate_review_button);
		AppEnvironment.getInstance();
		// With parental control on, the rate button gets no listener and is hidden together with
		// the install date title.
		if (!ProtectionFeature.PARENTAL_CONTROL.isEnabled(this)) {
			rateView.setOnClickListener(this);
		} else {
			findViewById(R.id.about_activity_install_date_title).setVisibility(View.GONE);
			rateView.setVisibility(View.GONE);
		}

		url = "";
		if (!TextUtils.isEmpty(url)) {
			View privacyView = findViewById(R.id.about_activity_bought_from_shop);
			privacyView.setVisibility(View.VISIBLE);
			privacyView.setOnClickListener(this);
		}

		tapCount = 0;
		secretView = findViewById(R.id.about_activity_copyright);
		secretView.setOnClickListener(this);
		secretPanel = findViewById(R.id.about_activity_secret_panel);
	}

	@Override
	public void onResume() {
		super.onResume();
		Resources res = getResources();

		// The version row is left as it is when the package can't be found
		try {
			// The string resource is formatted with two arguments: the package versionName and the
			// fixed "cyberior" text.
			setRowText(res, View.VISIBLE, R.id.about_activity_version, R.string.about_activity_version,
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName, "cyberior");
		} catch (PackageManager.NameNotFoundException e) {
		}

		AntiVirusController antiVirusController = ProtectionManager.getInstance().antiVirusController;
        // When there is no controller, the row is hidden. Passing resource id 0 is harmless
        // because setRowText formats text only for VISIBLE rows.
        if (antiVirusController != null) {
			setRowText(res, View.VISIBLE, R.id.about_activity_malware_version, R.string.about_activity_malware_version, antiVirusController.getToken());
        } else {
			setRowText(res, View.GONE, R.id.about_activity_malware_version, 0);
        }
        
		// The web protection row appears only if the current subscription level enables browsing
		// protection. It falls back to a fixed version string when the package info is null.
		if (ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(this, ProtectionFeature.BROWSING_PROTECTION)) {
			PackageInfo packageInfo = PackageHelper.getPackageInfo(MobileSecurityApplication.getAppContext());
			if (packageInfo != null) {
				setRowText(res, View.VISIBLE, R.id.about_activity_web_protection, R.string.about_activity_web_protection, packageInfo.versionName);
			} else {
				setRowText(res, View.VISIBLE, R.id.about_activity_web_protection, R.string.about_activity_web_protection, "2.0-481-g2cc5fbf");
			}
		} else {
			setRowText(res, View.GONE, R.id.about_activity_web_protection, R.string.about_activity_web_protection, 0);
		}

		String teltenoDeviceId = DeviceInfo.getDeviceId(this);
		// A null device id is shown as "-" so the format argument is never null.
		setRowText(res, View.VISIBLE, R.id.about_activity_telteno_device_id, R.string.about_activity_telteno_device_id, teltenoDeviceId != null ? teltenoDeviceId : "-");
		// The activation code row shows the update information's version split with dashes.
		setRowText(res, View.VISIBLE, R.id.about_activity_activation_code, R.string.about_activity_activation_code, DeviceCodeChecker.formatWithDashes(FsmsUpdateInformation.getInstance(this).getVersion()));
		setRowText(res, View.VISIBLE, R.id.about_activity_device_id, R.string.sdk_payments_device_id, DeviceInfo.getDeviceId(getApplicationContext()));

		// Only this value is displayed; the values read below are computed and then dropped.
		// 1 while sensitive data is kept out of the diagnostic log, as in a release build.
		int timeRangeValue = DiagnosticLog.releaseBuild ? 1 : 0;
        // The following values are gathered but not displayed
        boolean gMSAvailable = SystemInfoHelper.getPlayServicesStatus(this) == 0;
        FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(AppEnvironment.getInstance().appContext);
        String termUrl = info.getTermsUrl();
        boolean isTestDevice = termUrl != null && termUrl.length() != 0;
        Object fcmClientId = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.FCM_CLIENT_ID);
        Object pushClientId = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.PUSH_CLIENT_ID);
		// The value is shown as text, for example "1" when DiagnosticLog.releaseBuild is true.
		setRowText(res, View.VISIBLE, R.id.about_activity_sensitive_data_disabled, R.string.about_activity_sensitive_data_disabled, String.valueOf(timeRangeValue));
        setRowText(res, View.VISIBLE, R.id.about_activity_copyright_notice, R.string.sdk_copyright_notice, "2019");

        // The hint text is wrapped in a URLSpan over its whole length. A second copy also gets a
        // gray background and is used as the pressed look.
        final TextView textView = (TextView) findViewById(R.id.about_activity_version_tap_hint);
        final CharSequence text = textView.getText();
        final SpannableString linkText = new SpannableString(text);
        URLSpan urlSpan = new URLSpan("");
        linkText.setSpan(urlSpan, 0, linkText.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(linkText, TextView.BufferType.SPANNABLE);
        final SpannableString highlightedText = new SpannableString(linkText);
        BackgroundColorSpan colorSpan = new BackgroundColorSpan(Color.GRAY);
        highlightedText.setSpan(colorSpan, 0, linkText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // On touch down the gray copy is shown. On touch up the plain copy is restored, the hint's
        // own text is opened as a URL and performClick is called. On cancel only the plain copy is
        // restored. Returning true for every event keeps the up event coming after a down.
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        textView.setText(highlightedText);
                        break;
                    case MotionEvent.ACTION_UP:
                        textView.setText(linkText, TextView.BufferType.SPANNABLE);
                        UiHelper.openUrl(AboutActivity.this, text.toString());
                        view.performClick();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        textView.setText(linkText, TextView.BufferType.SPANNABLE);
                        break;
                }
                return true;
            }
        });
	}

	/**
	 * legalView and rateView are matched through the ids of the views stored in onCreate, and the
	 * other rows through their resource ids.
	 */
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.about_activity_eula) {
			UiHelper.openUrl(this, "https://download.vendor.example/eula/latest/eula_eng.html");
		} else if (id == R.id.about_activity_privacy) {
			UiHelper.openUrl(this, "https://download.vendor.example/eula/latest/privacy_eng.html");
		} else if (id == legalView.getId()) {
			startActivity(new Intent(this, LegalActivity.class));
		} else if (id == R.id.about_activity_bought_from_shop) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

			startActivity(browserIntent);
		}  else if (id == rateView.getId()) {
			RateAndReviewRequestManager.openStoreForReview(this);
		} else if (id == R.id.about_activity_version) {
			tapCount++;
			// Example: after the seventh tap tapCount is 7 and both views are shown. Later taps
			// keep incrementing the counter and leave them visible.
			if (tapCount >= 7) {
				secretView.setVisibility(View.VISIBLE);
				secretPanel.setVisibility(View.VISIBLE);
			}
		} else if (id == R.id.about_activity_copyright) {
			PackageUtility.openStorePageWithTracking(this, "com.telteno.ms.cyberior", null, null, null, null, null);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Set right after finish so the screen leaves with the left-to-right slide animation.
		this.overridePendingTransition(R.anim.screen_from_left, R.anim.screen_to_right);
	}

	/**
	 * Formats and sets the text only when the row is VISIBLE, using args as format arguments. A
	 * row being hidden keeps its old text and never looks up textResourceId. Visibility is applied
	 * in every case.
	 */
	private void setRowText(Resources res, int visibility, int id, int textResourceId, Object... args) {
		TextView text = (TextView) findViewById(id);

		if (visibility == View.VISIBLE) {
			String body = res.getString(textResourceId, args);
			text.setText(body);
		}

		text.setVisibility(visibility);
	}

	@Override
	public final String getScreenName() {
		return "about_activity";
	}




}
