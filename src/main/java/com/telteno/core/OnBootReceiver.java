/*
 * Runs start-up work after the device boots. It resets safe browsing in ProtectionManager. It
 * registers the user-present receiver when the lock command is both in the enabled set and allowed
 * by the anti-theft controller. It then decides on three notifications from cached settings:
 * infection status with anti-virus on, a missing safe remote app control sign-in, and a pending
 * EULA update. The notification checks are independent, so several can appear on one boot.
 */
package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.AntiTheftController;
import app.core.AppEnvironment;
import app.core.FeatureSettings;
import app.core.NotificationHelper;
import app.core.PendingRequest;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.SecureStore;
import app.core.UserPresentReceiver;

/**
 * Bootup receiver, will be called when device starts to boot
 */
public class OnBootReceiver extends BroadcastReceiver {



    @Override
    public void onReceive(Context context, Intent intent) {
        ProtectionManager.getInstance().resetSafeBrowsing();
        
        final SecureStore cache = ApplicationSettings.loadCache();
        final AntiTheftController controller = AntiTheftController.getInstance();
        boolean lockAntitheftFeatureSuported = controller.getSettings().getEnabledCommands().contains(FeatureSettings.CommandType.COMMAND_LOCK)
                && controller.isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCK);
        if (lockAntitheftFeatureSuported) {
            // Registered with the application context rather than the context passed to onReceive.
            UserPresentReceiver.register(MobileSecurityApplication.getAppContext());
        }
        if(ProtectionFeature.ANTI_VIRUS.isEnabled(context)){
            // The stored infection status is read only when the anti-virus feature is enabled.
            boolean isInfected = cache.getBoolean(ApplicationSettings.Key.INFECTION_STATUS);
            if (isInfected) {
                NotificationHelper notificationHelper = new NotificationHelper(context);
                notificationHelper.showNotification(-5);
            }
        }

        boolean hasSignedToSafeRemoteAppControl = cache.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL);
        AppEnvironment.getInstance();
        boolean isProductIdEnabled = ("https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()) ? false : true;
        // All three must hold: a non-empty product URL template, no recorded sign-in, and either a
        // cached child profile flag or parental control enabled.
        if (isProductIdEnabled && !hasSignedToSafeRemoteAppControl
                && (cache.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD) || ProtectionFeature.PARENTAL_CONTROL.isEnabled(context))) {

            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.showNotification(-49);

            ProtectionManager protectionManager = ProtectionManager.getInstance();
            // ProtectionManager is added as a cache listener only on this reminder path.
            cache.addListener(protectionManager);
        }

        // Checked whatever the outcome of the checks above.
        if (PendingRequest.isEulaUpdatePending()) {
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.showNotification(-51);
        }

    }
}
