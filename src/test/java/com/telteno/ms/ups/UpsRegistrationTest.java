package com.telteno.ms.ups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.core.CcrFacade;
import app.core.DialogRequest;
import app.core.UpdateCallback;
import com.telteno.standin.CcrStandIn;
import com.telteno.standin.UpsStandIn;

// The UPS registration as UpsService makes it (UpsService itself waits for the settings store,
// issue "Program start").
@RunWith(RobolectricTestRunner.class)
public class UpsRegistrationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> profiles = new ArrayList<>();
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
        ccr.addClient("client-1", "secret");
        ups.profileName = "Family profile";
    }

    @After
    public void stopServers() {
        ups.stop();
        ccr.stop();
    }

    private int register(String password) {
        CcrFacade ccrFacade = new CcrFacade(context, ccr.tokenUrl(), "client-1", password, "ua", () -> { });
        return new DialogRequest.Request(context, ups.tenantUrl("00000"), ccrFacade, "ua").client.register("pns-7", callback);
    }

    @Test
    public void pushIdIsRegisteredAndTheProfileNameReturned() {
        assertEquals(200, register("secret"));

        assertEquals("pns-7", ups.pnsIds.get(0));
        assertEquals("Family profile", profiles.get(0));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void refusedClientRegistersNothingAndReportsTheError() {
        assertEquals(403, register("wrong"));

        assertTrue(ups.pnsIds.isEmpty());
        assertTrue(profiles.isEmpty());
        assertEquals(1, errors.size());
    }
}
