/*
 * Base for a service that tracks its foreground mode. Both final methods switch the platform
 * foreground state only while ScannerService.initialized is false, yet always update the
 * foreground field.
 */
package com.telteno.ufo;

import android.app.Notification;
import android.app.Service;

import app.core.ScannerService;

/**
 * Abstract base class for the Ultralight service class.
 */
public abstract class UltraLightServiceBase extends Service
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    public final void startForegroundMode(int id, Notification notification)
    {
        if(!ScannerService.initialized)
            super.startForeground(id, notification);

        foreground = true;
    }

    public final void stopForegroundMode()
    {
        if(!ScannerService.initialized)
            super.stopForeground(true);

        foreground = false;
        // Subclasses release their resources each time foreground mode ends.
        releaseResources();
    }

    protected abstract void releaseResources();

    /** is service in foreground? */
    boolean foreground;
}
