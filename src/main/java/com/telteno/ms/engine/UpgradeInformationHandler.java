/*
 * Each constant is one upgrade step, run through apply with an UpgradeInformation that carries the
 * previous and current OS API level and client version. Most steps act only when these pairs
 * differ. Many steps use a nonzero last client version that differs from the current one as their
 * gate. The steps read and write the shared ApplicationSettings cache and the ProtectionManager
 * singleton, so a change in one step can affect what a later step sees.
 */
package com.telteno.ms.engine;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.browserhistory.SafeBrowsingService;
import com.telteno.ms.cosmos.CosmosManager;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.parentalcontrol.ParentalControlSettings;

import app.core.AppEnvironment;
import app.core.NotificationHelper;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.SecureStore;

/**
 * Handles actions to perform when upgrading the application.
 */
public enum UpgradeInformationHandler {

	/**
	 * Commits the feature state when the OS API level has changed, then reloads it.
	 */
	APPLICATION_CONTROL {
		@Override
		public final void apply(Context context, UpgradeInformation upgradeInfo) {
			// Pending feature state is flushed only when the API level changed. The reload below
			// runs on every call, so the store is re-read even when nothing was flushed.
			if (upgradeInfo.lastApiVersion != upgradeInfo.currentApiVersion) {
				ProtectionManager.getInstance().getFeatureStore().flush();
			}
			ProtectionManager.getInstance().getFeatureStore().reload();
		}
	},

