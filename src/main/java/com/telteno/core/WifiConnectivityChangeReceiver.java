/*
 * Turns scheduled anti-virus scans on or off as the Wi-Fi supplicant connection changes.
 */
package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.core.AntiVirusController;
import app.core.ProtectionManager;

public class WifiConnectivityChangeReceiver extends BroadcastReceiver {
    public WifiConnectivityChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)) {
            // Handle connection changed.
            final ProtectionManager protectionManager = ProtectionManager.getInstance();
            AntiVirusController antiVirusController=protectionManager.antiVirusController;
            // Nothing happens when ProtectionManager holds no anti-virus controller.
            if (antiVirusController!= null) {
                // A missing extra counts as disconnected, which turns scheduled scanning off.
                boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                antiVirusController.enableScheduledScan(connected);
            }
        }
    }
}
