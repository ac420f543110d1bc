package com.telteno.ms.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eventReachesQueueOnlyWhileTrackingIsAllowed() throws Exception {
        // The application's start thread tracks the same event; let it pass before the opt-in.
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        for (int i = 0; i < 200 && !app.isInitialized(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ApplicationSettings.loadCache().putBoolean(ApplicationSettings.Key.TRACKING_ALLOWED, false);
        TrackingHelper.getInstance().track(25);
        assertEquals(0, queuedActions("msclient.action.app_process_created"));

        // The helper follows the setting as soon as it changes.
        ApplicationSettings.loadCache().putBoolean(ApplicationSettings.Key.TRACKING_ALLOWED, true);
        TrackingHelper.getInstance().track(25);
        // The pipeline queues on its own threads and the main looper, behind its start-up tasks.
        long end = System.currentTimeMillis() + 15000;
        while (queuedActions("msclient.action.app_process_created") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the event tracked after the opt-in is in the queue.
        assertEquals(1, queuedActions("msclient.action.app_process_created"));
    }

    @Test
    public void installReferrerIsKeptEvenWithoutTracking() throws Exception {
        ApplicationSettings.loadCache().putBoolean(ApplicationSettings.Key.TRACKING_ALLOWED, false);
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName()).putExtra("referrer", "utm_source=test"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=test", TrackingHelper.getInstance().settings.getString(TrackingHelper.TrackingSettingsKey.REFERRER));
        assertEquals(0, queuedActions("install"));
    }

    /**
     * Counts the events with the given action id in the upstream queue's stored events.
     */
    private int queuedActions(String actionId) throws Exception {
        JSONArray events = new JSONArray(context.getSharedPreferences("upstream", Context.MODE_PRIVATE).getString("pendingEvents", "[]"));
        int count = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            JSONObject action = event.optJSONObject("application_action");
            JSONObject marketing = event.optJSONObject("marketing");
            if ((action != null && actionId.equals(action.optString("action_id")))
                    || (marketing != null && actionId.equals(marketing.optString("type")))) {
                count++;
            }
        }
        return count;
    }
}
