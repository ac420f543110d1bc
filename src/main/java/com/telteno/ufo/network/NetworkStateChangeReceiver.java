/*
 * Reacts to network-state broadcasts by refreshing the shared UltralightNetworkStatus singleton.
 * When the boolean setting "ULSETT_a1" is on and the refreshed status reports online, it starts
 * UltralightService as a foreground service, passing -9 as the start type.
 */
package com.telteno.ufo.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.ufo.UltralightService;

import app.core.UltralightNetworkStatus;
import android.support.v4.content.ContextCompat;
import app.core.UltralightSettings;

public class NetworkStateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramContext, Intent intent) {
        boolean online;
        UltralightNetworkStatus networkStatus = UltralightNetworkStatus.getInstance();

        // While monitoring is off, the broadcast is ignored and the stored status is not
        // refreshed.
        if (!networkStatus.isMonitoring()) {
            return;
        }

        online = networkStatus.refreshStatus(paramContext);

        // Both conditions must hold, so going offline never starts the service.
        if (UltralightSettings.getInstance().getBoolean("ULSETT_a1") && online) {
            try {
                Intent intent2 = new Intent(paramContext, UltralightService.class);
                intent2.putExtra("extra_data_starttype", -9);
                ContextCompat.startForegroundService(paramContext, intent2);
            } catch (UnsupportedOperationException e) {
                e.getMessage();
            }
        }
    }
}
