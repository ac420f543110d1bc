/*
 * Turns system broadcasts about storage mounts, package installs and removals, power cable
 * changes, screen state and boot completion into foreground-service start requests for
 * UltralightService. Each request carries an integer code under extra_data_starttype, plus a mount
 * point or package name where one applies. Mount, package-added, screen, power and boot events are
 * forwarded only when their UltralightSettings flag is true, while unmount and package-removal
 * events are forwarded whenever their data is present. Settings are fetched with the context while
 * ScannerService has no context yet, and without it otherwise.
 */
package com.telteno.ufo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.core.ScannerService;
import android.support.v4.content.ContextCompat;
import app.core.UltralightSettings;

/**
 * BroadcastReceiver which is notified by system events.
 * Events are forwarded to the UltralightService.
 *
 */
public class SystemEventListener extends BroadcastReceiver
{
    /** Constructor */
    public SystemEventListener()
    {
        super();
    }

    /**
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null context or intent ends handling at once, since neither a service start nor a
        // settings lookup can run without them.
        if(context == null || intent == null)
            return;

        String action = intent.getAction(); // Receiving intent
        Uri uri = intent.getData();

        if(Intent.ACTION_MEDIA_MOUNTED.equals(action)) //SD-cards
        {
            if(uri != null)
            {
                // For a mount broadcast the data URI is a file URI whose path is the mount point;
                // a missing or empty path means nothing is forwarded.
                String mountpoint = uri.getPath();
                if(mountpoint != null && !"".equals(mountpoint))
                {
                    boolean mediaScan = false;

                    // When ScannerService has no context yet, the settings are loaded through
                    // getInstance(context); otherwise the existing instance is used without one.
                    // Every settings lookup below repeats this pattern.
                    if(ScannerService.getContext() == null)
                    {
                        mediaScan = UltralightSettings.getInstance(context)
                                .getBoolean("ULSETT_a2");
                    } else
                        mediaScan = UltralightSettings.getInstance()
                                .getBoolean("ULSETT_a2");

                    if(mediaScan)
                    {
                        Intent i = new Intent(context, UltralightService.class);
                        i.putExtra("extra_data_starttype",
                                    NOTIFY_MEDIA_CHANGES_ASYNCH);
                        i.putExtra("extra_data_mountpoint", mountpoint);
                        // startForegroundService lets the start go through while the app is in the
                        // background on newer Android versions, and the started service must then
                        // enter foreground mode promptly.
                        ContextCompat.startForegroundService(context, i);
                    }
                }
            }
        }
        else if(action.equals(Intent.ACTION_PACKAGE_ADDED))
        {
            // EXTRA_REPLACING is true when an existing package is being updated rather than newly
            // installed; it is passed on unchanged as extra_data_is_update.
            boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if(uri != null)
            {
                // A package broadcast's data URI uses the package scheme, so its scheme-specific
                // part is the package name, e.g. package:com.example.app yields com.example.app.
                String packagepoint = uri.getEncodedSchemeSpecificPart();
                if(packagepoint != null && !"".equals(packagepoint))
                {
                    boolean packageScan = false;

                    if(ScannerService.getContext() == null)
                    {
                        packageScan = UltralightSettings.getInstance(context)
                                .getBoolean("ULSETT_a1");
                    } else
                        packageScan = UltralightSettings.getInstance()
                                .getBoolean("ULSETT_a1");

                    if(packageScan)
                    {
                        Intent i = new Intent(context, UltralightService.class);
                        i.putExtra("extra_data_starttype",
                                    NOTIFY_PACKAGE_ADDED_ASYNCH);
                        i.putExtra("extra_data_pkgname", packagepoint);
                        i.putExtra("extra_data_is_update", isUpdate);
                        ContextCompat.startForegroundService(context, i);
                    }
                }
            }
        }
        else if(Intent.ACTION_MEDIA_UNMOUNTED.equals(action))
        {
            if(uri != null)
            {
                // Unmount notices need no setting: any non-empty mount point is forwarded.
                String mountpoint = uri.getPath();
                if(mountpoint != null && !"".equals(mountpoint))
                {
                    Intent i = new Intent(context, UltralightService.class);
                    i.putExtra("extra_data_starttype",
                                NOTIFY_MEDIA_REMOVED_SYNCH);
                    i.putExtra("extra_data_mountpoint", mountpoint);
                    ContextCompat.startForegroundService(context, i);
                }
            }
        }
        else if(Intent.ACTION_PACKAGE_REMOVED.equals(action) ||
                Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action))
        {
            boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // A removal that is part of an update (EXTRA_REPLACING true) is skipped, so only
            // uninstalls reach the service; each of REMOVED and FULLY_REMOVED that arrives is
            // forwarded separately.
            if(!isUpdate && uri != null)
            {
                String packagename = uri.getEncodedSchemeSpecificPart();
                if(packagename != null && !"".equals(packagename))
                {
                    Intent i = new Intent(context, UltralightService.class);
                    i.putExtra("extra_data_starttype",
                                NOTIFY_PACKAGE_REMOVED_SYNCH);
                    i.putExtra("extra_data_pkgname", packagename);
                    ContextCompat.startForegroundService(context, i);
                }
            }
        }
        else if(Intent.ACTION_POWER_CONNECTED.equals(action))
            sendPowerEvent(context, true);
        else if(Intent.ACTION_POWER_DISCONNECTED.equals(action))
            sendPowerEvent(context, false);
        else if(action.equals("android.intent.action.SCREEN_OFF"))
            sendScreenEvent(context, NOTIFY_SCREEN_GONE_ASYNCH);
        else if(action.equals("android.intent.action.SCREEN_ON"))
            sendScreenEvent(context, NOTIFY_SCREEN_ACTIVE_ASYNCH);
        else if(action.equals("android.intent.action.BOOT_COMPLETED"))
        {
            // Boot handling starts the service only when ULSETT_a11 is set, and sends the start
            // code with no further data.
            boolean boot = false;

            if(ScannerService.getContext() == null)
            {
                boot = UltralightSettings.getInstance(context)
                        .getBoolean("ULSETT_a11");
            } else
                boot = UltralightSettings.getInstance()
                        .getBoolean("ULSETT_a11");

            if(boot)
            {
                Intent i = new Intent(context, UltralightService.class);
                i.putExtra("extra_data_starttype", NOTIFY_ON_BOOT_ASYNCH);
                ContextCompat.startForegroundService(context, i);
            }
        }
    }

    /**
     * Send screen event.
     *
     * @param context   Application context.
     * @param eventType Type of screen event constant for the native code.
     */
    private static final void sendScreenEvent(Context context, int eventType)
    {
        // Screen on and off are gated by ULSETT_a1, the same flag checked for package-added and
        // power events; eventType is forwarded as given.
        boolean realScreen = false;

        if(ScannerService.getContext() == null)
        {
            realScreen = UltralightSettings.getInstance(context)
                    .getBoolean("ULSETT_a1");
        } else
            realScreen = UltralightSettings.getInstance()
                    .getBoolean("ULSETT_a1");

        if(realScreen)
        {
            Intent i = new Intent(context, UltralightService.class);
            i.putExtra("extra_data_starttype", eventType);
            ContextCompat.startForegroundService(context, i);
        }
    }

