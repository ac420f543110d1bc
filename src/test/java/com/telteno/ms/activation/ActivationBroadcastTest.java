/*
 * Sends the same ACTIVATE broadcast twice to one application. The first time, the start-up thread
 * is still running, and the broadcast must start no service. After that thread finishes, the
 * broadcast must start ActivationService. That service is then built, started by hand and awaited
 * until it stops itself, before the server's request list and the licence state are checked.
 */
package com.telteno.ms.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.core.LicenseManager;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.standin.UpdateServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Hashtable;

/**
 * The ACTIVATE broadcast is ignored until the application's start completes; after it,
 * it starts ActivationService, which asks the update server stand-in (which refuses). A class of its own:
 * the app environment is process-wide, and an earlier test's start would already have completed it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationBroadcastTest {

    @Test
    public void activateIsIgnoredUntilTheStartCompletesThenAsksTheUpdateServer() throws Exception {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        // Started before the info XML, so its address() can be stored as the licence acceptance
        // address.
        UpdateServerStandIn server = new UpdateServerStandIn();
        Hashtable<String, String> info = new Hashtable<>();
        info.put("avupdate_product_license_information_acceptance", server.address());
        FsmsUpdateInformation.getInstance(app).storeInfoXml(info);
        // setPackage limits the broadcast to this app's own receivers.
        Intent activate = new Intent("com.telteno.ms.action.ACTIVATE").setPackage(app.getPackageName());

        // On a fresh install the start runs on its own thread for a second or two.
        assertFalse(app.isInitialized());
        // Cleared, so the null check below sees only services started by this broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(activate);
        ShadowLooper.idleMainLooper();
        // Null means the receiver ignored the broadcast while the start was still running.
        assertNull(shadowOf(app).getNextStartedService());

        // The start's last step registers the locale receiver.
        ActivationTest.waitFor(() -> shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_LOCALE_CHANGED)));
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(activate);
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ActivationService.class.getName(), start.getComponent().getClassName());

        // The shadow only records the start, so the recorded intent is built into a real service
        // instance and run here.
        ServiceController<ActivationService> service = Robolectric.buildService(ActivationService.class, start).create();
        service.startCommand(0, 1);
        // The service stopping itself marks the end of its exchange with the server.
        ActivationTest.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // This server is new in this test, so its list holds only this one request.
        assertEquals(1, server.requests().size());
        // Undefined shows that the refused activation left no licence state behind.
        assertEquals(ServiceState.Undefined, LicenseManager.getInstance().getEffectiveState());
        server.stop();
    }
}
