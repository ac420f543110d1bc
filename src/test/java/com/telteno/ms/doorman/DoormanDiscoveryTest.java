/*
 * Sends a service request through ServiceInformationRequest to DoormanStandIn and parses the
 * answer. The server is given the app credentials and a dis2 entry with an analytics ttl and
 * header; the request asks for dis2 and legacy. With the right secret, the content is parsed into
 * DoormanServicesJSON: dis2 lands under allowed_apis and legacy under denies_apis. With a wrong
 * secret, the response code is 401 and there is no content.
 */
package com.telteno.ms.doorman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import app.core.SecureConnectionFactory;
import app.core.ServiceInformationRequest;
import com.telteno.standin.CcrStandIn;
import com.telteno.standin.DoormanStandIn;

// Service discovery as DoormanService asks it and DoormanHelper reads the answer (both wait for
// DoormanClient.kt and the settings store).
@RunWith(RobolectricTestRunner.class)
public class DoormanDiscoveryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The services to ask for, each mapped to 1.
     */
    private final HashMap<String, Integer> services = new HashMap<>();
    private CcrStandIn ccr;
    private DoormanStandIn doorman;

    @Before
    public void startServers() throws Exception {
        ccr = new CcrStandIn();
        doorman = new DoormanStandIn(ccr);
        doorman.setCredentials("app-id", "app-secret");
        // The JSON the server returns for dis2. It has no entry for legacy.
        doorman.services.put("dis2", "{\"analytics\": {\"ttl\": 3600, \"headers\": {\"x-api-key\": \"k1\"}}}");
        services.put("dis2", 1);
        services.put("legacy", 1);
    }

    @After
    public void stopServers() {
        doorman.stop();
        ccr.stop();
    }

    @Test
    public void servicesJsonGivesTheAnalyticsHeadersAndDeniedApis() {
        // execute returns the request itself, which then holds responseCode and content.
        ServiceInformationRequest request = new ServiceInformationRequest(doorman.tokensUrl(), null,
                SecureConnectionFactory.getInstance(), "ua", "app-id", "app-secret").execute(services);

        // LOWER_CASE_WITH_UNDERSCORES maps camel-case field names to underscore keys; names
        // already written with underscores, such as allowed_apis, map unchanged.
        DoormanServicesJSON json = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create().fromJson(request.content.toString(), DoormanServicesJSON.class);
        assertEquals(3600, json.allowed_apis.dis2.analytics.ttl);
        assertEquals("k1", json.allowed_apis.dis2.analytics.headers.get("x-api-key"));
        // legacy was asked for but has no entry on the server, so it comes back as the first
        // denied API.
        assertEquals("legacy", json.denies_apis.get(0));
    }

    @Test
    public void wrongCredentialsGiveNoContent() {
        ServiceInformationRequest request = new ServiceInformationRequest(doorman.tokensUrl(), null,
                SecureConnectionFactory.getInstance(), "ua", "app-id", "wrong").execute(services);

        assertEquals(401, request.responseCode);
        // A refused request leaves content null rather than holding an error body.
        assertNull(request.content);
    }
}
