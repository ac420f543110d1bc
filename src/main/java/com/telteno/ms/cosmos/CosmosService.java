/*
 * Background job service that runs the work CosmosManager queues. It either registers the push
 * client id or fetches settings, forced or not. Each job builds a fresh CosmosUpstream from the
 * tenant URL, the shared CCR client and the user agent. A 200 or 304 reply stores the check date
 * that CosmosManager's constructor compares against.
 */
package com.telteno.ms.cosmos;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import app.core.AppControlCosmosValuesHandler;
import app.core.CosmosUpstream;
import app.core.ParentalControlValuesHandler;
import app.core.TimeTracker;
import app.core.UserAgentFilters;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CosmosService extends JobIntentService {

    /**
     * Both handlers get every settings response in this order, parental control first.
     */
    private final List<ICosmosValuesHandler> mHandlers = Arrays.asList(
            new ICosmosValuesHandler[] { new ParentalControlValuesHandler(), new AppControlCosmosValuesHandler() }
    );

    static void enqueue(Context context, Intent work) {
        // Every job shares job id 1002, so all Cosmos work runs through this single service.
        enqueueWork(context, CosmosService.class, 1002, work);
    }

    /**
     * Actions other than these three are ignored.
     */
    @Override
    public final void onHandleWork(Intent intent) {
        String action = intent.getAction();

        if ("register_pns_id".equals(action)) {
            // A NullPointerException anywhere in registration is swallowed and the job ends
            // quietly.
            try {
                final String pns_id = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.PUSH_CLIENT_ID);
                CosmosUpstream client = createClient();
                client.client.registerPushId(pns_id);
            } catch (NullPointerException ignored) {}
        }
        else if ("retrieve_settings".equals(action))
            fetchSettings(false);
        else if ("retrieve_settings_forced".equals(action))
            fetchSettings(true);
    }

    private CosmosUpstream createClient() {
        return new CosmosUpstream(
            this,
            String.format("https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/safe",
                ApplicationSettings.loadCache().getString(ApplicationSettings.Key.TENANT_ID)),
            new CcrManager().getClient(),
                UserAgentFilters.buildUserAgent(this)
        );
    }

    /**
     * isProtectionEnabled receives the forced flag chosen from the intent action.
     */
    private void fetchSettings(boolean isProtectionEnabled) {
        try {
            CosmosUpstream httpClient = createClient();
            CosmosSettingsHandler values = new CosmosSettingsHandler(mHandlers);
            int httpStatusCode = httpClient.client.getSettings(values, isProtectionEnabled);
            TrackingHelper.getInstance().track(52, httpStatusCode);
            // A 304 counts as success too, so an unchanged server response still moves the next
            // daily check forward.
            if (httpStatusCode == HttpURLConnection.HTTP_OK || httpStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                TimeTracker timeTracker = TimeTracker.getInstance();
                // -1000 means no overridden time is set
                Date now = timeTracker.overrideMillis != -1000L ? new Date(timeTracker.overrideMillis) : new Date();
                ApplicationSettings.loadCache().putDate(ApplicationSettings.Key.LAST_COSMOS_SETTINGS_CHECK_DATE, now);
            }
        } catch (NullPointerException ignored) {}
    }
}