	/**
	 * Safe browsing warning after upgrade.
	 */
	SAFE_BROWSER {
		@Override
		public final void apply(Context context, UpgradeInformation upgradeInfo) {
			// All four conditions must hold: browsing protection is on, the device moved from
			// below M to M or above, and the last client version is nonzero. For example, last API
			// 22 and current 23 schedule the warning, while last API 23 and current 24 do not.
			if (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)
					&& upgradeInfo.currentApiVersion >= Build.VERSION_CODES.M
					&& upgradeInfo.lastApiVersion < Build.VERSION_CODES.M
					&& upgradeInfo.lastClientVersion != 0) {
				SafeBrowsingService.scheduleDegradedWarning();
			}
		}
	},

	/**
	 * Initializes enabled feature after upgrade.
	 */
	FEATURE_INIT {
		@Override
		public final void apply(Context context, UpgradeInformation upgradeInfo) {
			// Nothing starts while the service state is Undefined. The second argument is true
			// only for a nonzero last client version that differs from the current one, so a last
			// version of 0 passes false.
			if (FsmsUpdateInformation.getInstance(context).getServiceState() != ServiceState.Undefined) {
				ProtectionManager.getInstance().start(true,
						upgradeInfo.lastClientVersion != 0 && upgradeInfo.lastClientVersion != upgradeInfo.currentClientVersion);
			}
		}
	},
	/**
	 * Resets browsing history after an upgrade.
	 */
	BROWSER_HISTORY {
		@Override
		public final void apply(final Context context, UpgradeInformation upgradeInfo) {
			// A last version of 0 or an unchanged version leaves browsing data untouched.
			if (upgradeInfo.lastClientVersion != 0 && upgradeInfo.lastClientVersion != upgradeInfo.currentClientVersion) {
				// Reset browsing history and safe browsing related operations.
				ProtectionManager.getInstance();
				ProtectionManager.resetSafeBrowsing();
			}
		}
	},

	/**
	 * Makes certain that settings reflect the new application state.
	 */
	SETTINGS {
		@Override
		public final void apply(Context context, UpgradeInformation upgradeInfo) {
			SecureStore settings = ApplicationSettings.loadCache();

			// Values go in through putRaw as Gson JSON of the boxed int, so they read back through
			// the same getInt the next check uses.
			if (upgradeInfo.lastApiVersion != upgradeInfo.currentApiVersion) {
				settings.putRaw(ApplicationSettings.Key.LAST_KNOWN_OS_API_VERSION,
						settings.gson.toJson(Integer.valueOf(upgradeInfo.currentApiVersion), int.class));
			}

			int currentVersion = upgradeInfo.currentClientVersion;
			// This compares against the stored APP_VERSION, not lastClientVersion, so a missing or
			// stale stored value is corrected even when no upgrade happened.
			if (settings.getInt(ApplicationSettings.Key.APP_VERSION) != currentVersion) {
				settings.putRaw(ApplicationSettings.Key.APP_VERSION,
						settings.gson.toJson(Integer.valueOf(currentVersion), int.class));
			}

			// The provisioning flag is cleared only on a real version change and only if it is
			// currently set. It is also cleared only when either a custom endpoint or a non-empty
			// activation code exists. Otherwise it stays true.
			if (upgradeInfo.lastClientVersion != 0 && upgradeInfo.lastClientVersion != upgradeInfo.currentClientVersion) {
				if (settings.getBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED)) {
					AppEnvironment.getInstance();
					// No provisioning is needed when a custom endpoint or an activation code is present.
					if (AppEnvironment.hasCustomEndpoint() ||
							!TextUtils.isEmpty(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE))) {
						settings.putRaw(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED,
								settings.gson.toJson(Boolean.FALSE, boolean.class));
					}
				}
			}
		}
	},

	SAFE2_TO_SAFE3 {
		@Override
		public final void apply(Context context, UpgradeInformation upgradeInfo) {
			// Nothing to do.
		}
	},
	CHECK_DIGIPARENTING_LOGIN {
		@Override
		public final void apply(Context context, UpgradeInformation upgradeInfo) {
			AppEnvironment.getInstance();
			// The endpoint template is a build constant and never empty.
			if (!"https://%1$s.gateway.example/client-api/v3/clients/me/products/default".isEmpty() &&
					upgradeInfo.lastClientVersion != 0 && upgradeInfo.lastClientVersion != upgradeInfo.currentClientVersion) {
				SecureStore settings = ApplicationSettings.loadCache();
				// Login stays not required when any one holds: the user already signed in, the
				// last version is at least 1720000000, or parental control is off. Only the
				// remaining case marks login required, shows notification -49 and registers
				// ProtectionManager as a settings listener.
				if (settings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL) ||
						upgradeInfo.lastClientVersion >= 1720000000 ||
						!ProtectionFeature.PARENTAL_CONTROL.isEnabled(context)) {
					ApplicationStartupDialogTypeProvider.setSafeLoginRequired(false);
				} else {
					ApplicationStartupDialogTypeProvider.setSafeLoginRequired(true);
					new NotificationHelper(MobileSecurityApplication.getAppContext())
							.showNotification(-49);
					settings.addListener(ProtectionManager.getInstance());
				}
			}

		}
	},
	ACCESSIBILITY_FOR_PC {
		@Override
		public final void apply(Context context, UpgradeInformation upgradeInfo) {
			FsAccessibility.getInstance();
			// This step does not look at client versions, so it acts on every apply where
			// accessibility is off, the API level is M or higher and parental control is enabled.
			// It then marks the feature store enabled and starts protection.
			if (!FsAccessibility.isServiceEnabled(context) &&
					upgradeInfo.currentApiVersion >= Build.VERSION_CODES.M &&
					ProtectionFeature.PARENTAL_CONTROL.isEnabled(context)) {
				ProtectionManager.getInstance().getFeatureStore().updateEnabled(true);
				ProtectionService.startProtection(context);
			}
		}
	},

	PARENTAL_CONTROL_SETTINGS {
		@Override
		public final void apply(Context context, UpgradeInformation upgradeInfo) {
			// Only upgrades from versions older than 1720000000 are handled here.
			if (upgradeInfo.lastClientVersion != 0 && upgradeInfo.lastClientVersion != upgradeInfo.currentClientVersion &&
					upgradeInfo.lastClientVersion < 1720000000) {

				AppEnvironment.getInstance();
				if (!"https://%1$s.gateway.example/client-api/v3/clients/me/products/default".isEmpty()) {
					// Settings are fetched again and tracking event 68 is sent only when the user
					// has signed in to this service.
					if (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
						CosmosManager.getInstance();
						CosmosManager.retrieveSettings(true);
						TrackingHelper.getInstance().track(68, Boolean.TRUE, "on update");
					}
				} else {
					ParentalControlSettings parentalSettings = ParentalControlSettings.getInstance();
					if (parentalSettings.getCategoryStatus(OrspCommon.OrspCategory.CHAT.code) == -1) {
						// No stored status: every category starts disabled.
						ParentalControlSettings.CategorySettings categories = new ParentalControlSettings.CategorySettings();
						OrspCommon.OrspCategory[] allCategories = ParentalControlSettings.CATEGORIES;
						for (int i = 0; i < 25; i++) {
							String code = allCategories[i].code;
							categories.CategoryStatuses.put(code, Boolean.FALSE);
						}
						parentalSettings.putObject(ParentalControlSettings.Key.CATEGORY_SETTINGS, categories,
								ParentalControlSettings.CategorySettings.class);
					}
				}
			}
		}
	};

	/**
	* Apply the implementation of this enum.
	*
	* @param context ApplicationContext to apply the implementation.
	* @param upgradeInfo Upgrade information.
	*/
	public abstract void apply(Context context, UpgradeInformation upgradeInfo);
}
