/*
 * Android service that turns browser-history monitoring on or off from the intents it receives and
 * keeps that choice in shared preferences. onStartCommand reads the saved flag, then handles a
 * configure intent or an actionless restart, a state query, or reset and clear-history commands,
 * passing each on to BrowserHistory's static methods. Below API 23 monitoring runs and a package
 * receiver follows browser installs and changes. From API 23 up it may show a warning screen,
 * stops itself and saves the flag as off. Bound clients get an ISafeBrowsingService binder that
 * lists browsers and forwards listener registration.
 */
package com.telteno.ms.browserhistory;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.BrowsingWarningActivity;
import com.telteno.ms.ui.BrowsingWarningActivityAOSP;

import java.util.List;

public class SafeBrowsingService extends Service
{
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // The package: data URI's scheme-specific part is the package name; non-browser
            // packages are dropped before onChromeChanged.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (packageName != null && BrowserHistory.isBrowserPackage(packageName))
            {
                BrowserHistory.onChromeChanged(context, packageName);
            }
        }
    };
    
    /**
     * Makes createHistories run once per enabling; cleared on disable and in onDestroy.
     */
    private boolean initialized = false;
    /**
     * Prevents registering the receiver twice and unregistering it when it is not registered,
     * which would throw IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    public int onStartCommand(final Intent intent, int flags, int startId)
    {
    	super.onStartCommand(intent, flags, startId);
    	
    	Object[] _args = { intent, flags, startId };
        
        SharedPreferences settings = getSharedPreferences("SafeBrowsingServicePreferences", 0);
        // Key s0 holds the saved on/off choice, false when never written.
        boolean oldEnabled = settings.getBoolean("s0", false);

        int enabled = oldEnabled ? 1 : 0;

        String action = intent != null ? intent.getAction() : null;
        // A null action covers the system restarting the sticky service with a null intent, which
        // falls back to the saved flag.
        if (action == null || action.equals("com.telteno.ms.browserhistory.action.CONFIGURE")) 
        {
            if (action == null) {
                enabled = oldEnabled ? 1 : 0;
            }
            else 
            {
                // Without the extra, the saved value is kept, so a bare configure intent changes
                // nothing.
                enabled = intent.getBooleanExtra("settings.is.enabled", oldEnabled) ? 1 : 0;
            }

            if (enabled != 0) 
            {
            	if (Build.VERSION.SDK_INT < 23) 
            	{
            		if (Build.VERSION.SDK_INT < 23 && !initialized)
            		{
            			initialized = true;
            			BrowserHistory.createHistories(this);
            		}
            		
                    BrowserHistory.startAll();
                    
                    if (!receiverRegistered)
                    {
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addDataScheme("package");
                        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
                        intentFilter.addAction("android.intent.action.PACKAGE_CHANGED");
                        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
                        registerReceiver(packageReceiver, intentFilter);
                        receiverRegistered = true;
                    }
            	}
            	else
            	{
                    SharedPreferences preferences = getSharedPreferences("SafeBrowsingServicePreferences", 0);
                    boolean shouldShowBrowserWarning = preferences.getBoolean("s1", false);
                    // Key s1 marks a pending warning and s3 selects its kind, 2 when unset; kind 2
                    // opens the main warning activity and any other value the AOSP one with the
                    // degrade extra.
                    int degradeType = preferences.getInt("s3", 2);
                    
                    Object[] args = {shouldShowBrowserWarning, degradeType};
                    
                    if (shouldShowBrowserWarning)
                    {
                        if (degradeType == 2)
                        {
                        	BrowsingWarningActivity.launchMainActivity(this);
                        } 
                        else
                        {
                            Intent browserIntent = new Intent(this, BrowsingWarningActivityAOSP.class);
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            browserIntent.putExtra("extra_show_degrade", true);
                            startActivity(browserIntent);
                        }
                        
                        // Counter s2 is read through settings and written through preferences,
                        // both the same preference file; scheduleDegradedWarning sets the pending
                        // flag only while this counter is at most 0, so after one shown warning no
                        // more are scheduled.
                        int degraded = settings.getInt("s2", 0) + 1;
                        
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("s2", degraded);
                        editor.apply();
                    }
                    
                    SharedPreferences.Editor editor = preferences.edit();
                    // Cleared whether or not a warning was shown, so one scheduling yields at most
                    // one launch.
                    editor.putBoolean("s1", false);
                    editor.apply();
                    
                    stopSelf();

                    // The service does not stay enabled on these API levels.
                    enabled = 0;
            	}
            }
            else
            {
                initialized = false;
                if (receiverRegistered)
                {
                    unregisterReceiver(packageReceiver);
                    receiverRegistered = false;
                }
                BrowserHistory.stopAll();

                stopSelf();
            }
            
            // Written only on change; example: enabling on API 23 or higher ends with enabled 0,
            // so a saved true is rewritten as false.
            if ((enabled != 0) != oldEnabled)
            {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("s0", enabled != 0);
                editor.apply();
            }
        }
        else if (action.equals("com.telteno.ms.browserhistory.action.CHECK_STATE"))
        {
            // Reports 1 only when histories were created and a slot is still counted active, else
            // 0; the saved flag is left untouched.
            boolean active = initialized && BrowserHistory.isActive();
            BrowserHistory.broadcastState(this, active ? 1 : 0);
        }
        else
        {
        	// Other actions build histories on first use but do not start handlers, so pauseAll
        	// and bindAll reach only handlers already started; unknown actions stop after this
        	// step.
        	if (Build.VERSION.SDK_INT < 23 && !initialized)
        	{
        		initialized = true;
        		BrowserHistory.createHistories(this);
        	}
        	
            if (action.equals("com.telteno.ms.browserhistory.action.RESET"))
            {
                BrowserHistory.pauseAll();
            }
            else if (action.equals("com.telteno.ms.browserhistory.action.CLEAR_HISTORY"))
            {
                BrowserHistory.bindAll();
            }
        }

        // For the state query and the other actions, enabled still holds the saved value, so
        // stickiness follows the stored choice.
        return enabled != 0 ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * Same teardown as disabling, but the saved flag stays on, so a sticky restart with a null
     * intent turns monitoring back on.
     */
    public synchronized void onDestroy()
    {
        initialized = false;
        
        if (receiverRegistered)
        {
            unregisterReceiver(packageReceiver);
            receiverRegistered = false;
        }
        
        BrowserHistory.stopAll();
        
        super.onDestroy();
    }

    /**
     * Registration results from BrowserHistory are discarded, so a client is not told when its
     * listener was refused.
     */
    private final ISafeBrowsingService.Stub binder = new ISafeBrowsingService.Stub()
    {
        public final List<String> getPackages()
        {
            return PackageUtility.getInstalledBrowsers(SafeBrowsingService.this);
        }

        public final void registerCallback(ISafeBrowsingServiceCallback callback)
        {
            BrowserHistory.registerCallback(callback);
        }

        public final void unregisterCallback(ISafeBrowsingServiceCallback callback)
        {
            BrowserHistory.unregisterCallback(callback);
        }
    };

    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * While counter s2 is at most 0, sets pending flag s1 and warning kind 1; the next enabling
     * onStartCommand on API 23 or higher then opens the AOSP warning with the degrade extra.
     */
    public static void scheduleDegradedWarning() {
        SharedPreferences prefs = MobileSecurityApplication.getAppContext().getSharedPreferences("SafeBrowsingServicePreferences", 0);
        
    	if (prefs.getInt("s2", 0) <= 0)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("s1", true);
            editor.apply();

            SharedPreferences.Editor defaultPrefs = prefs.edit();
            defaultPrefs.putInt("s3", 1);
            defaultPrefs.apply();
        }
    }
}
