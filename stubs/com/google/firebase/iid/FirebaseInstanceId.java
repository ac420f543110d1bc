/*
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid needs AndroidX and Google Play
 * services, which this app does not have). It hands out this install's push token: the one a
 * test or the start command set with setToken, else a random one made on first use; deleting the
 * instance id drops it, so the next getToken makes a new one.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public final synchronized String getToken() {
        // Never null here, whereas Firebase's getToken returns null until its server has issued a
        // token.
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    public final synchronized void setToken(String token) {
        this.token = token;
    }

    public final synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
