/*
 * UPS registration is run end to end against CcrStandIn and UpsStandIn servers. A CcrFacade
 * obtains a token from the CCR, and the client of a DialogRequest.Request sends the push id to the
 * tenant's profile service. The answer arrives in the UpdateCallback, which collects data and
 * errors in two lists. One test goes through the app itself: once ApplicationSettings holds the
 * tenant and CCR values, UpsManager has a scheduled job pending. The test runs that job's work by
 * hand, and it reaches the servers through StandInProxy and writes the returned profile name to
 * the settings. The servers are created fresh for each test and stopped after it.
 */
package com.telteno.ms.ups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.CcrFacade;
import app.core.DialogRequest;
import app.core.SettingsPersistenceTest;
import app.core.UpdateCallback;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.standin.CcrStandIn;
import com.telteno.standin.StandInProxy;
import com.telteno.standin.UpsStandIn;

// The UPS registration: the push id goes to the tenant's profile service, which answers with the
// profile name; a client that the CCR refuses registers nothing.
@RunWith(RobolectricTestRunner.class)
public class UpsRegistrationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by onDataReceived; a successful registration delivers the profile name here, and the
     * refused test expects this list to stay empty.
     */
    private final List<String> profiles = new ArrayList<>();
    /**
     * One entry per onErrorReceived call; the refused test expects exactly one.
     */
    private final List<String> errors = new ArrayList<>();
    private final UpdateCallback callback = new UpdateCallback() {
        @Override
        public void onDataReceived(String data) {
            profiles.add(data);
        }

        @Override
        public void onErrorReceived(String message) {
            errors.add(message);
        }
    };
    private CcrStandIn ccr;
    private UpsStandIn ups;

    @Before
    public void startServers() throws Exception {
        ccr = new CcrStandIn();
        ups = new UpsStandIn(ccr);
        // The CCR accepts only this client id with this password; register("wrong") keeps the id
        // and changes only the password.
        ccr.addClient("client-1", "secret");
        // UpsStandIn answers every registration with this name, and the first test expects to find
        // it in the settings afterwards.
        ups.profileName = "Family profile";
    }

    @After
    public void stopServers() {
        // Stopped in reverse order of creation, since the UPS server was built on top of the CCR
        // server.
        ups.stop();
        ccr.stop();
    }

    private int register(String password) {
        // The token address and credentials are passed to CcrFacade directly, so this path does
        // not read ApplicationSettings.
        CcrFacade ccrFacade = new CcrFacade(context, ccr.tokenUrl(), "client-1", password, "ua", () -> { });
        // register returns a status code and reports its outcome through the callback; the refused
        // test expects 403 here.
        return new DialogRequest.Request(context, ups.tenantUrl("00000"), ccrFacade, "ua").client.register("pns-7", callback);
    }

    @Test
    public void pushIdIsRegisteredAndTheProfileNameReturned() throws Exception {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        // Waits until the application's start-up has finished, so that loadCache returns the
        // settings object the running app works with.
        SettingsPersistenceTest.waitForStart();
        // the app's own addresses, reached through the device's proxy setting
        StandInProxy proxy = new StandInProxy().route("t1.gateway.example/ccr-login", ccr).route("t1.safe.prd.gateway.example/ups", ups);
        try {
            ApplicationSettings settings = ApplicationSettings.loadCache();
            // UpsManager is created before the settings change, because the pending job checked
            // below only appears after these writes.
            UpsManager.getInstance();
            settings.putString(ApplicationSettings.Key.TENANT_ID, "t1");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_UUID, "client-1");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, "secret");
            settings.putString(ApplicationSettings.Key.PUSH_CLIENT_ID, "pns-7");
            // The registration is only scheduled at this point: the JobScheduler holds job 1004 as
            // pending and does not run it.
            assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1004));
            // the job scheduler runs the queued work
            Robolectric.buildService(UpsService.class).create().get().onHandleWork(new Intent(UpsService.ACTION_REGISTRATION));

            // Exactly one registration, carrying the configured push id, so the job's work ran
            // once and used the id from the settings.
            assertEquals(Collections.singletonList("pns-7"), ups.pnsIds);
            // The profile name from the server's answer is written back into the settings under
            // SAFE_PROFILE_NAME.
            assertEquals("Family profile", settings.getString(ApplicationSettings.Key.SAFE_PROFILE_NAME));
        } finally {
            // Stopped in finally so that the proxy routing is removed even when an assertion
            // fails.
            proxy.stop();
        }
    }

    @Test
    public void refusedClientRegistersNothingAndReportsTheError() {
        // With the wrong password the CCR refuses the token, and register reports that refusal as
        // 403.
        assertEquals(403, register("wrong"));

        // No push id reached the UPS server, so the refusal stops the request before registration.
        assertTrue(ups.pnsIds.isEmpty());
        assertTrue(profiles.isEmpty());
        // The refusal is reported once through onErrorReceived and never through onDataReceived.
        assertEquals(1, errors.size());
    }
}
