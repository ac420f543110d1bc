/*
 * Runs push registration work on a JobIntentService. submitIntent queues an Intent, and
 * onHandleWork proceeds only when a tenant id exists, the Intent is non-null and tenant
 * provisioning is not pending. It then dispatches on the action: register and check_register go
 * through registerDevice, and unregister posts to the registrar's unsubscribe path. After a
 * successful registration, or when check_register finds the token unchanged, PushMessageProcessor
 * is registered as the push receiver.
 */
package com.telteno.ms.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.HashMap;
import java.util.Map;

import app.core.AppEnvironment;
import app.core.HttpRequests;
import app.core.ProtectionManager;
import app.core.PushRegistrar;
import app.core.ReceiverSlot;
import app.core.AsyncResultCallback;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * Service for registering and unregistering push notifications.
 */
public class PushService extends JobIntentService {
    /**
     * JobIntentService requires the same job id for all work queued for one service class.
     */
    private static final int JOB_ID = 1005;

    /**
     * Call this method to submit {@link Intent} to
     * create an instance of the service in context
     *
     * @param context Application context
     * @param work    Intent for processing
     */
    public static void submitIntent(final Context context, final Intent work) {
        JobIntentService.enqueueWork(context, PushService.class, JOB_ID, work);
    }

    @Override
    public final void onHandleWork(final Intent work) {
        if (!TextUtils.isEmpty("https://registrar.push.example") &&
                !TextUtils.isEmpty(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.TENANT_ID)) &&
                !TextUtils.isEmpty("safe") &&
                work != null && !ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED)) {
            String action = work.getAction();
            if ("register".equals(action)) {
                final String deviceToken = work.getStringExtra("client_id");
                // register sets the force flag. check_register leaves the decision to whether the
                // token or stored client id changed.
                registerDevice(deviceToken, true);
            } else if ("check_register".equals(action)) {
                final String deviceToken = work.getStringExtra("client_id");
                registerDevice(deviceToken, false);
            } else if ("unregister".equals(action)) {
                final PushRegistrar registrar = createRegistrar(this);
                final AsyncResultCallback onUnregistered = new PushUnregistrationCallback(this);
                // The token comes from the registrar's own preferences. A missing or empty token
                // goes straight to the failure callback without a network call.
                String deviceToken = registrar.prefs.getString("deviceToken", "");
                if (deviceToken != null && !deviceToken.isEmpty()) {
                    Map<String, String> params = new HashMap<>();
                    params.put("device_token", deviceToken);
                    params.put("platform", "GCM");
                    // The body carries the saved token with the platform value GCM, posted to the
                    // registrar URL with unsubscribe appended.
                    HttpPost post = HttpRequests.buildJsonPost(HttpRequests.appendPath(registrar.url, "unsubscribe"), params);
                    registrar.transport.post(post, new AsyncResultCallback<HttpResponse>() {
                        @Override
                        public final void onSuccess(HttpResponse httpResponse) {
                            // The saved token is dropped once the registrar took the unsubscription.
                            registrar.prefs.edit().remove("deviceToken").commit();
                            onUnregistered.onSuccess(null);
                        }

                        @Override
                        public final void onFailure(Throwable th) {
                            onUnregistered.onFailure(th);
                        }
                    });
                } else {
                    onUnregistered.onFailure(new RuntimeException("This device is not registered"));
                }
            }
        }
    }

    static void initEngine() {
        AppEnvironment.getInstance();
    }

    private static PushRegistrar createRegistrar(final Context context) {
        StringBuilder urlBuilder = new StringBuilder("https://registrar.push.example/api/pns/client/register/v1/");
        // The tenant id was checked as non-empty in onHandleWork before this runs, so it is
        // appended to the base registration path.
        urlBuilder.append(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.TENANT_ID));
        return new PushRegistrar(context, urlBuilder.toString(), "safe");
    }

    private void registerDevice(final String deviceToken, boolean forceRegistration) {
        // An empty or null token does nothing.
        if (!TextUtils.isEmpty(deviceToken)) {
            final PushRegistrar registrar = PushService.createRegistrar(PushService.this);
            String lastDeviceToken = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.PUSH_CLIENT_ID);
            // Registration is forced when the token differs from the registrar's saved one or no
            // push client id is stored yet. For example, check_register with token A, saved A and
            // a stored client id skips the network and only attaches the message receiver.
            forceRegistration = forceRegistration || !deviceToken.equals(registrar.prefs.getString("deviceToken", "")) || TextUtils.isEmpty(lastDeviceToken);
            if (!forceRegistration) {
                Context context = MobileSecurityApplication.getAppContext();
                PushMessageProcessor messages = new PushMessageProcessor();
                ProtectionManager.getInstance().registerFeatureReceiver(context, messages, ReceiverSlot.PUSH_BACKROUND);
            } else {
                final AsyncResultCallback registrationCallback = new AsyncResultCallback() {

                    @Override
                    public final void onSuccess(Object result) {
                        // The String result is stored as PUSH_CLIENT_ID before the receiver is
                        // attached. Tracking event 66 is sent with an empty message here and with
                        // the error message on failure.
                        String installationId = (String) result;
                        initEngine();
                        ApplicationSettings.loadCache().putString(ApplicationSettings.Key.PUSH_CLIENT_ID, installationId);
                        Context context = MobileSecurityApplication.getAppContext();
                        PushMessageProcessor messages = new PushMessageProcessor();
                        ProtectionManager.getInstance().registerFeatureReceiver(context, messages, ReceiverSlot.PUSH_BACKROUND);
                        TrackingHelper.getInstance().track(66, "");
                    }

                    @Override
                    public final void onFailure(Throwable t) {
                        TrackingHelper.getInstance().track(66, t.getMessage());
                    }
                };

                registrar.registerDevice(deviceToken, registrationCallback);
            }
        }
    }
}
