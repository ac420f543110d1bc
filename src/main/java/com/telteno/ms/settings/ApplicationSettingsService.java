/*
 * An Android bound service whose binder exposes one call. That call reads the
 * SHOULD_CLEAR_BROWSING_HISTORY flag from the shared settings and, when it is set, clears it
 * before returning true.
 */
package com.telteno.ms.settings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.SecureStore;

public class ApplicationSettingsService extends Service
{
    private final IApplicationSettings.Stub binder = new IApplicationSettings.Stub()
    {
        @Override
        public final boolean hasDisabledNotifications()
        {
            SecureStore settings = ApplicationSettings.loadCache();
            boolean retVal = settings.getBoolean(ApplicationSettings.Key.SHOULD_CLEAR_BROWSING_HISTORY);
            // Reading and then resetting makes true a one-shot result: the next call returns false
            // until the flag is set again.
            if (retVal)
            {
                settings.putRaw(ApplicationSettings.Key.SHOULD_CLEAR_BROWSING_HISTORY,
                  settings.gson.toJson(Boolean.FALSE, boolean.class));
            }
            return retVal;
        }
    };

    public ApplicationSettingsService()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
}
