/*
 * Starts ActivationService on any broadcast it receives, but only after AppEnvironment reports it
 * is initialized; otherwise the broadcast is ignored.
 */
package com.telteno.ms.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppEnvironment;

public class ActivationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppEnvironment.getInstance().initialized) return;
        context.startService(new Intent(context, ActivationService.class));
    }
}
