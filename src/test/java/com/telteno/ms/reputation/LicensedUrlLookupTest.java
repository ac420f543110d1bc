/*
 * Drives one reputation lookup from end to end inside Robolectric. The app is licensed by storing
 * a Valid info XML, and a DoormanStandIn and a ReputationStandIn are started, with a StandInProxy
 * routing the doorman's token path to the doorman. SpApiService is created by hand and registered
 * as the binding for the OrspService action. WebReputationService is then created, and the service
 * start it queues is replayed into that client. Only the list of URLs the reputation server
 * received is checked; the callback's response is ignored. The finally block always stops the
 * proxy, the reputation server and the doorman, whatever the outcome.
 */
package com.telteno.ms.reputation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.telteno.ms.R;
import com.telteno.ms.activation.ActivationTest;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.spapi.SpApiService;
import com.telteno.standin.DoormanStandIn;
import com.telteno.standin.ReputationStandIn;
import com.telteno.standin.StandInProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.core.LicenceStateTest;
import app.core.OrspService;

/**
 * A URL lookup of a licensed app (the test begins behind the licence gate, with the licence stored
 * as the update server's answer stores it) goes from WebReputationService to the ORSP client that
 * OrspConnector starts with the app's own doorman address, reached through the device's proxy
 * setting, and on to the reputation server that the doorman names.
 */
@RunWith(RobolectricTestRunner.class)
public class LicensedUrlLookupTest {
    @Test
    public void lookupReachesTheReputationServerThroughTheAppsDoormanAddress() throws Exception {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        // Waits for the application's own start to finish, so the licence is stored after the
        // start-up work rather than racing it.
        ActivationTest.waitFor(app::isInitialized);
        FsmsUpdateInformation.getInstance(app).storeInfoXml(
                LicenceStateTest.licence(ServiceState.Valid, System.currentTimeMillis() + 100 * 86400000L));
        DoormanStandIn doorman = new DoormanStandIn(null);
        ReputationStandIn reputation = new ReputationStandIn("key-1");
        // Registers the reputation server under the service name "lorsp", so the doorman's answer
        // points the ORSP client at it.
        doorman.services.put("lorsp", reputation.doormanDescription());
        String[] credentials = app.getResources().getStringArray(R.array.orsp_credentials);
        // The doorman is given the first two entries of the app's own orsp_credentials array, the
        // pair the app presents.
        doorman.setCredentials(credentials[0], credentials[1]);
        StandInProxy proxy = new StandInProxy().route("auth.example/doorman/v1/tokens", doorman);
        try {
            // what the system does for OrspConnector's start and bind of SpApiService
            ServiceController<SpApiService> client = Robolectric.buildService(SpApiService.class).create();
            // The binding registered below answers only an intent like this one, so the action
            // must be OrspService's class name, matching what the connector binds with.
            Intent bind = new Intent(app, SpApiService.class).setAction(OrspService.class.getName());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, SpApiService.class), client.get().onBind(bind));
            WebReputationService service = Robolectric.buildService(WebReputationService.class).create().get();
            // Creating WebReputationService leads to a service start; the test waits until that
            // start intent is queued before replaying it.
            ActivationTest.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            // Delivers the queued start intent to the client with start id 1, as the system would
            // deliver it.
            client.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

            // Binds WebReputationService directly and calls lookupReputation through the AIDL
            // stub; the callback is empty because only the server side is checked.
            IWebReputation.Stub.asInterface(service.onBind(new Intent(app, WebReputationService.class)))
                    .lookupReputation(new IRequestCallback.Stub() {
                        @Override
                        public void deliverResponse(RequestResponse response) {
                        }
                    }, "http://harmful.example/");
            // Blocks until the reputation server has recorded at least one lookup.
            ActivationTest.waitFor(() -> !reputation.lookups.isEmpty());

            // Exactly one lookup, for exactly the URL passed in; a repeated request would lengthen
            // the list and fail.
            assertEquals(Collections.singletonList("http://harmful.example/"), reputation.lookups);
        } finally {
            // Stopped even when an assertion fails, so the servers do not outlive the test.
            proxy.stop();
            reputation.stop();
            doorman.stop();
        }
    }
}
