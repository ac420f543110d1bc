/*
 * Accepts Wi-Fi state broadcasts without acting on them.
 */
package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiStateChangeReceiver extends BroadcastReceiver {

    public WifiStateChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
