/*
 * A service that receives start intents from BrowserTrackingHelper and turns each action's extras
 * into one TrackingHelper.track call with a fixed id: 10, 11, 40, 44 or 71. The action strings and
 * extra keys must match those the helper puts in, because an unknown action is ignored and a
 * missing string extra is passed on as null.
 */
package com.telteno.ms.tracking;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.ApplicationSettings;

/**
 * A service that forwards the tracking commands it receives through onStartCommand(Intent)
 * to the {@link TrackingHelper}.
 */
public class SafeBrowserTracker extends Service
{
    /**
     * Each action name selects one branch in onStartCommand.
     */
    public static final String TRACK_SAFE_BROWSER = "com.telteno.ms.tracking.TRACK_SAFE_BROWSER";
    public static final String TRACK_BLOCK_PAGE_SHOWN = "com.telteno.ms.tracking.TRACK_BLOCK_PAGE_SHOWN";
    public static final String TRACK_TOAST_SHOWN = "com.telteno.ms.tracking.TRACK_TOAST_SHOWN";
    public static final String TRACK_PUSH_NOTIFICATION_TAPPED = "com.telteno.ms.tracking.TRACK_PUSH_NOTIFICATION_TAPPED";
    public static final String TRACK_SAFE_BROWSER_USER_AGENT_REGEX_FAILED = "com.telteno.ms.tracking.TRACK_SAFE_BROWSER_USER_AGENT_REGEX_FAILED";

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding yields no binder, so work arrives only through startService and onStartCommand.
		return null;
	}

	@Override
    public int onStartCommand(Intent intent, int flag, int startId)
    {
        // A null intent or a null action skips all branches, and no tracking happens.
        String action = (intent != null) ? intent.getAction() : null;

        if (action != null)
        {
            if (action.equals(TRACK_SAFE_BROWSER))
            {
                String typeOfReason = intent.getStringExtra("reason");
                TrackingHelper.getInstance().track(10, typeOfReason);
            }
            else if (action.equals(TRACK_BLOCK_PAGE_SHOWN))
            {
                String type = intent.getStringExtra("block.type");
                String browserType = intent.getStringExtra("blocked.browser");
                // The digiparenting flag is read from settings here rather than sent by the
                // caller, and becomes the third parameter of id 11.
                boolean isDigiparentingEnabled = ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);

                TrackingHelper.getInstance().track(11, type, browserType, isDigiparentingEnabled);
            }
            else if (action.equals(TRACK_TOAST_SHOWN))
            {
                String type = intent.getStringExtra("toast.type");
                String browserType = intent.getStringExtra("blocked.browser");

                TrackingHelper.getInstance().track(40, type, browserType);
            }
            else if (action.equals(TRACK_PUSH_NOTIFICATION_TAPPED)) {
                PushNotificationMessage pushNotificationMessage = intent.getParcelableExtra("push.message");
                // A missing parcel records no event, unlike the string extras, which are forwarded
                // even when null.
                if (pushNotificationMessage != null) {
                    TrackingHelper.getInstance().track(44,
                            pushNotificationMessage.type, pushNotificationMessage.buttonUrl, pushNotificationMessage.campaignId);
                }
            }
            else if (action.equals(TRACK_SAFE_BROWSER_USER_AGENT_REGEX_FAILED)) {
                String failedUserAgent = intent.getStringExtra("failed.user.agent");
                TrackingHelper.getInstance().track(71, failedUserAgent);
            }
        }

        // Not sticky, so once the process is killed the system does not restart the service unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }
}
