/*
 * Registers, re-registers or unregisters the device for Firebase Cloud Messaging push and reports
 * the token to the backend. startRegistration enables the service component if needed and enqueues
 * work. onHandleWork routes "register" and "register_forced" through handleRegistration and
 * handles "unregister" by deleting the Firebase instance id. The settings cache holds the FCM
 * client id and the app version it was registered under. Registration paths end by sending an
 * intent to PushService and registering the finder receiver in its ProtectionManager slot;
 * unregistration sends "unregister" and removes that receiver.
 */
package com.telteno.fcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.telteno.common.PackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.push.PushService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.tracking.TrackingHelper;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import app.core.AppEnvironment;
import app.core.FinderFeatureReceiver;
import app.core.MessageType;
import app.core.ProtectionManager;
import app.core.ReceiverSlot;
import app.core.TimerUtils;
import app.core.UpdateRequestBuilder;
import app.core.UpdateTransport;

/**
 * Registers application with client side push notifications.
 *
 */
public class FcmRegistrationIntentService extends JobIntentService {

    /**
     * Set to the application context in the constructor and used for every settings, package and
     * receiver call.
     */
    private Context context;
    /**
     * Computed once per service instance; 0 is the Play services success result.
     */
    private final boolean fcmAvailable;

    public FcmRegistrationIntentService() {
        context = MobileSecurityApplication.getAppContext();
        fcmAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    /**
     * Android does not start a disabled service, so the component is enabled before enqueuing;
     * DONT_KILL_APP keeps the app process running during that change. Job id 1000 must stay the
     * same for every enqueue of this class.
     */
    public static void startRegistration(Context context, Intent intent) {
        Object[] logArgs = {FcmRegistrationIntentService.class.getSimpleName(), Boolean.TRUE};
        final ComponentName componentName = new ComponentName(context, FcmRegistrationIntentService.class);
        PackageManager pm = context.getPackageManager();
        int state = pm.getComponentEnabledSetting(componentName);
        if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        enqueueWork(context, FcmRegistrationIntentService.class, 1000, intent);
    }

    @Override
    public final void onHandleWork(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (action == null || action.isEmpty()) {
            return;
        }

        String registrationToken = intent.getStringExtra("key_fcm_token");
        // Register actions need a non-empty "key_fcm_token" extra, while "unregister" proceeds
        // without one; any other action is ignored.
        if ("unregister".equals(action) || (registrationToken != null && !registrationToken.isEmpty())) {
            if ("register".equals(action)) {
                handleRegistration(false, registrationToken);
            } else if ("register_forced".equals(action)) {
                handleRegistration(true, registrationToken);
            } else if ("unregister".equals(action) && fcmAvailable && isRegistered(context)) {
                try {
                    final FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
                    // On the main thread an IOException is thrown instead of deleting the instance
                    // id, and the catch below swallows it so local cleanup still runs.
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        throw new IOException("MAIN_THREAD");
                    }
                    firebaseInstanceId.deleteInstanceId();
                } catch (IOException e) {
                    // Local registration data is cleared regardless
                }
                // With both keys cleared, isRegistered returns false afterwards.
                ApplicationSettings.loadCache().putString(ApplicationSettings.Key.FCM_CLIENT_ID, (String) null);
                ApplicationSettings.loadCache().putString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION, (String) null);

                sendToPushService("unregister", null);
                ProtectionManager.getInstance().unregisterFeatureReceiver(context, ReceiverSlot.ANTITHEFT_FINDER);
            }
        }
    }

    /**
     * Sends the push notification client id to the backend server
     *
     * @param deviceToken device push notifications' client id.
     */
    private boolean registerWithServer(String deviceToken) {
        String version = PackageUtility.getAppVersionName(context);
        // The token and version are written inside one batch edit and pushed out together by
        // flushPending.
        ApplicationSettings.loadCache().beginBatchEdit();
        ApplicationSettings.loadCache().putString(ApplicationSettings.Key.FCM_CLIENT_ID, deviceToken);
        ApplicationSettings.loadCache().putString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION, version);
        ApplicationSettings.loadCache().flushPending();

        Object[] logArgs = {deviceToken, version};

        // A null or empty token is still written to the cache above, but no server request is made
        // for it.
        if (deviceToken != null && deviceToken.length() > 0) {
            InputStream inputStream = null;

            try {
                UpdateTransport request = new UpdateTransport(context);
                String baseUrl = request.requestBuilder.buildUrl(MessageType.mmtSendGoogleCloudClientId);
                UpdateRequestBuilder urlProvider = request.requestBuilder;
                Hashtable<String, String> params = new Hashtable<>();
                // KEY carries the FsmsUpdateInformation description for the request builder's
                // context.
                params.put("KEY", FsmsUpdateInformation.getInstance(urlProvider.context).getDescription());
                if (deviceToken == null) {
                    params.put("TYPE", "GCMUNREGISTER");
                } else {
                    params.put("TYPE", "GCMREGISTER");
                    params.put("REGISTRATION_KEY", deviceToken);
                }
                // The parameters are encoded by UpdateRequestBuilder and then appended to the URL
                // built for this message type.
                String requestUrl = UpdateTransport.appendParams(baseUrl, UpdateRequestBuilder.encodeParams(params));
                URL url = new URL(requestUrl);
                inputStream = request.readResponse(request.httpClient.openConnection(url));
                // Success requires both a response stream and HTTP status 200.
                boolean returncode = inputStream != null && request.responseCode == 200;
                (new Object[1])[0] = returncode;
            } catch (IOException e) {
                // Registration failure does not stop the local registration
            } finally {
                // The stream is closed even when the request failed; an error while closing is
                // ignored.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // No special handle for this closeable
                    }
                }

            }
        }

        // Pass the registration on to the push service
        sendToPushService("register", deviceToken);


        // The push service intent above and this receiver registration run whether or not the
        // server call succeeded or the token was empty.
        FinderFeatureReceiver gtReciver = new FinderFeatureReceiver();
        ProtectionManager protectionManager = ProtectionManager.getInstance();
        protectionManager.registerFeatureReceiver(context, gtReciver, ReceiverSlot.ANTITHEFT_FINDER);

        return true;
    }

    /**
     * Checks if registration with backend server is required
     */
    private static boolean isRegistered(Context context) {
        (new Object[1])[0] = "FcmRegistrationIntentService";
        // Returns true only for a non-empty stored token whose stored version equals the current
        // version name; a stored version of 5.1 with current version 5.2 gives false and
        // registration is redone. currentVersion is dereferenced, so the version name must be
        // non-null.
        String deviceToken = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.FCM_CLIENT_ID);
        String storedVersion = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION);
        String currentVersion = PackageUtility.getAppVersionName(context);


        Object[] logArgs = {deviceToken, storedVersion, currentVersion};
        return deviceToken != null && !deviceToken.isEmpty() && currentVersion.equals(storedVersion);
    }

    /**
     * The server is contacted only when Play services are available and R.string.fcm_sender_id is
     * non-empty; otherwise the cache is cleared and a tracking event records both conditions.
     * Forced requests always re-register, and normal requests re-register only when isRegistered
     * is false.
     */
    private void handleRegistration(boolean forced, String deviceToken) {
        boolean updateServer = false;
        if (fcmAvailable) {
            String senderId = AppEnvironment.getInstance().appContext.getString(R.string.fcm_sender_id);
            updateServer = senderId != null && senderId.length() != 0;
        }

        if (!updateServer) {
            // FCM is unavailable or not configured
            ApplicationSettings.loadCache().putString(ApplicationSettings.Key.FCM_CLIENT_ID, (String) null);
            ApplicationSettings.loadCache().putString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION, (String) null);

            String senderId = AppEnvironment.getInstance().appContext.getString(R.string.fcm_sender_id);
            // Uses event id 65, the same one finishRegistration tracks, with a message giving both
            // availability flags.
            TrackingHelper.getInstance().track(65,
                    TimerUtils.currentTime(),
                    "Device or config fail."
                            + " Fcm Available " + fcmAvailable
                            + " FcmSupported " + (senderId != null && senderId.length() != 0));
        } else {
            if (forced) {
                // Forced registration clears the stored registration info
                ApplicationSettings.loadCache().putString(ApplicationSettings.Key.FCM_CLIENT_ID, (String) null);
                ApplicationSettings.loadCache().putString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION, (String) null);

                finishRegistration(deviceToken);

            } else {
                // Only register if not already registered
                if (!isRegistered(context)) {
                    finishRegistration(deviceToken);
                } else {

                    // Already registered: the stored token, not the one from the intent, goes to
                    // the push service as "check_register", and the finder receiver is registered
                    // again.
                    sendToPushService("check_register", ApplicationSettings.loadCache().getString(ApplicationSettings.Key.FCM_CLIENT_ID));

                    FinderFeatureReceiver reciver = new FinderFeatureReceiver();
                    ProtectionManager protectionManager = ProtectionManager.getInstance();
                    protectionManager.registerFeatureReceiver(context, reciver, ReceiverSlot.ANTITHEFT_FINDER);
                }
            }
        }

    }

    /**
     * Registers with the server, then tracks event 65 with an empty message.
     */
    private void finishRegistration(String deviceToken) {
        (new Object[1])[0] = "FcmRegistrationIntentService";
        registerWithServer(deviceToken);

        // Update tracking info
        TrackingHelper.getInstance().track(65,
                TimerUtils.currentTime(),
                "");
    }

    /**
     * Start push notification service with an appropriate request
     */
    private void sendToPushService(String action, String deviceToken) {
        // The token travels in the "client_id" extra and may be null, as for "unregister".
        Intent fcmIntent = new Intent(context, PushService.class);
        fcmIntent.setAction(action);
        fcmIntent.putExtra("client_id", deviceToken);
        PushService.submitIntent(context, fcmIntent);
    }

}
