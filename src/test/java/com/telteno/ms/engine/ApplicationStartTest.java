package com.telteno.ms.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ufo.UltralightService;

import app.core.ProtectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Job 1, program start: Robolectric creates MobileSecurityApplication from the manifest; its init
 * state reaches OK (1). With a stored licence the start's feature step starts ProtectionManager,
 * and ProtectionService, started by it, runs in the foreground with its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void initStateEndsOkAndProtectionServiceShowsItsNotification() throws Exception {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        // On a fresh install initialize() runs on its own thread.
        for (int i = 0; i < 100 && !app.isInitialized(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        final int[] state = {0};
        app.addInitObserver(new MobileSecurityApplication.IApplicationInitObserver() {
            @Override
            public void onInitStateChanged(int initState, Object lock) {
                state[0] = initState;
            }
        });
        assertEquals(1, state[0]);

        // A fresh install has no licence, so the start leaves protection to the activation. With
        // stored licence data the start's feature step starts ProtectionManager, which starts the
        // service.
        Hashtable<String, String> licence = new Hashtable<String, String>();
        licence.put("avupdate_product_license_information_state", Integer.toString(ServiceState.Valid.ordinal()));
        licence.put("avupdate_product_license_information_expirationdate",
                new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(System.currentTimeMillis() + 100 * 86400000L)));
        assertTrue(FsmsUpdateInformation.getInstance(app).storeInfoXml(licence));
        // The scanner stays unbound here, so protection is still starting (state below 32) when the
        // service refreshes: it shows its default notification.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, UltralightService.class));
        // ProtectionManager outlives the Application of an earlier test: reset it, as a restart to
        // the splash screen does.
        ProtectionManager.getInstance().reset(app);
        UpgradeInformationHandler.FEATURE_INIT.apply(app, new UpgradeInformation(app));

        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !ProtectionService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        ProtectionService service = Robolectric.buildService(ProtectionService.class, started)
                .create().startCommand(0, 1).get();
        // the refresh is sent with a delay of 2 s
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue(shadowOf(service).getLastForegroundNotificationId() == -23);
    }
}
