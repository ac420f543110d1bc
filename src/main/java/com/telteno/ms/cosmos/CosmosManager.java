/*
 * Singleton that turns settings changes into queued CosmosService work. Its constructor subscribes
 * to both the settings cache and the feature store, registers a receiver for push messages, and
 * queues push id registration. It also queues a non-forced settings fetch when the last recorded
 * check is the epoch or at least a day old. onValue later reacts to credential, sign-in, push id
 * and consent changes. retrieveSettings and registerPushId both queue nothing unless the user has
 * signed in and tenant provisioning is not pending.
 */
package com.telteno.ms.cosmos;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.core.AppControlSettings;
import app.core.AppEnvironment;
import app.core.ProtectionManager;
import app.core.ReceiverSlot;
import app.core.SettingKey;
import app.core.SecureStore;
import app.core.TimeSpan;
import app.core.TimeTracker;
import app.core.ValueCallback;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.Date;

public class CosmosManager implements ValueCallback {

    private volatile static CosmosManager instance;

    /**
     * The unsynchronized read returns quickly once the instance exists; the volatile field lets
     * other threads see a fully built instance.
     */
    public static CosmosManager getInstance() {
        if (instance != null)
            return instance;
        synchronized (CosmosManager.class) { // safe double-check locking
            if (instance == null)
                instance = new CosmosManager();
            return instance;
        }
    }

    private CosmosManager() {
        Context context = MobileSecurityApplication.getAppContext();

        AppEnvironment.getInstance();
        // config depends only on whether this constant endpoint template is non-empty.
        boolean config = !"https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty();

        if (config) {
            SecureStore settings = ApplicationSettings.loadCache();
            // Both subscriptions deliver changed keys to onValue, which tells the two key types
            // apart.
            settings.addListener(this);
            ProtectionManager.getInstance().getFeatureStore().addSettingListener(this);

            CosmosMessageProcessor cosmosMessageProcessor = new CosmosMessageProcessor();
            // The processor gets push messages in the refresh slot and may call back into
            // retrieveSettings.
            ProtectionManager.getInstance().registerFeatureReceiver(
                    context,
                    cosmosMessageProcessor,
                    ReceiverSlot.COSMOS_REFRESH
            );

            registerPushId();

            Date cosmosSettingsCheck = settings.getDate(ApplicationSettings.Key.LAST_COSMOS_SETTINGS_CHECK_DATE);
            TimeTracker timeTracker = TimeTracker.getInstance();
            // -1000 means no overridden time is set
            Date now = timeTracker.overrideMillis != -1000L ? new Date(timeTracker.overrideMillis) : new Date();
            // Integer division floors whole days: a gap of 36 hours, or 129600000 ms divided by
            // 86400000, gives 1 and triggers a fetch; 23 hours gives 0.
            long daysSinceLastUpdate = new TimeSpan(now.getTime() - cosmosSettingsCheck.getTime()).milliseconds / 86400000L;

            if (cosmosSettingsCheck == null || ApplicationSettings.epoch.equals(cosmosSettingsCheck) ||
                    daysSinceLastUpdate >= 1L) {
                retrieveSettings(false);
                // The Boolean logged matches the forced flag passed to retrieveSettings, with the
                // reason text after it.
                TrackingHelper.getInstance().track(68, Boolean.FALSE, "constructor");
            }
        }
    }

    /**
     * forced selects the forced action; no work is queued unless the user has signed in and tenant
     * provisioning is not pending.
     */
    public static void retrieveSettings(boolean forced) {
        SecureStore settings = ApplicationSettings.loadCache();

        boolean isSettingsOuterRetrievalAllowed =
                settings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) &&
                        !settings.getBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED);

        if (isSettingsOuterRetrievalAllowed) {
            Context context = MobileSecurityApplication.getAppContext();
            Intent intent = new Intent(context, CosmosService.class);

            // CosmosService reads the action and calls fetchSettings with true or false to match.
            if (forced)
                intent.setAction("retrieve_settings_forced");
            else
                intent.setAction("retrieve_settings");
            CosmosService.enqueue(context, intent);
        }
    }

    /**
     * Uses the same sign-in and provisioning gate as retrieveSettings, and also needs a non-empty
     * push client id before it queues registration.
     */
    public static void registerPushId() {
        SecureStore settings = ApplicationSettings.loadCache();

        SecureStore innerSettings = ApplicationSettings.loadCache();
        boolean isSettingsRegistrationAllowed =
            innerSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) &&
                !innerSettings.getBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED);

        if (isSettingsRegistrationAllowed && !TextUtils.isEmpty(settings.getString(ApplicationSettings.Key.PUSH_CLIENT_ID))) {
            Context context = MobileSecurityApplication.getAppContext();
            Intent intent = new Intent(context, CosmosService.class);
            intent.setAction("register_pns_id");
            CosmosService.enqueue(context, intent);
        }
    }

    /**
     * Does nothing until the user has signed in, then picks the work to queue from the key that
     * changed.
     */
    @Override
    public final void onValue(Object pValue) {
        SecureStore settings = ApplicationSettings.loadCache();

        if (settings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            if (pValue != null) {
				if (pValue.getClass().isAssignableFrom(ApplicationSettings.Key.class)) {
                    // A change to the CCR credentials or to the sign-in or provisioning flags
                    // queues both a settings fetch and a push id registration.
                    if (pValue == ApplicationSettings.Key.CCR_CLIENT_UUID
                            || pValue == ApplicationSettings.Key.CCR_CLIENT_PASSWORD
                            || pValue == ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING
                            || pValue == ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED) {

						retrieveSettings(false);
                        TrackingHelper.getInstance().track(68, Boolean.FALSE, "credentials changed");

                        registerPushId();

                    }
                    else if (pValue == ApplicationSettings.Key.PUSH_CLIENT_ID)
                        registerPushId();
                }
                else if (pValue.getClass().isAssignableFrom(SettingKey.class)) {
                    if (pValue == SettingKey.HAS_APP_CONTROL_CONSENT) {

                        AppControlSettings featureStore = ProtectionManager.getInstance().getFeatureStore();
                        boolean isHasAppConsent = featureStore.isSettingEnabled(SettingKey.HAS_APP_CONTROL_CONSENT);
                        boolean hasAppCloudControl = featureStore.isSettingEnabled(SettingKey.REMOTE_APP_CONTROL_ENABLED);
                        // A forced fetch runs only when consent is given and remote app control is
                        // not yet on; turning consent off queues nothing.
                        if (isHasAppConsent && !hasAppCloudControl) {
                            retrieveSettings(true);
                            TrackingHelper.getInstance().track(68, Boolean.TRUE, "remote app consent changed");
                        }
                    }
                }
            }
        }
    }
}
