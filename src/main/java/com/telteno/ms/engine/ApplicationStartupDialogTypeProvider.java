/*
 * Picks the one dialog to show at app start by testing conditions in a fixed priority order and
 * returning the first match. Two static flags are set from elsewhere through the setters and are
 * consumed here: each is reset to false when it produces its dialog. Subscription prompts are
 * limited to once per calendar day by storing the time last shown in ApplicationSettings. The
 * safe-login and rate-and-review checks are reached only when no earlier branch returned.
 */
package com.telteno.ms.engine;

import android.content.Context;

import com.telteno.ms.settings.ApplicationSettings;

import java.util.Date;

import app.core.AppEnvironment;
import app.core.ScanTimeUtils.DateUtils2;
import app.core.LicenseManager;
import app.core.LicenceInfo;
import app.core.NetworkTime;
import app.core.PendingRequest;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.SettingKey;
import app.core.TimeTracker;

public final class ApplicationStartupDialogTypeProvider {

    /**
     * Static one-shot flags shared by all callers; getStartupDialogType clears each after
     * returning its dialog.
     */
    private static boolean safeLoginRequired = false;
    private static boolean pushNotificationPending = false;

    private ApplicationStartupDialogTypeProvider() {
    }

    public static void setSafeLoginRequired(boolean required) {
        safeLoginRequired = required;
    }

    public static void setPushNotificationPending(boolean pushNotificationPending) {
        ApplicationStartupDialogTypeProvider.pushNotificationPending = pushNotificationPending;
    }

    public static ApplicationStartupDialogType getStartupDialogType(Context context) {

        AppEnvironment.getInstance();
        // The trigger is empty, so isEmpty() is true, the sidegrade branch is skipped and the
        // checks start with the push flag.
        String SIDEGRADE_PROMO_TRIGGER = ""; // Default: none
        if(!SIDEGRADE_PROMO_TRIGGER.isEmpty()) {
            return ApplicationStartupDialogType.SidegradePromoDialog;

        } else if (pushNotificationPending) {
            // Cleared before returning, so one setPushNotificationPending(true) yields exactly one
            // PushNotificationDialog.
            pushNotificationPending = false;
            return ApplicationStartupDialogType.PushNotificationDialog;

        } else if (PendingRequest.isEulaUpdatePending()) {
            return ApplicationStartupDialogType.EulaUpdated;

        } else if (ProtectionManager.getInstance().getFeatureStore().isSettingEnabled(SettingKey.MALFUNCTION_STATUS)
                && ProtectionFeature.PARENTAL_CONTROL.isEnabled(context)) {
            return ApplicationStartupDialogType.ParentalControlMalfunction;
        }

        AppEnvironment.getInstance();
        String LICENSING_DOMAIN = "https://licensing.example/activate/v2/";

        // The domain literal is non-empty, so the licensing checks in the else branch run.
        if (LICENSING_DOMAIN.isEmpty()) {
            // Licensing domain is not set, skip licensing part.
        } else {
            LicenseManager manager = LicenseManager.getInstance();
            LicenceInfo status = manager.buildStatusInfo();

            // Free, ExpiresSoon, ExpiresVerySoon and Expired prompt; any other state skips to the
            // safe-login check.
            boolean promptSubscription = status.state == LicenceInfo.State.Free
                    || status.state == LicenceInfo.State.ExpiresSoon
                    || status.state == LicenceInfo.State.ExpiresVerySoon
                    || status.state == LicenceInfo.State.Expired;

            if (promptSubscription) {
                Date lastExpiredPopupDate = ApplicationSettings
                        .loadCache()
                        .getDate(ApplicationSettings.Key.EXPIRED_DIALOG_LAST_SHOWN_DATE);

                TimeTracker timeTracker = TimeTracker.getInstance();
                Date currentTime;
                // -1000 marks "no override". Any other value is used as the current time in
                // milliseconds; otherwise network time is used.
                if (timeTracker.overrideMillis != -1000L) {
                    currentTime = new Date(timeTracker.overrideMillis);
                } else {
                    currentTime = NetworkTime.getInstance(context).getCurrentTime();
                }

                // A missing date or the settings epoch both mean the prompt has not been recorded
                // yet.
                boolean neverShown = lastExpiredPopupDate == null
                        || ApplicationSettings.epoch.equals(lastExpiredPopupDate);

                // Same calendar day suppresses the prompt and falls through to the later checks.
                // For example, a prompt shown at 09:00 and a start at 20:00 on the same day gives
                // no prompt, while a start on the next day prompts again.
                if (!neverShown && DateUtils2.isSameDay(currentTime, lastExpiredPopupDate)) {
                    // Already shown recently
                } else {
                    // The date is stored before the dialog is chosen, so Home and Subscribe both
                    // count toward the once-per-day limit.
                    ApplicationSettings
                            .loadCache()
                            .putDate(ApplicationSettings.Key.EXPIRED_DIALOG_LAST_SHOWN_DATE, currentTime);

                    AppEnvironment.getInstance();
                    // A usable licence together with the effective state leads to Subscribe;
                    // otherwise Home is returned.
                    if (AppEnvironment.isLicenceUsable(status, manager.getEffectiveState())) {
                        return ApplicationStartupDialogType.Subscribe;
                    } else {
                        return ApplicationStartupDialogType.Home;
                    }
                }
            }
        }

        // One-shot like the push flag: reset so the safe-login dialog appears once per
        // setSafeLoginRequired(true).
        if (safeLoginRequired) {
            safeLoginRequired = false;
            return ApplicationStartupDialogType.SafeLoginRequired;
        }

        ProtectionManager.getInstance();
        // The rate and review request is only offered while parental control is inactive
        boolean parentalControlInactive = !ProtectionFeature.PARENTAL_CONTROL.isEnabled(context);
        if (parentalControlInactive) {
            AppEnvironment.getInstance();
        }

        // Short-circuit: shouldShowRequest is only consulted when parental control is off.
        boolean rateAndReviewRequestAvailable = parentalControlInactive &&
                RateAndReviewRequestManager.shouldShowRequest();

        return rateAndReviewRequestAvailable ? ApplicationStartupDialogType.RateAndReviewRequest
                : ApplicationStartupDialogType.None;
    }


}
