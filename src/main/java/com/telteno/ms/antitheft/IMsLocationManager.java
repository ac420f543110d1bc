/*
 * Wraps the platform location calls that LocateCommand needs: provider checks, last known fixes,
 * and starting and stopping updates.
 */
package com.telteno.ms.antitheft;

import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;

public interface IMsLocationManager {

    boolean isProviderEnabled(String provider);

    void removeUpdates(LocationListener listener);

    Location getLastLocation(String provider);

    void requestUpdates(String provider, LocationListener listener, Looper looper);
}