    /**
     * Send power event.
     *
     * @param context   Application context.
     * @param charging  A flag is the device connected to power source or not.
     */
    private static final void sendPowerEvent(Context context, boolean charging)
    {
        // Returns early when ULSETT_a1 is false, so charging only picks between the connected and
        // disconnected codes once the flag is known to be set.
        if(ScannerService.getContext() == null)
        {
            if(!UltralightSettings.getInstance(context)
                    .getBoolean("ULSETT_a1"))
                return;
        } else if(!UltralightSettings.getInstance().getBoolean("ULSETT_a1"))
            return;

        int eventType =
                (charging)
                        ? NOTIFY_POWER_CABLE_CONNECTED_ASYNCH
                        : NOTIFY_POWER_CABLE_DISCONNECTED_ASYNCH;

        Intent i = new Intent(context, UltralightService.class);
        i.putExtra("extra_data_starttype", eventType);
        ContextCompat.startForegroundService(context, i);
    }

    /**
     * Start codes sent under extra_data_starttype. Each value is distinct so the events stay
     * apart; changing one changes the code sent for that event.
     */
    private static final int NOTIFY_MEDIA_CHANGES_ASYNCH = 3;
    private static final int NOTIFY_MEDIA_REMOVED_SYNCH = -4;
    private static final int NOTIFY_PACKAGE_REMOVED_SYNCH = -3;
    private static final int NOTIFY_PACKAGE_ADDED_ASYNCH = 2;
    private static final int NOTIFY_SCREEN_GONE_ASYNCH = -5;
    private static final int NOTIFY_SCREEN_ACTIVE_ASYNCH = -6;
    private static final int NOTIFY_POWER_CABLE_CONNECTED_ASYNCH = -7;
    private static final int NOTIFY_POWER_CABLE_DISCONNECTED_ASYNCH = -8;
    private static final int NOTIFY_ON_BOOT_ASYNCH = -10;
}
