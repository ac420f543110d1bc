/*
 * Work arrives through enqueueWork under one fixed job id. JobIntentService handles each intent on
 * a background thread, one at a time. An intent without a package name only refreshes the enabled
 * state. Otherwise the intent's action decides whether the package gets its default policy or has
 * its rows removed, and all changes go to the feature store that ProtectionManager returns.
 */
package com.telteno.applicationcontrol;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import app.core.AppControlSettings;
import app.core.ProtectionManager;

/**
 * Keeps the application control list in step with the installed packages. ProtectionManager
 * enables it with parental control and starts it once to sync the list; PackageChangeReceiver
 * hands it each added or removed package.
 */
public class ApplicationControlService extends JobIntentService {
    /**
     * JobIntentService requires the same id for every enqueueWork call of this class and rejects a
     * different one.
     */
    private static final int JOB_ID = 1147;

    public static void start(Context context, Intent intent) {
        enqueueWork(context, ApplicationControlService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        AppControlSettings settings = ProtectionManager.getInstance().getFeatureStore();
        String packageName = intent.getStringExtra("com.telteno.applicationcontrol.ApplicationControlService.EXTRA_PACKAGE_NAME");
        if (packageName == null) {
            // Started with parental control: the list of installed applications is synced.
            if (settings.isLoaded()) {
                settings.updateEnabled(true);
            }
            return;
        }
        // An update of an installed package comes as a removal and an addition with
        // EXTRA_REPLACING; its policy stays as it is.
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        // An action other than added or removed, even one with a package name, matches neither
        // branch and changes nothing.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // applyDefaultPolicy gives a newly seen package its default policy (AppControlManager).
            settings.applyDefaultPolicy(packageName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            // deletePackage drops the package's rows (AppControlManager).
            settings.deletePackage(packageName);
        }
    }
}
