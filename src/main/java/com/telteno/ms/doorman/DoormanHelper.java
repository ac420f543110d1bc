/*
 * Creates one shared DoormanHelper on first use. The helper owns a DoormanClient pointed at the
 * tokens endpoint and passes each non-null services update from that client to the registered
 * DoormanHelperListener objects as a parsed DoormanServicesJSON. On construction it subscribes to
 * settings changes when the identity endpoint string is non-empty, registers its service listener
 * on the client, and then starts a fetch. Before fetching it hands the CCR client to DoormanClient
 * if CcrManager reports one is configured. Later changes to the CCR UUID or password start the
 * same fetch again.
 */
package com.telteno.ms.doorman;

import android.content.Context;

import com.telteno.ms.R;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.AppEnvironment;
import app.core.DoormanClient;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.Primitives;
import app.core.ServiceListener;
import app.core.UserAgentFilters;
import app.core.ValueCallback;

public class DoormanHelper implements ValueCallback {

    private final String tag = DoormanHelper.class.getSimpleName();
    private static DoormanHelper instance = null;
    public final DoormanClient doormanClient;
    /**
     * Listeners are notified in list order; adding or removing one from inside onServicesLoaded
     * would change the ArrayList during the for-each loop and throw
     * ConcurrentModificationException.
     */
    public final List<DoormanHelperListener> listeners = new ArrayList<DoormanHelperListener>();

    private final ServiceListener serviceListener = new ServiceListener() {
        @Override
        public final void onServicesUpdated(String json) {
            if (null != json) {
                GsonBuilder builder = new GsonBuilder();
                // Maps JSON keys onto Java fields, so a camel-case field such as serviceUrl is
                // looked up as service_url, while allowed_apis stays unchanged.
                builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                Gson config = builder.create();
                Object dataObject = json == null ? null
                        : config.fromJson(new StringReader(json), DoormanServicesJSON.class);
                DoormanServicesJSON services = Primitives.wrap(DoormanServicesJSON.class).cast(dataObject);
                for (DoormanHelperListener listener : listeners) {
                    listener.onServicesLoaded(services);
                }
            }
        }
    };

    @Override
    public final void onValue(Object key) {
        // The key is cast without a check, so settings must always notify with an
        // ApplicationSettings.Key; any other type throws ClassCastException.
        ApplicationSettings.Key infoKey = (ApplicationSettings.Key) key;
        // Only CCR credential changes trigger a refetch, and only while CcrManager reports a
        // configured client; every other key is ignored.
        if ((infoKey == ApplicationSettings.Key.CCR_CLIENT_UUID || infoKey == ApplicationSettings.Key.CCR_CLIENT_PASSWORD)
                && new CcrManager().configured) {
            fetchInformationFromServer();
        }
    }

    private DoormanHelper() {
        AppEnvironment.getInstance();
        String identityEndpoint = "https://dss.operator.example/";
        boolean doormanEnabled = (false == identityEndpoint.isEmpty());
        // Listen for CCR credential changes only when the identity service is configured.
        if (doormanEnabled) {
            ApplicationSettings.loadCache().addListener(DoormanHelper.this);
        }

        // Instantiate DoormanClient here.
        Context context = MobileSecurityApplication.getAppContext();
        HashMap<String, Integer> headers = new HashMap<String, Integer>();
        headers.put("dis2", 1);
        // The x_pid array resource must hold at least two items, since indexes 0 and 1 become the
        // last two client arguments; a shorter array throws ArrayIndexOutOfBoundsException.
        final String[] xPidPair = context.getResources().getStringArray(R.array.x_pid);
        doormanClient = new DoormanClient(
                context,
                headers,
                "https://doorman.service.example/doorman/v1/tokens",
                UserAgentFilters.buildUserAgent(context),
                xPidPair[0],
                xPidPair[1]);

        // register listener for notification
        doormanClient.getListeners().add(serviceListener);

        // serviceListener is registered above before either fetch starts, so the first result
        // reaches it; with a configured CCR client the registry is set before fetching, otherwise
        // the fetch runs without setting it.
        boolean isConfiguredForEnterprise = new CcrManager().configured;
        if (isConfiguredForEnterprise) {
            fetchInformationFromServer();
        } else {
            doormanClient.fetchServiceInformation();
        }
    }

    // Hands the CCR client to the doorman client and refreshes the service information.
    private void fetchInformationFromServer() {
        AppEnvironment.getInstance();
        if (!"https://dss.operator.example/".isEmpty()) {
            // Replaces the static DoormanClient.serviceRegistry with a newly obtained CCR client
            // before the fetch starts.
            DoormanClient.serviceRegistry = new CcrManager().getClient();
            doormanClient.fetchServiceInformation();
        }
    }

    /**
     * Builds the instance on the first call and returns that same object afterwards; the null
     * check has no synchronization, so the first call must not race with another.
     */
    public static DoormanHelper getInstance() {
        if (instance == null) {
            instance = new DoormanHelper();
        }
        return instance;
    }
}
