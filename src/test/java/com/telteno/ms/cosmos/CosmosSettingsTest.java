/*
 * Drives the settings client of CosmosUpstream against CosmosStandIn, which takes its tokens from
 * CcrStandIn. Before each test both servers start, the CCR learns the client "parent-device" with
 * password "secret", and a CcrFacade and CosmosUpstream are pointed at their URLs; after each test
 * both servers stop. fetch passes a CosmosSettingsHandler whose single values handler appends
 * every parsed CosmosMergedValues to received, so the list size counts how often rules were handed
 * on.
 */
package com.telteno.ms.cosmos;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.CcrFacade;
import app.core.CosmosUpstream;
import com.telteno.standin.CcrStandIn;
import com.telteno.standin.CosmosStandIn;

// The rules of the Cosmos client that CosmosService uses: CosmosUpstream's client with the CCR
// token, the response parsed by CosmosSettingsHandler (plain Gson) and handed to the values
// handlers.
@RunWith(RobolectricTestRunner.class)
public class CosmosSettingsTest {
    /**
     * A merged_values document with content, app-control and time sections. Its values are not
     * checked here, only that it parses and is handed on.
     */
    private static final String RULES = "{\"merged_values\": {\"common\": {"
            + "\"content\": {\"enabled\": true, \"allowed_categories\": {\"gambling\": false}},"
            + "\"applications\": {\"control\": {\"enabled\": true, \"allow_unknown\": false, \"map\": {"
            + "\"a1\": {\"package\": \"com.example.game\", \"allowed\": false, \"time_limited\": false}}}},"
            + "\"time\": {\"enabled\": true, \"quota\": {\"enabled\": true, \"monday\": {\"enabled\": true, \"duration\": 3600}},"
            + "\"curfew\": {\"enabled\": false}}}}}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<CosmosMergedValues> received = new ArrayList<>();
    private CcrStandIn ccr;
    private CosmosStandIn cosmos;
    private CosmosUpstream upstream;

    @Before
    public void startServers() throws Exception {
        ccr = new CcrStandIn();
        cosmos = new CosmosStandIn(ccr);
        ccr.addClient("parent-device", "secret");
        // The trailing no-op lambda fills the callback slot that DisUploadTest uses to count
        // refusals; no refusal is expected here.
        CcrFacade ccrFacade = new CcrFacade(context, ccr.tokenUrl(), "parent-device", "secret", "ua", () -> { });
        upstream = new CosmosUpstream(context, cosmos.settingsUrl(), ccrFacade, "ua");
    }

    @After
    public void stopServers() {
        cosmos.stop();
        ccr.stop();
    }

    private int fetch(boolean forced) {
        ICosmosValuesHandler handler = values -> received.add(values);
        // Returns the HTTP status of the fetch; forced asks for the rules even when they have not
        // changed.
        return upstream.client.getSettings(new CosmosSettingsHandler(Collections.singletonList(handler)), forced);
    }

    @Test
    public void unchangedRulesAreNotHandedOnAgainUnlessForced() {
        cosmos.setRules(RULES);
        // The first fetch primes the client and hands on one set of values, leaving received at 1.
        fetch(false);

        // The second unforced fetch gets 304 because the rules are unchanged, so the handler is
        // not called and received stays at 1.
        assertEquals(304, fetch(false));
        assertEquals(1, received.size());

        // Forcing gets a full 200 answer, and the parsed rules are handed on again, giving 2.
        assertEquals(200, fetch(true));
        assertEquals(2, received.size());
    }

    @Test
    public void pushIdIsRegisteredWithTheGateway() {
        // registerPushId returns the HTTP status, and pnsId holds the id the server received.
        assertEquals(200, upstream.client.registerPushId("pns-42"));
        assertEquals("pns-42", cosmos.pnsId);
    }
}
