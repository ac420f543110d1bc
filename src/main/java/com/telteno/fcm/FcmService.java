/*
 * Receives Firebase messages and tokens. onMessageReceived copies the message data map into a
 * Bundle. If that bundle is non-empty and the sender is null or matches the configured sender id,
 * it sends the bundle as an ordered broadcast limited to this app's package, with a final result
 * receiver. onNewToken passes a new token to ProtectionManager.registerPushToken only when a
 * sender id is configured.
 */
package com.telteno.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.core.AppEnvironment;
import app.core.ProtectionManager;

public class FcmService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {

        final String from = message.getFrom();
        Map<String, String> data = message.getData();

        Bundle data_bundle = new Bundle();
        // Each value is stored as a string extra under its original key; an empty data map gives
        // an empty bundle and no broadcast.
        for (Map.Entry<String, String> data_item : data.entrySet()) {
            String key = data_item.getKey();
            String value = data_item.getValue();
            data_bundle.putString(key, value);
        }

        Context context = MobileSecurityApplication.getAppContext();
        if (!data_bundle.isEmpty()) {
            logExtras(data_bundle);
            if (from == null || from.equals(context.getString(R.string.fcm_sender_id))) {
                final Intent intent = new Intent("98dfjkhf a97");
                // setPackage limits delivery to receivers in this app.
                intent.setPackage(getPackageName());
                intent.putExtra("alhkd726  eq", data_bundle);
                // A null permission puts no permission requirement on receivers; the anonymous
                // receiver runs last, after the ordered receivers, and reads whether the broadcast
                // was aborted; -1 is the initial result code.
                sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        final boolean abortBroadcast = getAbortBroadcast();
                        (new Object[1])[0] = abortBroadcast;
                    }
                }, null, -1, null, null);
            }
        }
    }

    @Override
    public final void onNewToken(String s) {
        super.onNewToken(s);
        final String senderId = AppEnvironment.getInstance().appContext.getString(R.string.fcm_sender_id);
        // A new token is registered only when a sender id is configured.
        if (senderId != null && senderId.length() != 0) {
            ProtectionManager.getInstance().registerPushToken(true, s);
        }
    }

    // Reads every extra of the bundle
    private static void logExtras(Bundle bundle) {
        // Calls get for each key in the bundle.
        for (String key : bundle.keySet()) {
            bundle.get(key);
        }
    }
}
