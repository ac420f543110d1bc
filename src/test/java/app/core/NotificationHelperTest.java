/*
 * Checks what NotificationHelper posts for several negative ids, reading the results back through
 * Robolectric's shadow of the system NotificationManager. The id passed to each showNotification
 * overload is also the id the notification is posted under, so the tests look it up and cancel it
 * by that id. The extra arguments either fill the text (a version and a size in KB) or supply it
 * from a push message. The channel ids show that fixed notifications and push notifications go to
 * different channels.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.telteno.ms.push.PushNotificationMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every posted notification by id, so the tests can fetch one by its id or
     * count them all; it wraps the manager of the same application context the helper is built
     * with.
     */
    private final ShadowNotificationManager shadowManager =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void infectionNotificationIsPostedUnderItsIdAndCancelledByIt() {
        NotificationHelper helper = new NotificationHelper(context);
        helper.showNotification(-5);

        Notification notification = shadowManager.getNotification(-5);
        assertNotNull(notification);
        assertEquals("Harmful items found", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("fsms_general", notification.getChannelId());
        // Checks that the channel exists on the helper's own notificationManager, not only that
        // the notification names it.
        assertNotNull(helper.notificationManager.getNotificationChannel("fsms_general"));

        helper.notificationManager.cancel(-5);
        assertNull(shadowManager.getNotification(-5));
    }

    @Test
    public void updateNotificationShowsVersionAndSize() {
        // The version string and the size 1464 appear unchanged in the text, with KB added after
        // the size.
        new NotificationHelper(context).showNotification(-3, "2.1.0", 1464);

        Notification notification = shadowManager.getNotification(-3);
        assertEquals("Version 2.1.0 (1464 KB) is ready to download.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushMessageIsShownWithItsOwnTexts() throws Exception {
        PushNotificationMessage message = new PushNotificationMessage("info", "Hello", "A new feature is here",
                "Open", new java.net.URI("https://example.invalid/x"), "c1");
        // The message's own title and text replace the fixed texts, and it goes to the push
        // channel; the Bundle passed along is empty.
        new NotificationHelper(context).showNotification(-48, message, new android.os.Bundle());

        Notification notification = shadowManager.getNotification(-48);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new feature is here", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("fsms_push", notification.getChannelId());
    }

    @Test
    public void idWithoutNotificationPostsNothing() {
        // Id -13 has no notification tied to it, so nothing reaches the manager and the shadow's
        // count stays at 0.
        new NotificationHelper(context).showNotification(-13);
        assertEquals(0, shadowManager.size());
    }
}
