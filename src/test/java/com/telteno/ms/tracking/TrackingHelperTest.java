/*
 * Checks that an install referrer broadcast is stored even with tracking off, while no install
 * event is queued. The queuedActions helper reads the upstream queue's pending events from shared
 * preferences. It counts those whose application action id, or whose marketing type, equals the
 * given id.
 */
package com.telteno.ms.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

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
    public void installReferrerIsKeptEvenWithoutTracking() throws Exception {
        // Tracking is off, so any event queued from the broadcast would break the second
        // assertion.
        ApplicationSettings.loadCache().putBoolean(ApplicationSettings.Key.TRACKING_ALLOWED, false);
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName()).putExtra("referrer", "utm_source=test"));
        // The receiver runs on the main looper; idling it delivers the broadcast before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The referrer text is kept in TrackingHelper's own settings under REFERRER.
        assertEquals("utm_source=test", TrackingHelper.getInstance().settings.getString(TrackingHelper.TrackingSettingsKey.REFERRER));
        assertEquals(0, queuedActions("install"));
    }

    /**
     * Counts the events with the given action id in the upstream queue's stored events.
     */
    private int queuedActions(String actionId) throws Exception {
        // When the preference is absent the default "[]" parses to an empty array, so an empty
        // queue counts as zero instead of failing to parse.
        JSONArray events = new JSONArray(context.getSharedPreferences("upstream", Context.MODE_PRIVATE).getString("pendingEvents", "[]"));
        int count = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            JSONObject action = event.optJSONObject("application_action");
            JSONObject marketing = event.optJSONObject("marketing");
            // Either shape counts: an application_action with this action_id, or a marketing entry
            // with this type; optJSONObject gives null when that part is missing.
            if ((action != null && actionId.equals(action.optString("action_id")))
                    || (marketing != null && actionId.equals(marketing.optString("type")))) {
                count++;
            }
        }
        return count;
    }
}
