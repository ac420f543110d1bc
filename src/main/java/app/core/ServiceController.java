/*
 * Watches the secure setting "location_providers_allowed" and keeps a location warning
 * notification in step with it. register installs one LocationSettingsObserver. On each change, if
 * the finder feature is on and the user allows LOCATE, the observer shows notification -29 while
 * location is off or cancels it while location is on, schedules an update 15 seconds later and
 * broadcasts BROADCAST_LOCATION_SETTINGS_CHANGED. unregister removes both the observer and the
 * notification.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.telteno.ms.R;

public final class ServiceController
{
    private static ServiceController instance;

    private ContentObserver locationObserver = null;

    final Context context;
    NotificationHelper notifications;

    private ServiceController(Context context) {
        this.context = context;
        this.notifications  = new NotificationHelper(this.context);
    }

    /**
     * The context from the first call is kept for the instance's lifetime; contexts passed later
     * are ignored.
     */
    public static synchronized ServiceController getInstance(Context context) {
        if (ServiceController.instance == null) {
            ServiceController.instance = new ServiceController(context);
        }
        return ServiceController.instance;
    }

    public final void register()
    {
        // The null check makes repeated register calls do nothing while an observer is held.
        if (locationObserver == null) {
            final ContentResolver contentResolver = context.getContentResolver();
            locationObserver = new LocationSettingsObserver();
            try {
                contentResolver.registerContentObserver(Uri.withAppendedPath(Settings.Secure.CONTENT_URI, "location_providers_allowed"),
                        true, locationObserver);
            }
            catch (Exception ignore) {}
        }
    }

    public final void unregister()
    {
        if (locationObserver != null) {
            context.getContentResolver().unregisterContentObserver(locationObserver);
            notifications.notificationManager.cancel(-29);
            locationObserver = null;
        }
    }

    final class LocationSettingsObserver extends ContentObserver
    {
        private ServiceController outer;

        public LocationSettingsObserver()
        {
            // Uses a main-looper handler, so onChange runs on the main thread.
            super(new Handler(Looper.getMainLooper()));
            this.outer = ServiceController.this;
        }

        @Override
        public final void onChange(final boolean selfChange)
        {
            super.onChange(selfChange);
            String upsellText = null;

            final ProtectionFeature finder = ProtectionFeature.FINDER;
            final Context featureContext = outer.context;
            // A warning needs either resource flag set to true, the finder feature enabled, and
            // LOCATE among the user's enabled commands.
            boolean warn = (featureContext.getResources().getBoolean(finder.primaryResId)
                    || featureContext.getResources().getBoolean(finder.secondaryResId))
                    && ProtectionFeature.FINDER.isEnabled(outer.context) &&
                    AntiTheftController.getInstance().getSettings().getEnabledCommands().contains(FeatureSettings.CommandType.COMMAND_LOCATE);
            if (warn) {
                upsellText = outer.context.getString(
                        R.string.location_disabled_prevents_locating_without_full_value_prop,
                        "Sample Guard");
            }
            // upsellText is non-empty only when warn is true; otherwise the notification is left
            // as it is and nothing is scheduled.
            if (!TextUtils.isEmpty(upsellText)) {
                final DeviceCodeChecker deviceCodeChecker = new DeviceCodeChecker(AntiTheftController.getInstance().appContext);
                if (!deviceCodeChecker.isLocationEnabled()) {
                    outer.notifications.showNotification(-29, new Object[] { upsellText });
                } else {
                    outer.notifications.notificationManager.cancel(-29);
                }
                UpdateAlarmScheduler.getInstance().scheduleAfter(15000L);
                outer.context.sendBroadcast(new Intent("BROADCAST_LOCATION_SETTINGS_CHANGED"));
            }
        }
    }
}
