package com.telteno.ms.ui.familyrules;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.concurrent.TimeUnit;

import app.core.AppControlSettings;
import app.core.AppEnvironment;
import app.core.DailyTimeLimit;
import app.core.DeviceActions;
import app.core.ProtectionManager;
import app.core.SecureStore;
import app.core.SettingKey;
import app.core.TimeRange;

/**
 * Reads the app control rules and the cached sign-in flags used by the family rules screen.
 */
public class FamilyRulesViewModel extends AndroidViewModel {

    final AppControlSettings rules;

    public FamilyRulesViewModel(Application application) {
        super(application);
        // Uses the shared feature store. The second constructor lets the caller supply settings
        // instead.
        rules = ProtectionManager.getInstance().getFeatureStore();
    }

    /**
     * Creates the model with the given settings.
     */
    public FamilyRulesViewModel(Application application, AppControlSettings appSettings) {
        super(application);
        rules = appSettings;
    }

    /**
     * Starts the parental control set up flow
     */
    static void openParentalControls(Context context) {
        DeviceActions.startSafeFlow(context);
    }

    /**
     * Opens the list of always allowed apps
     */
    static void openAlwaysAllowedApps(Context context) {
        // Needs a non-null context that can start activities. The fragment passes its activity.
        context.startActivity(new Intent(context, AlwaysAllowedAppsActivity.class));
    }

    /**
     *
     * @return true if the device has been declared to be used by a child and signed in
     *         to cloud services
     */
    static boolean isFamilyRulesEnabled() {
        final SecureStore complianceStore = ApplicationSettings.loadCache();
        // Both flags must be set: signed in to parental services, and the profile type is child.
        return complianceStore.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                && complianceStore.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);
    }

    /**
     *
     * @return true if sign in to the app control service is completed
     */
    static boolean isRemoteAppControlSignedIn() {
        final SecureStore complianceStore = ApplicationSettings.loadCache();
        return complianceStore.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL);
    }

    /**
     *
     * @return true if remote app control is enabled and consented to
     */
    final boolean isAppControlEnabled() {
        // Remote app control must be switched on and consent must be recorded. Either one alone is
        // not enough.
        return rules.isSettingEnabled(SettingKey.REMOTE_APP_CONTROL_ENABLED) && rules.isSettingEnabled(SettingKey.HAS_APP_CONTROL_CONSENT);
    }

    /**
     *
     * @return true if content category control is enabled; true by default
     *         when no gateway address is configured
     */
    static boolean isContentControlEnabled() {
        SecureStore parentControlConf = ParentalControlSettings.getInstance();
        boolean categoryControl = true;
        AppEnvironment.getInstance();
        // The category setting is read only when the gateway address is non-empty. Otherwise
        // control counts as enabled.
        if (!"https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()) {
            // A gateway address is configured, so read the setting
            categoryControl = parentControlConf.getBoolean(ParentalControlSettings.Key.CATEGORY_CONTROL_ENABLED);
        }
        return categoryControl;
    }

    // Helper function to format a duration in millis into hours and minutes text string
    final String formatDuration(int timeInMillis) {
        Context context = getApplication();
        int millis = timeInMillis;
        String formatted = null;
        // The value is truncated to whole minutes. For example, 3,720,000 ms gives 1 hour 2
        // minutes and the long format.
        int hours = (int)TimeUnit.MILLISECONDS.toHours(millis);
        int minutes = (int)(TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours));
        if (hours > 0) {
            formatted = (minutes > 0) ? context.getString(R.string.duration_long_hours, hours, minutes) : context.getString(R.string.duration_hours, hours);
        } else if (minutes > 0) {
            formatted = context.getString(R.string.duration_minutes, minutes);
        }
        // Returns null when the duration is under one minute, including 0.
        return formatted;
    }

    // Formats the start and end time into a string to show the allowed time range
    final String formatTimeWindow(DailyTimeLimit timeWindow) {
        String windowString = null;
        // A null or empty range list gives null.
        if (timeWindow.timeRanges != null && timeWindow.timeRanges.size() != 0) {
            int endTimeMinutes = 0;
            // The window starts at the first range. It ends at the first range when there is one
            // range, and at the second range when there are two.
            if (timeWindow.timeRanges.size() == 1) {
                endTimeMinutes = timeWindow.timeRanges.get(0).end;
            } else if (timeWindow.timeRanges.size() == 2) {
                endTimeMinutes = timeWindow.timeRanges.get(1).end;
            } else {
                // More than two ranges: the end time stays 0
                int numberOfTimeIntervals = timeWindow.timeRanges.size();
            }
            int startTimeMinutes = timeWindow.timeRanges.get(0).start;

            Context context = getApplication();
            // Values are minutes and are passed to the formatter end first, then start.
            windowString = TimeRange.format(context, endTimeMinutes, startTimeMinutes);
        }
        return windowString;
    }

}
