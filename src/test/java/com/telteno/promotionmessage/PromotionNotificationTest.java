/*
 * A promotion message list, in the XML form the update server sends, is fed into
 * FsmsUpdateInformation. PromotionService is then run once, and it must post exactly one
 * notification whose title is the message's decoded text. The test first stores the list the way
 * the updater does, then starts the service, then reads the posted notifications from the
 * NotificationManager shadow.
 */
package com.telteno.promotionmessage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.settings.FsmsUpdateInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The promotion message list the update server sent (stored as
 * the updater stores it) shows, when PromotionService runs, as the promotion notification with
 * the message's text as its title.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionNotificationTest {

    @Test
    public void promotionFromTheServerShowsItsNotification() {
        Application app = RuntimeEnvironment.getApplication();
        // The message text travels Base64-encoded in the content element, so the expected title is
        // the text before this encoding.
        String content = Base64.getEncoder().encodeToString("Family rules for every device".getBytes(StandardCharsets.UTF_8));
        // One message inside a versioned messagelist; besides the content it carries a link, a
        // date window, a frequency, a type and a time of day, which the service reads as it
        // chooses what to show.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><messagelist><version>1</version><message>"
                + "<content>" + content + "</content><url>https://promo.example/family</url>"
                + "<startdate>01.01.2020</startdate><enddate>31.12.2099</enddate><frequency>7</frequency>"
                + "<type>1</type><showninclientat>10:00</showninclientat></message></messagelist>";
        // The list has to be stored before the service runs, because the service shows only what
        // is already stored.
        FsmsUpdateInformation.getInstance(app).storePromotionMessaging(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        // The service runs synchronously through onStartCommand, so its notification is posted by
        // the time this call returns.
        Robolectric.buildService(PromotionService.class, new Intent(app, PromotionService.class)).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, matching the single message in the list.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // The title comes from the decoded content, not from the link or any other field.
        assertEquals("Family rules for every device", shadowOf(shown).getContentTitle().toString());
    }
}
