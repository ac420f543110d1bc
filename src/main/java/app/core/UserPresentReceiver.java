/*
 * Listens for the user-present broadcast through one shared, dynamically registered receiver
 * instance. On each broadcast it starts the remote anti-theft service, except when no last update
 * date is recorded and the boot receiver component is enabled. register and unregister track a
 * flag so the instance is added to or removed from the context only once.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.telteno.core.OnBootReceiver;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Date;

public final class UserPresentReceiver extends BroadcastReceiver {
    private static UserPresentReceiver instance = null;
    /**
     * Prevents registering twice and prevents unregistering a receiver that isn't registered,
     * which makes the context throw.
     */
    private boolean registered = false;

    public static void register(Context context) {
        if (instance == null) {
            instance = new UserPresentReceiver();
        }
        if (!instance.registered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            if (instance == null) {
                instance = new UserPresentReceiver();
            }
            context.registerReceiver(instance, filter);
            if (instance == null) {
                instance = new UserPresentReceiver();
            }
            instance.registered = true;
        }
    }

    public static void unregister(Context context) {
        if (instance == null) {
            instance = new UserPresentReceiver();
        }
        if (instance.registered) {
            if (instance == null) {
                instance = new UserPresentReceiver();
            }
            context.unregisterReceiver(instance);
            if (instance == null) {
                instance = new UserPresentReceiver();
            }
            instance.registered = false;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Starts at 1 and is cleared to 0 in every case except an unknown last update date with
        // the boot receiver enabled; only 0 launches the service.
        int previewInstallation = 1;
        MobileSecurityApplication app = (MobileSecurityApplication) MobileSecurityApplication.getAppContext();
        Date lastUpdate = ApplicationSettings.loadCache().getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
        // Treated as unknown when nothing is stored or the stored date equals
        // ApplicationSettings.epoch.
        boolean installationTimeUnknown = lastUpdate == null || ApplicationSettings.epoch.equals(lastUpdate);
        if (installationTimeUnknown) {
            ComponentName cname = new ComponentName(app, OnBootReceiver.class);
            PackageManager manager = app.getPackageManager();
            // The PackageManager state is 0 for default, 1 for enabled and 2 for disabled.
            int status = manager.getComponentEnabledSetting(cname);
            // A default state is resolved against the manifest declaration
            if (status == 0) {
                status = SystemInfoHelper.isComponentEnabled(app, manager, cname) ? 1 : 2;
            }
            if (status != 1) {
                previewInstallation = 0;
            }
        } else {
            previewInstallation = 0;
        }
        // With a recorded last update date the flag is cleared, so a user-present intent starts
        // the service with its custom action. With no date and the boot receiver enabled, nothing
        // is launched.
        if (previewInstallation == 0 && Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            Intent serviceIntent = new Intent(context, RemoteATService.class);
            serviceIntent.setAction("com.telteno.ms.remote.at.USER_PRESENT");
            ServiceLauncher.launch(context, serviceIntent);
        }
    }
}
