/*
 * Tests DisConnection.postWithRetry against DisStandIn, which checks tokens issued by CcrStandIn.
 * The servers start before and stop after each test, with "client-1"/"secret" as the only client
 * the CCR knows. connect builds a CcrFacade for the given credentials whose callback increments
 * refusals, and wraps it with the DIS URL in a DisConnection.
 */
package com.telteno.ms.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import app.core.CcrFacade;
import app.core.SecureConnectionFactory;
import com.telteno.standin.CcrStandIn;
import com.telteno.standin.DisStandIn;

// DisConnection's token rules beyond the upload that AppListUploadTest runs through DisService:
// a client the CCR refuses before it has a token posts nothing, and a revoked token is renewed.
@RunWith(RobolectricTestRunner.class)
public class DisUploadTest {
    /**
     * The topic path, with its leading slash, as it is posted straight to the server's URL.
     */
    private static final String TOPIC = "/dis/v1/topic/app-list-update/contentformat/client-v1";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicInteger refusals = new AtomicInteger();
    private CcrStandIn ccr;
    private DisStandIn dis;

    @Before
    public void startServers() throws Exception {
        ccr = new CcrStandIn();
        dis = new DisStandIn(ccr);
        ccr.addClient("client-1", "secret");
    }

    @After
    public void stopServers() {
        dis.stop();
        ccr.stop();
    }

    private DisConnection connect(String uuid, String password) {
        // refusals::incrementAndGet is the callback, so the counter records each refusal the
        // facade reports.
        CcrFacade ccrFacade = new CcrFacade(context, ccr.tokenUrl(), uuid, password, "ua", refusals::incrementAndGet);
        return new DisConnection(dis.url(), ccrFacade, SecureConnectionFactory.getInstance(), "ua");
    }

    @Test
    public void refusedClientUploadsNothingAndReportsTheRefusal() {
        // The wrong password means the CCR issues no token. postWithRetry then returns 403 without
        // posting, and the callback fires once.
        int status = connect("client-1", "wrong").postWithRetry(TOPIC, "{}");

        assertEquals(403, status);
        assertEquals(1, refusals.get());
        assertTrue(dis.uploads.isEmpty());
    }

    @Test
    public void revokedTokenIsRenewedOnceAndTheUploadRepeated() {
        DisConnection connection = connect("client-1", "secret");
        assertEquals(200, connection.postWithRetry(TOPIC, "{\"n\":1}"));
        // Revoking makes the token already issued invalid at DIS. The next post is refused, the
        // facade gets a new token with the still-valid credentials and posts once more, so the
        // call ends with 200 and two uploads.
        ccr.revokeTokens();

        assertEquals(200, connection.postWithRetry(TOPIC, "{\"n\":2}"));
        assertEquals(2, dis.uploads.size());
    }
}
