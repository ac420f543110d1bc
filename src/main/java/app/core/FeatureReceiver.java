/*
 * Base receiver for the push broadcast. onReceive takes the push Bundle out of the intent, asks
 * the subclass whether it accepts the Bundle and then has it processed, and stops an ordered
 * broadcast only when processing succeeded.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receiver of the in-app ordered push broadcast "98dfjkhf a97" sent by FcmService. The push data
 * is the Bundle extra "alhkd726  eq"; a receiver that processes it stops the broadcast, so
 * receivers of lower priority do not see it.
 */
public abstract class FeatureReceiver extends BroadcastReceiver {

    public abstract boolean accepts(Bundle data);

    public abstract boolean process(Bundle data);

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getBundleExtra("alhkd726  eq");
        // Short-circuit order matters: process runs only after accepts returns true, a missing
        // Bundle reaches neither, and abortBroadcast is only attempted on an ordered broadcast.
        if (data != null && accepts(data) && process(data) && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
