/*
 * Shows the licence-agreement screen on first launch, records the user's choices, and then routes
 * to the next screen. onCreate either moves straight on when the initial agreement is already
 * accepted, or builds the option rows and links. onResume may start a background attribution
 * lookup, whose result arrives in onAttribution. The accept click stores the usage-data choice and
 * the fetched agreement version, then calls continueToNextScreen. That method sends the user
 * through the permissions screen if startup permissions are missing, waits while the attribution
 * lookup runs, and otherwise opens the login, SMS-waiting or welcome screen and finishes.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.tracking.TrackingHelper.TrackingSettingsKey;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import app.core.AppEnvironment;
import app.core.AttributionFetcher;
import app.core.NotificationHelper;
import app.core.LicenseManager;
import app.core.PendingRequest;
import app.core.ReferrerUtils;
import app.core.UpstreamEvent;

public class EulaActivity extends TrackableActivity implements
        View.OnClickListener, AttributionFetcher.AttributionListener,
        UiHelper.ITextViewLinkCallback
{
	private Button acceptButton;
	/**
	 * Stays null unless onCreate shows the custom-terms row; onSaveInstanceState, the restore step
	 * in onCreate and updateAcceptButtonState all check for null before using it.
	 */
	private LinearLayout customTermsLayout;
	/**
	 * Its selected state is the usage-data opt-in; it is assigned only on the not-yet-accepted
	 * path of onCreate, which is why onSaveInstanceState checks it for null.
	 */
	private LinearLayout statisticsLayout;

	private final String termsStateKey = "eula_state_terms";
	/**
	 * Bundle keys for the selection state of the two optional rows, written in onSaveInstanceState
	 * and read back in onCreate after recreation.
	 */
	private final String customTermsStateKey = "eula_state_terms_custom";
	private final String statisticsStateKey = "eula_state_statistics";

	/**
	 * Set once startup permissions are known to be held, either because the permissions screen
	 * returned RESULT_OK or because none were missing; while false, continueToNextScreen opens the
	 * permissions screen.
	 */
	private boolean permissionsGranted;
	/**
	 * True only when the permissions screen itself returned RESULT_OK; it feeds the skip-waiting
	 * extra for the SMS-waiting screen.
	 */
	private boolean permissionResultOk;

	/**
	 * Created in onCreate before any branch, so onResume, continueToNextScreen and onDestroy can
	 * use it even when onCreate skipped the layout.
	 */
	private AttributionFetcher attributionRequest;
	private boolean customTermsEnabled; // 'Custom terms feature' is enabled in general and configured properly
	/**
	 * Filled by RefreshLatestEulaVersionTask once its background call returns; until then it is
	 * null, so the accept handler stores no version and link clicks are not tracked.
	 */
	private String latestEulaVersion;


	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // Fetches the current agreement version off the main thread; the result reaches
        // latestEulaVersion later, so nothing in this method can rely on it.
        new RefreshLatestEulaVersionTask().execute();
		this.attributionRequest =
				new AttributionFetcher(this, this);
		AppEnvironment.getInstance();
		customTermsEnabled = !"".isEmpty() && !"".isEmpty();

		ApplicationSettings settings =
				ApplicationSettings.loadCache();
		// Users who already accepted never see the layout, so on this path every view field stays
		// null.
		if (settings.getBoolean(
				ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED))
		{
			continueToNextScreen(false);
		}
		else
		{
			setContentView(R.layout.eula_activity_layout);
	        UiHelper.lockOrientationIfSmallScreen(this);

			findViewById(R.id.bullet1);
			findViewById(R.id.bullet2);
			UiHelper.isFeatureEnabled();

			TextView textView = (TextView)
                    findViewById(R.id.terms_link);

			String url = "https://download.vendor.example/eula/latest/eula_eng.html";
			// Passing this routes clicks on the generated link spans to onLinkClicked; the
			// movement method set below makes the spans respond to taps.
			UiHelper.setLinkedHtmlText(textView,
					getString(R.string.eula_tc, url), this);
			textView.setMovementMethod(LinkMovementMethod.getInstance());

			if ("".length() > 0)
			{
				boolean showCustomTerms = customTermsEnabled;
				if (!showCustomTerms)
				{
					AppEnvironment.getInstance();
					showCustomTerms = !(!"".isEmpty() && !"".isEmpty());
				}

				if (showCustomTerms)
				{
					customTermsLayout = (LinearLayout)
							findViewById(R.id.terms_custom_layout);
					customTermsLayout.setOnClickListener(this);
					customTermsLayout.setVisibility(View.VISIBLE);
					// Starts from the persisted acceptance flag; a saved instance state read
					// further down can override it after a configuration change.
					customTermsLayout.setSelected(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE));

					TextView customTermsView = (TextView)
							customTermsLayout.findViewById(R.id.terms_checkbox_text);
					customTermsView.setMovementMethod(LinkMovementMethod.getInstance());

					UiHelper.setLinkedHtmlText(customTermsView,
							getString(R.string.eula_custom_terms_field, ""), this);
				}
			}

			statisticsLayout = (LinearLayout)
				findViewById(R.id.statistics_usage_layout);
			statisticsLayout.setOnClickListener(this);

			TextView featureText =
					(TextView) statisticsLayout.findViewById(R.id.terms_checkbox_text);
			featureText.setText("Help us to improve the product by sending non-personalized usage data.");
			featureText.setOnClickListener(this);

			// After recreation the rows get the selection saved by onSaveInstanceState, and
			// getBoolean gives false for an absent key; with the tracking pipeline disabled, the
			// statistics row is hidden instead, stays unselected, and accept then stores false.
			if(savedInstanceState != null)
			{
				if (TrackingHelper.isPipelineEnabled())
					statisticsLayout.setSelected(savedInstanceState.getBoolean(statisticsStateKey));
				else
					statisticsLayout.setVisibility(View.GONE);

				if(customTermsLayout != null)
					customTermsLayout.setSelected(savedInstanceState.getBoolean(customTermsStateKey));
			}
			else
			{
				// On a fresh start the usage-data opt-in begins unselected.
				if (TrackingHelper.isPipelineEnabled())
					statisticsLayout.setSelected(false);
				else
					statisticsLayout.setVisibility(View.GONE);
			}

			acceptButton =
					(Button) findViewById(R.id.accept_button);
			acceptButton.setOnClickListener(this);
			// Must run after acceptButton is assigned, because updateAcceptButtonState
			// dereferences it.
			updateAcceptButtonState();

			TextView textView2 = (TextView)
					findViewById(R.id.privacy_policy_link);
			textView2.setMovementMethod(LinkMovementMethod.getInstance());

	        UiHelper.setLinkedHtmlText(textView2, getString(R.string.privacy_policy_tc,
	        		"https://download.vendor.example/eula/latest/privacy_eng.html"), this);
		}
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Both rows may be null here when onCreate took the already-accepted path.
		if (customTermsLayout != null)
			outState.putBoolean(
					customTermsStateKey,
					customTermsLayout.isSelected());

		if(statisticsLayout != null)
			outState.putBoolean(
					statisticsStateKey,
					statisticsLayout.isSelected());

		super.onSaveInstanceState(outState);
	}

	@Override
	public final String getScreenName()
	{
		return "eula_activity";
	}

	@Override
	public void onResume()
	{
		super.onResume();

		ApplicationSettings settings =
				ApplicationSettings.loadCache();
		// Accepted users go straight on, as in onCreate; otherwise an attribution lookup may be
		// started in the background.
		if (!settings.getBoolean(
				ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED))
		{
			/*
			 * Check if we have to wait for attribution information
			 */
			List<String> sIDs =
					Arrays.asList(AppEnvironment.getInstance().resources.
							getStringArray(R.array.config_supported_activation_types));
			boolean isSafeLoginOnly = sIDs.contains("ACTIVATION_TYPE_SAFE_LOGIN_ONLY");
			// The lookup is considered only when the build supports only safe-login activation,
			// the stored referrer does not already carry a utm_term value, the licence service
			// state is still Undefined, and the activity was not started with the flag extra that
			// continueToNextScreen also checks.
			if (isSafeLoginOnly
					&& !(!TextUtils.isEmpty(((TrackingHelper) TrackingHelper.getInstance()).
							settings.getString(TrackingSettingsKey.REFERRER)) &&
							!TextUtils.isEmpty(ReferrerUtils.getReferrerParam("utm_term")))
					&& LicenseManager.getInstance().updateInfo.getServiceState() == ServiceState.Undefined
					&& !getIntent().getBooleanExtra("lfh78fb", false))
			{
				AttributionFetcher fetcher = this.attributionRequest;
				String promoId = ReferrerUtils.getPromoId(this);
				if (TextUtils.isEmpty(promoId))
				{
					promoId = "";
				}

				// Start fetching the attribution in the background
				if (!TextUtils.isEmpty("")
						&& !TextUtils.isEmpty("https://attr.vendor.example/attr/v1/attributes")
						&& !fetcher.running)
				{
					// The running flag stops a later onResume from submitting the fetcher a second
					// time; attemptsLeft and promoId are set before submit so the worker thread
					// sees them when it starts.
					fetcher.running = true;
					fetcher.attemptsLeft = 3;
					fetcher.promoId = promoId;
					if (fetcher.executor == null)
					{
						// Created on first use and kept on the fetcher, so later lookups reuse the
						// same single worker thread.
						fetcher.executor = Executors.newSingleThreadExecutor();
					}
					fetcher.executor.submit(fetcher);
				}
			}
		}
		else
		{

			continueToNextScreen(false);
		}
	}

	@Override
	public void onDestroy()
	{
		if (this.attributionRequest != null)
		{
			// Stops the fetcher together with the activity so that a lookup still in progress is
			// not left bound to this screen.
			this.attributionRequest.stop(false);
		}
		super.onDestroy();
	}

	/**
	 * Accept is disabled only when the custom-terms row exists, is unselected and
	 * customTermsEnabled is false; without a custom-terms row the button is always enabled.
	 */
	private void updateAcceptButtonState()
    {
        boolean eulaAccepted = true;

        if (customTermsLayout != null && !customTermsLayout.isSelected()
        		&& !customTermsEnabled)
        	eulaAccepted = false;

		acceptButton.setEnabled(eulaAccepted);
    }

    @Override
    public void onClick(View view)
    {
        // A click on a checkbox text counts as a click on its layout.
        int viewId = ((view.getId() == R.id.terms_checkbox_text &&
				((View)view.getParent()).getId() ==
					R.id.statistics_usage_layout) ?
        		R.id.statistics_usage_layout :
				view.getId() == R.id.terms_checkbox_text ?
						R.id.terms_custom_layout : view.getId());

		ApplicationSettings settings = ApplicationSettings.loadCache();

        if (viewId == R.id.terms_custom_layout)
        {
			customTermsLayout.setSelected(
					!customTermsLayout.isSelected());

			// Persisted at once as a JSON boolean, so continueToNextScreen reads the latest choice
			// and a fresh onCreate restores it.
			settings.putRaw(Key.CUSTOM_TERM_ACCEPTANCE,
					settings.gson.toJson(customTermsLayout.isSelected(), boolean.class));

            updateAcceptButtonState();
        }
		else if (viewId == R.id.statistics_usage_layout)
		{
			// The usage-data choice lives only in the view until accept is pressed, when it is
			// written as TRACKING_ALLOWED.
			statisticsLayout.setSelected(
					!statisticsLayout.isSelected());
		}
        else if (viewId == R.id.accept_button)
        {
        	final boolean userStatisticsSelected =
    				statisticsLayout.isSelected();
// Write local saves..
			settings.beginBatchEdit();
            // The opt-in is stored as a JSON boolean (true becomes the string "true") and flushed
            // before the version batch is opened.
            settings.putRaw(Key.TRACKING_ALLOWED,
            		settings.gson.toJson(userStatisticsSelected, boolean.class));
			settings.flushPending();

			settings.beginBatchEdit();
			// Skipped when the version request has not returned yet or returned an empty value.
			if (!TextUtils.isEmpty(latestEulaVersion))
			{
				ApplicationSettings.loadCache().putString(Key.ACCEPTED_EULA_VERSION, latestEulaVersion);
			}

			settings.flushPending();

            /*
             * Cancel ongoing notification, if there is one.
             */
            new NotificationHelper(this).
            notificationManager.cancel(-51);

            // Called with async true, so the SMS-waiting screen is not told to skip waiting; the
            // tracking call still runs afterwards, because finish does not end this method.
            continueToNextScreen(true);
			TrackingHelper.getInstance().track(57, latestEulaVersion);
        }
    }

	/**
	 * Set by continueToNextScreen while the attribution lookup is still running; onAttribution
	 * clears it before resuming navigation, so a second callback does not navigate again.
	 */
	private boolean proceedOnResume;

	@Override
	public final void onAttribution(String attrId)
	{
		// A null id means no attribution was obtained, but navigation still resumes if it was
		// waiting.
		if(attrId == null)
		{
			if(this.proceedOnResume)
			{
				this.proceedOnResume = false;
                continueToNextScreen(true);
			}
		}
		else {
			// Report the attribution id as an install referrer
			String source = ((!TextUtils.isEmpty(ReferrerUtils.getPromoId(this))) ?
					"launcher_generated" : "client_generated");
			String attribution = String.format(
					"utm_source=%1s&utm_term=%2s", source, attrId);
			Intent refIntent = new Intent();
			refIntent.setAction("com.android.vending.INSTALL_REFERRER");
			refIntent.putExtra("referrer", attribution);
			TrackingHelper.getInstance().track(26, refIntent);
			if(this.proceedOnResume)
			{
				this.proceedOnResume = false;
                continueToNextScreen(true);
			}
		}
	}

	private static final int REQUEST_PERMISSIONS_ON_STARTUP = 48711;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result leaves permissionsGranted false, so the next continueToNextScreen call
		// opens the permissions screen again.
		if(requestCode == REQUEST_PERMISSIONS_ON_STARTUP && resultCode == RESULT_OK)
		{
			permissionsGranted = true;
			permissionResultOk = true;
		}
	}

	/**
	 * The async flag is true when called from the accept click or the attribution callback and
	 * false from the lifecycle paths; it affects only the skip-waiting extra.
	 */
	private void continueToNextScreen(boolean async)
	{
		boolean isUpdate = getIntent().getBooleanExtra("lfh78fb", false);
		// When started with this flag extra, the screen returns to MainActivity, clearing
		// activities above it, and skips permission and activation routing.
		if (isUpdate)
		{
			Intent intent = new Intent(this, MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		else
		{
			if(!permissionsGranted)
			{
				RuntimePermissionCategory rprsList = RuntimePermissionCategory.STARTUP;

				if(customTermsEnabled)
				{
					ApplicationSettings settings =
							ApplicationSettings.loadCache();
					if(settings.getBoolean(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE))
						rprsList = RuntimePermissionCategory.STARTUP;
				}

				// If permissions are needed, start checking them.
				if(rprsList.hasMissingPermissions((Context) this))
				{
					Intent permsIntent = new Intent(this, RuntimePermissionsActivity.class);
					permsIntent.putExtra("permission_query_category", rprsList.ordinal());
					startActivityForResult(permsIntent, REQUEST_PERMISSIONS_ON_STARTUP);
					return;
				}
				else
				{
					permissionsGranted = true;
				}
			}

			// While the attribution lookup runs, navigation is deferred and onAttribution picks it
			// up.
			if (this.attributionRequest.running)
			{
				this.proceedOnResume = true;
			}
			else {
				boolean emptyActCode = false;
				String activationCode = UpstreamEvent.getLicenceKey(this);
				AppEnvironment env = AppEnvironment.getInstance();
				// With no licence key in a safe-login-only build, emptyActCode is true only when
				// there is neither a custom endpoint nor a stored safe activation code.
				if (activationCode == null && Arrays.asList(env.resources.getStringArray(R.array.config_supported_activation_types))
						.contains("ACTIVATION_TYPE_SAFE_LOGIN_ONLY"))
				{
					boolean hasEndpoint = AppEnvironment.hasCustomEndpoint() ||
							!TextUtils.isEmpty(ApplicationSettings.loadCache().getString(Key.SAFE_ACTIVATION_CODE));

					emptyActCode = !hasEndpoint;
				}

				Intent startIntent = new Intent();
				boolean attribution = false;
				// A stored referrer is passed on to the next screen; a utm_term value in it also
				// becomes the attribution id, and it counts as attribution only when
				// isGeneratedReferrer returns false.
				if (!"https://activation-jp.vendor.example/activate/v2/".isEmpty() &&
						!TextUtils.isEmpty(((TrackingHelper) TrackingHelper.getInstance()).
								settings.getString(TrackingSettingsKey.REFERRER)))
				{
					String attrId =
							ReferrerUtils.getReferrerParam("utm_term");
					if (!TextUtils.isEmpty(attrId))
					{
						attribution = !ReferrerUtils.isGeneratedReferrer();
						startIntent.putExtra("safe.attribution.id", attrId);
					}
					startIntent.putExtra("safe.referrer",
							((TrackingHelper) TrackingHelper.getInstance()).
									settings.getString(TrackingSettingsKey.REFERRER));
				}

				// Example: no key, no endpoint and no referrer give emptyActCode true and
				// attribution false, which leads to the login screen unless custom terms are
				// enabled and accepted, in which case the SMS-waiting screen opens.
				if(emptyActCode || attribution)
				{

					if(!attribution && customTermsEnabled &&
							ApplicationSettings.loadCache().getBoolean(Key.CUSTOM_TERM_ACCEPTANCE))
					{
						startIntent.setClass(getApplicationContext(), LoginlessSmsWaitingActivity.class);
						startIntent.putExtra("extra_loginless_sms_skip_waiting",
								!async && !permissionResultOk);
					}
					// Otherwise start the normal login screen
					else
					{
						startIntent.setClass(getApplicationContext(), SafeLoginActivity.class);
						startIntent.putExtra("safe.create.account", false);
						startIntent.putExtra("safe.start.main.on.back", false);
					}

					startActivity(startIntent);
				}
				else
				{
					// Every other case goes to the welcome screen in a new, cleared task.
					startIntent.setClass(getApplicationContext(), WelcomeScreenActivity.class);
					startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(startIntent);
				}
				// Reached from both branches so that this screen leaves the back stack.
				finish();
			}
		}
	}

	@Override
	public final void onLinkClicked(View view, URLSpan span)
    {
		// Tracking needs a fetched version; the privacy link and all other links are reported
		// under different event codes, and the URL is opened whether or not tracking happened.
		if (!TextUtils.isEmpty(latestEulaVersion) &&
				span != null && !TextUtils.isEmpty(span.getURL()))
		{
			if (span.getURL().equals("https://download.vendor.example/eula/latest/privacy_eng.html"))
			{
				TrackingHelper.getInstance().track(60, latestEulaVersion);
			}
			else
			{
				TrackingHelper.getInstance().track(59, latestEulaVersion);
			}
		}

		UiHelper.openUrl(this, span.getURL());
    }

	/**
	 * Runs the version request on a background thread and stores the result on the main thread in
	 * onPostExecute, reporting it once when it is non-empty.
	 */
	private class RefreshLatestEulaVersionTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... parms) {
			return PendingRequest.refreshLatestEulaVersion(EulaActivity.this);
		}

		@Override
		protected void onPostExecute(String latestEulaVersion) {
			EulaActivity.this.latestEulaVersion = latestEulaVersion;

			if (!TextUtils.isEmpty(EulaActivity.this.latestEulaVersion))
			{
				TrackingHelper.getInstance().
						track(56, EulaActivity.this.latestEulaVersion);
			}
		}
	}
}
