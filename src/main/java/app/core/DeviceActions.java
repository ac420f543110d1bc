/*
 * Routes the user into the safe sign-in, account creation or the web portal, depending on cached
 * settings and licence state, and wipes the device on request. startSafeFlow reads
 * ApplicationSettings' cached store and the LicenseManager state to pick the screen. The static
 * starters each open SafeLoginActivity with a different set of extras. wipeDevice uses the context
 * given at construction to switch off and forget Wi-Fi, request airplane mode and then erase data,
 * each step in its own try so that a failure does not stop the next.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.util.List;

public final class DeviceActions {
	/**
	 * Returns false only when there is no custom endpoint, no stored activation code, in-app
	 * purchase is available and the effective state is Subscribed; every other path starts a
	 * screen or URL and returns true.
	 */
	public static boolean startSafeFlow(final Context context) {
		AppEnvironment.getInstance();
		if (!AppEnvironment.hasCustomEndpoint()
				&& TextUtils.isEmpty(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE))) {
			if (UiHelper.hasInAppPurchase(context.getResources()) && LicenseManager.getInstance().getEffectiveState() == ServiceState.Subscribed) {
				return false;
			} else {
				context.startActivity(
						new Intent(MobileSecurityApplication.getAppContext(),
								SafeLoginActivity.class));
			}
		} else {
			// The manager's configured flag decides between opening the portal and starting
			// account creation.
			final CcrManager ccrManager = new CcrManager();
			SecureStore settings = ApplicationSettings.loadCache();
			AppEnvironment.getInstance();
			// Derived only from whether the hard-coded endpoint template literal is non-empty.
			boolean isSafeEnabled = !"https://%1$s.safe.prd.gw.api.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty();
			if (isSafeEnabled) {
				// The portal opens only when CCR is configured, the user has signed in to remote
				// app control, and the profile is not a child or app-control consent was given;
				// for example, a child profile without consent goes to account creation.
				if (ccrManager.configured &&
						settings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL) &&
						(!settings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)
								|| ProtectionManager.getInstance().getFeatureStore().isSettingEnabled(SettingKey.HAS_APP_CONTROL_CONSENT))) {
					UiHelper.openUrl(context, UiHelper.appendLanguageParams("https://portal.example/"));
				} else {
					startCreateAccount(context);
				}
			} else {
				if (ccrManager.configured) {
					UiHelper.openUrl(context, UiHelper.appendLanguageParams("https://portal.example/"));
				} else {
					startCreateAccount(context);
				}
			}
		}
		return true;
	}

	/**
	 * The new-task flag lets this start the activity from a context that is not an activity. The
	 * two extras mark the login as a re-login that switches user.
	 */
	public static void startSwitchUser(final Context context) {
		Intent intent = new Intent();
		intent.setClass(context, SafeLoginActivity.class);
		intent.putExtra("safe.isrelogin", true);
		intent.putExtra("safe.switchuser", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		TrackingHelper.getInstance().track(48);
	}

	/**
	 * Opens the login as a re-login, with the create-account and start-main-on-back extras both
	 * set to false.
	 */
	private static void startCreateAccount(final Context context) {
		Intent intent = new Intent();
		intent.setClass(context, SafeLoginActivity.class);
		intent.putExtra("safe.create.account", false);
		intent.putExtra("safe.start.main.on.back", false);
		intent.putExtra("safe.isrelogin", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private final Context context;

	public DeviceActions(final Context context) {
		this.context = context;
	}

	/**
	 * Wi-Fi and airplane mode are handled before wipeData because wiping erases the device, and
	 * steps placed after it might not run.
	 */
	public final void wipeDevice() {
		try {
			final WifiManager wifiManager = (WifiManager) this.context.getSystemService("wifi");
			if (wifiManager.isWifiEnabled()) {
				wifiManager.disconnect();
				wifiManager.setWifiEnabled(false);
				final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
				// getConfiguredNetworks can return null, so the loop is guarded.
				if (configuredNetworks != null) {
					for (final WifiConfiguration wifiConfiguration : configuredNetworks) {
						wifiManager.disableNetwork(wifiConfiguration.networkId);
						wifiManager.removeNetwork(wifiConfiguration.networkId);
					}
				}
			}
		} catch (Exception ignored) {
		}
		// Writes the airplane setting and then broadcasts the change. A failure here is swallowed
		// so that the data wipe is still attempted.
		try {
			final AntiTheftController controller = AntiTheftController.getInstance();
			Settings.System.putString(controller.contentResolver, "airplane_mode_on", "1");
			final Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
			intent.putExtra("state", true);
			controller.appContext.sendBroadcast(intent);
		} catch (Exception ignored) {
		}
		try {
			// A flags value of 0 requests the plain wipe with no extra options.
			DeviceAdminHelper.getInstance().devicePolicyManager.wipeData(0);
		} catch (Exception ex) {
		}
	}
}
