/*
 * Drives one FCM data message end to end under Robolectric. registered() writes the notification
 * channels, settings and push preferences that a finished registration leaves, and lets
 * PushService check them. deliver() then starts FcmService with the messaging-event action and
 * drains the main looper, so the ordered broadcast and its receivers run. The test finally reads
 * what the shadow NotificationManager recorded. The test calls registered() before deliver(), so
 * the message reaches a device that already holds its ids.
 */
package com.telteno.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.telteno.ms.push.PushService;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.NotificationHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * With this device registered for push, a data message that FCM
 * delivers to FcmService goes out as the in-app ordered broadcast; the anti-theft finder slot sees
 * it first and passes, and the push message receiver shows its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageDeliveryTest {
    /**
     * The single Robolectric application of the test; the shared preferences and the notification
     * manager used below both come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The state a started app with a finished push registration leaves (its notification channels
     * made, ids stored), and PushService's check of it as FcmRegistrationIntentService asks it.
     */
    private void registered() {
        NotificationHelper.createNotificationChannels(app, false);
        ApplicationSettings settings = ApplicationSettings.loadCache();
        settings.putString(ApplicationSettings.Key.TENANT_ID, "tenant-1");
        settings.putBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED, false);
        settings.putString(ApplicationSettings.Key.PUSH_CLIENT_ID, "installation-1");
        // The device token goes into the push SDK's own preferences file, named from the package
        // name plus FSPushSdkPrefs. commit() writes it synchronously, so the check that follows
        // already sees it.
        app.getSharedPreferences(app.getPackageName() + "FSPushSdkPrefs", Context.MODE_PRIVATE)
                .edit().putString("deviceToken", "fcm-token-1").commit();
        // The check_register intent carries the same token as client_id, matching the stored
        // deviceToken.
        Intent check = new Intent(app, PushService.class).setAction("check_register").putExtra("client_id", "fcm-token-1");
        // onHandleWork is called directly on the created service, so the check runs at once on the
        // test thread rather than as queued job work.
        Robolectric.buildService(PushService.class, check).create().get().onHandleWork(check);
    }

    public static void deliver(Intent message) {
        // The messaging-event action makes FirebaseMessagingService handle the intent as an
        // incoming message, with the intent's extras as the message data.
        message.setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        Robolectric.buildService(FcmService.class, message).create().startCommand(0, 1);
        // The ordered broadcast and the posting of the notification run on the main looper, so
        // idling it here finishes them before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pnsMessageShowsItsNotification() {
        registered();

        // The from extra is the app's own fcm_sender_id string, so the message comes from the
        // configured sender; the pns_ extras carry type, title, body and campaign.
        deliver(new Intent().putExtra("from", app.getString(com.telteno.ms.R.string.fcm_sender_id))
                .putExtra("pns_message_type_id", "promo")
                .putExtra("pns_message_title", "Protect your family")
                .putExtra("pns_message_body", "Family rules are one tap away")
                .putExtra("pns_campaign_id", "c-7"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, so a second post from any receiver in the chain
        // would fail here.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Protect your family", shadowOf(shown).getContentTitle().toString());
    }
}
