/*
 * Forwards each received broadcast intent to the tracker as id 26, where its referrer extra
 * becomes install marketing data.
 */
package com.telteno.ms.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        TrackingHelper.getInstance().track(26, intent);
    }
}
