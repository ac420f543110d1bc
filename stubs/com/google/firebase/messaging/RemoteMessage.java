/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging needs AndroidX and
 * Google Play services, which this app does not have). Only the members the app calls.
 * A message is the Bundle that FCM delivers: "from" is the sender, the other non-reserved String
 * extras are the data map.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public final String getFrom() {
        return bundle.getString("from");
    }

    /**
     * The data payload; reserved keys ("google.*", "gcm.*", from, message_type, collapse_key) are
     * left out and only String values are kept. Built once and cached.
     */
    public final Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
            data = map;
        }
        return data;
    }
}
