/*
 * Forwards package broadcasts to ApplicationControlService. It takes the package name from the
 * intent's data URI and starts the service with a copy of the intent. Broadcasts about this app
 * itself are ignored.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telteno.applicationcontrol.ApplicationControlService;
import com.telteno.ms.engine.MobileSecurityApplication;

public final class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // For a data URI such as package:com.example.app, the scheme-specific part is
        // com.example.app.
        String packageName = intent.getData().getSchemeSpecificPart();
        if (packageName != null && !packageName.equals(context.getPackageName())) {
            Context appContext = MobileSecurityApplication.getAppContext();
            // The copy keeps the original action and data; the package-name extra and the explicit
            // service component are added on top.
            Intent serviceIntent = new Intent(intent);
            ComponentName cn = new ComponentName(appContext, ApplicationControlService.class);

            serviceIntent.putExtra("com.telteno.applicationcontrol.ApplicationControlService.EXTRA_PACKAGE_NAME", packageName);
            serviceIntent.setComponent(cn);

            ApplicationControlService.start(appContext, serviceIntent);
        }
    }
}
