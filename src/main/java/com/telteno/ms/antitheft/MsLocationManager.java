/*
 * Implements the location wrapper on top of the platform LocationManager obtained from the
 * application context. Every call goes straight to that service.
 */
package com.telteno.ms.antitheft;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.telteno.ms.engine.MobileSecurityApplication;

public class MsLocationManager implements IMsLocationManager {
    private final LocationManager locationManager;

    public MsLocationManager() {
        final Context context = MobileSecurityApplication.getAppContext();
        final Object obj = context.getSystemService(Context.LOCATION_SERVICE);
        locationManager = (LocationManager) obj;
    }

    @Override
    public final boolean isProviderEnabled(String provider) {
        return this.locationManager.isProviderEnabled(provider);
    }

    @Override
    public final void removeUpdates(LocationListener listener) {
        this.locationManager.removeUpdates(listener);
    }

    @Override
    public final Location getLastLocation(String provider) {
        // A SecurityException, for example when the location permission is missing, is swallowed,
        // and the result is then null.
        Location rv = null;
        try {
            rv = this.locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
        }
        return rv;
    }

    @Override
    public final void requestUpdates(String provider, LocationListener listener,
                               Looper looper) {
        try {
            // Zero minimum time and zero minimum distance request every update the provider
            // produces; a SecurityException is swallowed, so no updates arrive.
            this.locationManager.requestLocationUpdates(provider, 0, 0, listener, looper);
        } catch (SecurityException e) {
        }
    }

}
