/*
 * Handles device-administrator events for the antitheft features. When disabling admin rights is
 * requested, it returns a warning text only if Finder is enabled and the lock command is both
 * enabled in settings and currently allowed; otherwise it returns null, so the system shows no
 * extra message. A password change refreshes the antitheft settings notifier when the Finder
 * feature is built in. The static volatile flags hold state shared across receiver instances.
 */
package com.telteno.antitheft.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.AntiTheftSettingUpActivity;

import app.core.AntiTheftController;
import app.core.FeatureSettings;
import app.core.ProtectionFeature;

public class OnDeviceAdminActionReceiver extends DeviceAdminReceiver {
	private static volatile boolean showDisableWarning = false;
	private static volatile boolean lockPending = false;

	@Override
	public void onEnabled(Context context, Intent intent) {
		if (!AntiTheftSettingUpActivity.isRunning()) {
			if (context.getResources().getBoolean(
					ProtectionFeature.PARENTAL_CONTROL.primaryResId)
					|| context.getResources().getBoolean(
							ProtectionFeature.PARENTAL_CONTROL.secondaryResId)) {
			}

		}
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		lockPending = false;
		
		if (ProtectionFeature.FINDER.isEnabled(context)) {
			AntiTheftController atController = AntiTheftController.getInstance();
			// Recomputed on every request, so an earlier true value never carries over to a later
			// one.
			showDisableWarning = atController.getSettings().getEnabledCommands().contains(FeatureSettings.CommandType.COMMAND_LOCK) && atController.isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCK);
		} else {
			showDisableWarning = false;
		}
		
		return showDisableWarning ? "Device administrator is required for Finder. Finder lock and wipe features will be disabled. Turn device administrator off?" : null; 
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		if (PackageUtility.isUninstallPending()) {
			//device administrator disabled because uninstall is pending.
		}
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		Context appContext = MobileSecurityApplication.getAppContext();
		boolean isFinderAvailable = appContext.getResources().getBoolean(
				ProtectionFeature.FINDER.primaryResId)
				|| appContext.getResources().getBoolean(
						ProtectionFeature.FINDER.secondaryResId);
		// The resource check only tests whether Finder is built in, not whether it is enabled.
		if (isFinderAvailable) {
			AntiTheftController atController = AntiTheftController.getInstance();
			atController.getSettingsNotifier().refresh(true);
		}

	}

}
