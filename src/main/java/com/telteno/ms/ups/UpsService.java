/*
 * Performs push registration as queued background work. UpsManager enqueues an intent carrying
 * ACTION_REGISTRATION. onHandleWork builds a gateway request for the stored tenant id and CCR
 * client, then registers the stored push client id. Its callback stores the returned profile name
 * or reports the error to tracking. A result other than 200 or 304, while the network type is not
 * 1, subscribes UpsManager to connectivity changes so that it queues another attempt.
 */
package com.telteno.ms.ups;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.tracking.TrackingHelper;

import java.net.HttpURLConnection;

import app.core.ConnectivityMonitor;
import app.core.DialogRequest;
import app.core.NetworkStatus;
import app.core.UpdateCallback;
import app.core.UserAgentFilters;

public class UpsService extends JobIntentService
{
    public static final String ACTION_REGISTRATION = "ups_register_pns_id";
    /**
     * JobIntentService needs every enqueue for this service class to use this same job id.
     */
    static final int JOB_ID_REGISTRATION = 1004;

    static void enqueueRegistration(Context context, Intent intent)
    {
        enqueueWork(context, UpsService.class, JOB_ID_REGISTRATION, intent);
    }

    @Override
    public final void onHandleWork(final Intent intent)
    {
        if (ACTION_REGISTRATION.equals(intent.getAction()))
        {
            DialogRequest.Request request;
            try
            {
                // The tenant id fills both %1$s slots of the endpoint template, and a
                // NullPointerException while building the request ends the job without
                // registering.
                request = new DialogRequest.Request(this,
                        String.format("https://%1$s.safe.prd.gateway.example/ups/v1/tenants/%1$s/",
                                ApplicationSettings.loadCache().getString(Key.TENANT_ID)),
                        new CcrManager().getClient(),
                        UserAgentFilters.buildUserAgent(this));
            }
            catch (final NullPointerException e)
            {
                return;
            }

            final String pns = ApplicationSettings.loadCache().getString(Key.PUSH_CLIENT_ID);
            final UpdateCallback registrationCallback = new UpdateCallback()
            {
                @Override
                public void onErrorReceived(final String description)
                {
                    // Reports the failure under tracking event 45 with the server's description.
                    TrackingHelper.getInstance().track(45, description);
                }

                @Override
                public void onDataReceived(final String safeProfileName)
                {
                    // The profile name returned by the gateway replaces the stored one.
                    ApplicationSettings.loadCache().putString(Key.SAFE_PROFILE_NAME, safeProfileName);
                }
            };

            // register returns an HTTP status, and only 200 and 304 count as success below.
            final int registrationResult = request.client.register(pns, registrationCallback);
            // Retry once connectivity comes back when the registration failed while offline
            if (HttpURLConnection.HTTP_OK != registrationResult
                    && HttpURLConnection.HTTP_NOT_MODIFIED != registrationResult
                    && 1 != NetworkStatus.getNetworkType(this))
            {
                ConnectivityMonitor.getInstance().addListener(UpsManager.getInstance());
            }
        }
    }
}
