/*
 * Queues app-list changes for upload and starts DisService. enqueuePendingItems merges new lists
 * into the stored PENDING_DATA under the store lock, then enqueues a check-pending job;
 * checkPendingRequests only enqueues that job. The singleton registers as an ApplicationSettings
 * listener, so a CCR_CLIENT_UUID change resets the queues through DisQueueReset. hasUserConsent
 * combines a sign-in flag with a feature consent setting.
 */
package com.telteno.ms.dis;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;

import app.core.AppEnvironment;
import app.core.PackageInfoWrapper;
import app.core.ProtectionManager;
import app.core.SettingKey;
import app.core.ValueCallback;

public class DisManager implements ValueCallback {
    @Override
    public final void onValue(Object extra) {
        // The cast assumes every value passed to this listener is an ApplicationSettings.Key; any
        // other type throws ClassCastException.
        if ((ApplicationSettings.Key) extra == ApplicationSettings.Key.CCR_CLIENT_UUID) {
            // A new client identity drops queued and in-flight data
            DisSettings st = DisSettings.getInstance();
            // Same lock as enqueuePendingItems and DisService, so a reset cannot interleave with a
            // merge or handover.
            synchronized (st.getLock()) {
                st.putAll(new DisQueueReset(this));
            }
        }
    }
    private static volatile DisManager sInstance;

    /**
     * Synchronized so concurrent first calls create one instance and register the listener once.
     */
    public static synchronized DisManager getInstance() {
        if (sInstance == null) {
            sInstance = new DisManager();
        }
        return sInstance;
    }

    private DisManager() {
        AppEnvironment.getInstance();
        // The literal is non-empty, so the listener is always registered in this code.
        boolean enabledAppControl = !("https://%1$s.gateway.example/client-api/v3/clients/me/products/app".isEmpty());

        if(enabledAppControl) {
            ApplicationSettings appSettings = ApplicationSettings.loadCache();
            appSettings.addListener(this);
        }
    }

    public static void enqueuePendingItems(ArrayList<PackageInfoWrapper> packageInfos,
                                           ArrayList<String> uninstalledPackages,
                                           ArrayList<String> autoBlockedPackages) {
        DisSettings disStorage = DisSettings.getInstance();
        synchronized (disStorage.getLock()) {
            // Read, merge and write happen inside one lock so concurrent calls do not drop each
            // other's items; old pending entries come first and new ones are appended.
            DisSettingItem oldPendingData =
                    disStorage.getObject(DisSettings.Key.PENDING_DATA, DisSettingItem.class);
            DisSettingItem pendingData =
                    new DisSettingItem(packageInfos, uninstalledPackages, autoBlockedPackages, oldPendingData);
            disStorage.putObject(DisSettings.Key.PENDING_DATA, pendingData, DisSettingItem.class);
        }

        Context context = MobileSecurityApplication.getAppContext();
        Intent intent = new Intent(context, DisService.class);
        intent.setAction(DisService.ACTION_CHECKPENDING);
        DisService.enqueue(context, intent);
    }

    public static void checkPendingRequests() {
        Context context = MobileSecurityApplication.getAppContext();
        Intent intent = new Intent(context, DisService.class);
        intent.setAction(DisService.ACTION_CHECKPENDING);
        DisService.enqueue(context, intent);
    }

    public static boolean hasUserConsent() {
        ApplicationSettings.loadCache();
        ApplicationSettings appSettings = ApplicationSettings.loadCache();
        // Both the sign-in flag and the app-control consent setting must be true.
        return appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) &&
                ProtectionManager.getInstance().getFeatureStore().isSettingEnabled(SettingKey.HAS_APP_CONTROL_CONSENT);
    }
}
