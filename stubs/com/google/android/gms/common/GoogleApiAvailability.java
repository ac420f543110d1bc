/*
 * Stand-in for Google Play services' GoogleApiAvailability (play-services-base needs AndroidX and
 * the Play services app, neither of which this app has). Only the member the app calls.
 * Play services count as available (0, SUCCESS) when this app declares a service that takes the
 * push events of the Firebase stand-in ("com.google.firebase.MESSAGING_EVENT"); otherwise the
 * answer is 1 (SERVICE_MISSING).
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.Intent;

public final class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public final int isGooglePlayServicesAvailable(Context context) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.setPackage(context.getPackageName());
        return context.getPackageManager().queryIntentServices(intent, 0).isEmpty() ? 1 : 0;
    }
}
