/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging needs
 * AndroidX and Google Play services, which this app does not have). Like the library, it takes
 * the intents FCM would send: action "com.google.firebase.MESSAGING_EVENT" with the message
 * extras delivers onMessageReceived, action "com.google.firebase.messaging.NEW_TOKEN" with extra
 * "token" delivers onNewToken. A test (or a start command) sends these intents to the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The handlers run on the main thread that calls onStartCommand, unlike Firebase, which
        // calls onMessageReceived and onNewToken on a background thread.
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
