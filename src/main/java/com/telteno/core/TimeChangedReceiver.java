/*
 * Recomputes the stored device-clock offset when the system time is changed by hand, from the
 * current NetworkTime offset plus elapsed realtime, and stores it in the settings cache.
 */
package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.telteno.ms.settings.ApplicationSettings;

import app.core.NetworkTime;
import app.core.ScanTimeUtils;
import app.core.SecureStore;

/**
 * A receiver that is called if user has manually changed the system time
 */
public class TimeChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored; a non-null one must carry an action, since getAction() is
        // dereferenced.
        if(intent != null) {

            if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
                final NetworkTime ntpClock = NetworkTime.getInstance(context);
                long offset = ntpClock.getTimeOffset();
                long timeDiff = ScanTimeUtils.DateUtils2.toSystemTimeOffset(offset + SystemClock.elapsedRealtime());

                SecureStore cache = ApplicationSettings.loadCache();
                // Stored through gson as raw JSON under the same key GenericService writes with
                // putLong.
                cache.putRaw(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME,
                        cache.gson.toJson(Long.valueOf(timeDiff), long.class));
            }

        }
    }

}
