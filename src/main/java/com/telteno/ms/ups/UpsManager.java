/*
 * Starts push-notification registration and restarts it when the settings it depends on, or
 * connectivity, change. One lazily created instance listens to the application settings cache.
 * startRegistration checks three things: CcrManager is configured, a push client id is stored, and
 * tenant provisioning is not pending. It then hands the work to UpsService as a queued job. When
 * that job fails, UpsService subscribes this instance to ConnectivityMonitor, and onChanged
 * unsubscribes it and tries again.
 */
package com.telteno.ms.ups;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

import app.core.ConnectivityMonitor;
import app.core.SecureStore;
import app.core.ValueCallback;

public class UpsManager implements ValueCallback, ConnectivityMonitor.ConnectivityListener
{
    private Context context;

    private static UpsManager instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance, because the
     * constructor both subscribes to settings and queues a first registration.
     */
    public static synchronized UpsManager getInstance() 
    {
        if (null == instance) {
            instance = new UpsManager();
        }
        return instance;
    }
    
    private UpsManager() 
    {
        this.context = MobileSecurityApplication.getAppContext();
        // Setup goes ahead only when the gateway endpoint template is non-empty.
        if ("https://%1$s.safe.prd.gateway.example/ups/v1/tenants/%1$s/".isEmpty()) {
            return;
        }
        ApplicationSettings.loadCache().addListener(this);
        startRegistration();
    }

    private void startRegistration()
    {
        SecureStore secureStore = ApplicationSettings.loadCache();
        CcrManager ccrManager = new CcrManager();
        // Any failing condition ends the attempt silently, and a later change to one of those
        // settings, reported through onValue, calls this again.
        if(!ccrManager.configured || TextUtils.isEmpty(secureStore.getString(Key.PUSH_CLIENT_ID))|| secureStore.getBoolean(Key.IS_TENANT_ID_PROVISIONING_NEEDED)) {
            return;
        }
        final Intent intent = new Intent(this.context, UpsService.class);
        intent.setAction(UpsService.ACTION_REGISTRATION);
        UpsService.enqueueRegistration(this.context, intent);
    }

    /**
     * Perform registration handling for following possible changes: secrets, pns
     * id and provisioning status.
     */
    @Override
    public final void onValue(Object data)
    {
        Key key = ((ApplicationSettings.Key) data);
        if (key == ApplicationSettings.Key.CCR_CLIENT_UUID
                || key == ApplicationSettings.Key.CCR_CLIENT_PASSWORD
                || key == ApplicationSettings.Key.PUSH_CLIENT_ID
                || key == ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED) {
            startRegistration();
        }
    }

    /**
     * Connectivity monitor changes handling. In case if network appears the
     * action shall perform registration once again.
     */
    @Override
    public final void onChanged(int status)
    {
        if (1 == status) {
            // Unsubscribing first gives one retry per failure; UpsService subscribes this instance
            // again if the retry fails too.
            ConnectivityMonitor.getInstance().removeListener(this);
            startRegistration();
        }
    }
}
