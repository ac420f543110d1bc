/*
 * FsmsToastService should turn a banking-site request into a toast and show nothing once that
 * toast's notification channel is lowered to minimum importance. Before each test, the app's
 * notification channels are created and the default notification sound is registered with the
 * media player shadow. Each test then starts the service the way the app does. startBankingToast
 * only queues an intent, so the test takes that intent from the shadow application and runs a
 * Robolectric-built service with it.
 */
package com.telteno.ms.ui.toasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.telteno.ms.R;

import app.core.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FsmsToastServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void createChannels() {
        // The channels must exist before any test reads or changes one, and before the service
        // looks up the banking channel.
        NotificationHelper.createNotificationChannels(app, false);
        // the toast plays its channel's sound: the default notification sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** The banking site check asks the service for the toast; the service shows it. */
    private void startBankingToast() {
        FsmsToastService.startBankingToast(app);
        // Robolectric records a started service instead of running it, so the queued intent is
        // picked up here and delivered to the service by hand.
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) delivers the captured intent through onStartCommand with flags 0 and
        // start id 1. The toast is shown before this call returns.
        Robolectric.buildService(FsmsToastService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void bankingToastIsShownThroughTheService() {
        startBankingToast();

        // The toast uses its own layout, so its text is read from the R.id.text view inside the
        // toast's view.
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("You have entered a trusted online banking site.", text.getText().toString());
    }

    @Test
    public void bankingToastIsNotShownWhenItsChannelIsSilenced() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(
                FsmsToastType.TOAST_BANKING.notification.getChannel().getId());
        // The channel returned by getNotificationChannel is a copy. The lowered importance takes
        // effect only once it is registered again, and Android lets createNotificationChannel
        // lower an existing channel's importance.
        channel.setImportance(NotificationManager.IMPORTANCE_MIN);
        manager.createNotificationChannel(channel);

        startBankingToast();

        // No toast at all: the service checks the channel's importance before it builds the toast.
        assertNull(ShadowToast.getLatestToast());
    }
}
