package com.telteno.ms.tracking;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.push.PushNotificationMessage;

/**
 * Convenience class for tracking browser safety related events. Instead of accessing the
 * {@link TrackingHelper} use this for browser tracking methods.
 */

public final class BrowserTrackingHelper {

    /**
     * @param context     The context
     * @param typeOfReason The type of reason
     */
    public static void trackSafeBrowser(Context context, String typeOfReason) {
        // The tracking itself happens in SafeBrowserTracker; this only
        // fires the event.
        Intent intent = new Intent(context, SafeBrowserTracker.class);
        // The action selects the branch in SafeBrowserTracker.onStartCommand; an action it does
        // not match is dropped without tracking.
        intent.setAction(SafeBrowserTracker.TRACK_SAFE_BROWSER);
        // Extra keys must match the keys SafeBrowserTracker reads back, or the value arrives as
        // null.
        intent.putExtra("reason", typeOfReason);

        // Tracking runs in the service, so this call returns before the event is recorded.
        context.startService(intent);
    }

    /**
     * Tracks that a block page was shown.
     *
     * @param context     The context
     * @param type        The type of block page
     * @param browserType The type of browser
     */
    public static void trackBlockPageShown(Context context, String type, String browserType) {
        Intent intent = new Intent(context, SafeBrowserTracker.class);
        intent.setAction(SafeBrowserTracker.TRACK_BLOCK_PAGE_SHOWN);
        // "blocked.browser" is shared with trackToastShown; both branches read the same key.
        intent.putExtra("block.type", type);
        intent.putExtra("blocked.browser", browserType);

        context.startService(intent);
    }

    /**
     * Tracks that a toast was displayed to the user.
     *
     * @param context     The context
     * @param viewType    The type of the toast
     * @param browserType The type of browser
     */
    public static void trackToastShown(Context context, String viewType, String browserType) {
        Intent intent = new Intent(context, SafeBrowserTracker.class);
        intent.setAction(SafeBrowserTracker.TRACK_TOAST_SHOWN);
        intent.putExtra("toast.type", viewType);
        intent.putExtra("blocked.browser", browserType);

        context.startService(intent);
    }

    /**
     * Tracks a tap on a push notification; the message travels as a parcelable extra and a null
     * one is dropped by the service.
     */
    public static void trackPushNotificationTapped(Context context, PushNotificationMessage messageValues) {
        Intent intent = new Intent(context, SafeBrowserTracker.class);
        intent.setAction(SafeBrowserTracker.TRACK_PUSH_NOTIFICATION_TAPPED);
        // The service forwards the type, button URL and campaign id of this message as tracking id
        // 44.
        intent.putExtra("push.message", messageValues);

        context.startService(intent);
    }

    /**
     * Reports a user agent string that the safe browser's regular expression failed on; forwarded
     * as tracking id 71.
     */
    public static void trackSafeBrowserUserAgentRegexFailed(Context context, String failedUserAgent) {
        Intent intent = new Intent(context, SafeBrowserTracker.class);
        intent.setAction(SafeBrowserTracker.TRACK_SAFE_BROWSER_USER_AGENT_REGEX_FAILED);
        intent.putExtra("failed.user.agent", failedUserAgent);

        context.startService(intent);
    }
}
