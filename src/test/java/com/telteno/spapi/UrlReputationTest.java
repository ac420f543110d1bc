/*
 * URL lookups go through the ORSP binder of SpApiService, with DoormanStandIn and
 * ReputationStandIn servers behind it. bind starts the service with the Doorman address and the
 * credentials from R.array.orsp_credentials, takes the binder for the OrspService action and
 * passes it the rule JSON through queryValue. lookup then submits a URL and waits on a latch for
 * the asynchronous answer. The tests check the action and flags in each answer, and count the
 * requests that reached the reputation server to tell server answers from cached or refused ones.
 * One test calls WebReputationService without binding SpApiService.
 */
package com.telteno.spapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.core.OrspNrsCallback;
import com.telteno.ms.reputation.IRequestCallback;
import com.telteno.ms.reputation.IWebReputation;
import com.telteno.ms.reputation.RequestResponse;
import com.telteno.ms.reputation.WebReputationService;
import app.core.OrspService;
import com.telteno.ms.R;
import com.telteno.standin.CcrStandIn;
import com.telteno.standin.DoormanStandIn;
import com.telteno.standin.ReputationStandIn;

// URL lookups through the ORSP binder of SpApiService as OrspConnector starts and binds it;
// WebReputationService, which binds it only under an active licence, answers the unlicensed app
// with its licence gate.
@RunWith(RobolectricTestRunner.class)
public class UrlReputationTest {
    // The safe-browsing rules as OrspRuleHelper writes them with banking protection on.
    private static final String RULES = "{\"rule_sets\":[{\"rules\":[{\"id\":\"safe\",\"op\":\"<=\",\"value\":-20}],\"action\":\"BLOCK\"},"
            + "{\"rules\":[{\"id\": \"fso_safe\",\"op\": \">=\",\"value\": 80},{\"id\": \"fso_banking\",\"op\": \"=\",\"value\": 100}],\"action\": \"SHOW\"}],\"default_action\":\"NONE\"}";
    private final Context context = RuntimeEnvironment.getApplication();
    private CcrStandIn ccr;
    private DoormanStandIn doorman;
    private ReputationStandIn reputation;

    @Before
    public void startServers() throws Exception {
        ccr = new CcrStandIn();
        doorman = new DoormanStandIn(ccr);
        reputation = new ReputationStandIn("key-1");
        // SpApiService finds the reputation server only through this Doorman entry, published
        // under the "lorsp" name.
        doorman.services.put("lorsp", reputation.doormanDescription());
    }

    @After
    public void stopServers() {
        // Stopped in reverse order of creation, since the Doorman was built on the CCR server.
        reputation.stop();
        doorman.stop();
        ccr.stop();
    }

    private OrspService bind(String password) throws Exception {
        // Every test except the category test uses RULES: block on a low safe score, show banking
        // sites.
        return bind(password, RULES);
    }

    private OrspService bind(String password, String rules) throws Exception {
        String[] credentials = context.getResources().getStringArray(R.array.orsp_credentials);
        // The Doorman accepts exactly these credentials, so any other password given to bind is
        // refused.
        doorman.setCredentials(credentials[0], credentials[1]);
        Intent start = new Intent(context, SpApiService.class);
        start.putExtra("INTENT_EXTRA_DOORMAN_URL", doorman.tokensUrl());
        start.putExtra("INTENT_EXTRA_USER", credentials[0]);
        // null selects the correct password from the resources; any other value is sent as it is,
        // which the refused test uses.
        start.putExtra("INTENT_EXTRA_PASSWD", password == null ? credentials[1] : password);
        // onStartCommand hands the Doorman address and credentials to the service before anything
        // binds to it.
        SpApiService service = Robolectric.buildService(SpApiService.class, start).create().startCommand(0, 1).get();
        // The action selects the binder: an intent whose action is OrspService's class name gets
        // the ORSP interface.
        OrspService orsp = OrspService.Stub.asInterface(service.onBind(new Intent(context, SpApiService.class).setAction(OrspService.class.getName())));
        // The rules must be set before any lookup, since they decide the action in every answer.
        orsp.queryValue(rules);
        return orsp;
    }

    /**
     * Receives the single answer of one lookup. The latch lets the test thread wait for the binder
     * callback, which may arrive on another thread.
     */
    private static final class Answer extends OrspNrsCallback.Stub {
        final CountDownLatch done = new CountDownLatch(1);
        OrspNrsTuple tuple;

        @Override
        public void QueryNrsResponseReceived(OrspNrsTuple result, String[] data) {
            // The tuple is stored before countDown, so the thread returning from await sees it.
            tuple = result;
            done.countDown();
        }
    }

    private static OrspNrsTuple lookup(OrspService orsp, String url) throws Exception {
        Answer answer = new Answer();
        // The request must be accepted (0) before waiting for an answer; the 5000 and false are
        // passed through as the call expects.
        assertEquals(0, orsp.submitRequest(0, url, 5000, false, answer));
        // The wait is bounded at 20 seconds, so a lost callback fails the test instead of hanging
        // it.
        assertTrue(answer.done.await(20, TimeUnit.SECONDS));
        return answer.tuple;
    }

    @Test
    public void harmfulIsBlockedSafeAllowedBankingShown() throws Exception {
        OrspService orsp = bind(null);

        // As the test name says, 2 is the blocked answer, 0 the allowed one and 1 the shown one,
        // in line with the BLOCK, NONE and SHOW actions of RULES.
        assertEquals(2, lookup(orsp, "http://harmful.example/?q=1").action);
        assertEquals(0, lookup(orsp, "http://safe.example/").action);
        OrspNrsTuple bank = lookup(orsp, "https://bank.example/");
        assertEquals(1, bank.action);
        // The shown answer also names the domain, which is the URL's host without scheme or path.
        assertEquals("bank.example", bank.domain);
    }

    @Test
    public void unlicensedAppGetsTheLicenceGateAnswerFromWebReputationService() throws Exception {
        // Created without binding SpApiService and without an activated licence.
        WebReputationService service = Robolectric.buildService(WebReputationService.class).create().get();
        IWebReputation bound = IWebReputation.Stub.asInterface(service.onBind(new Intent(context, WebReputationService.class)));
        final RequestResponse[] answer = new RequestResponse[1];
        // answer[0] is read right after this call without any wait, so the callback is called
        // before lookupReputation returns.
        bound.lookupReputation(new IRequestCallback.Stub() {
            @Override
            public void deliverResponse(RequestResponse response) {
                answer[0] = response;
            }
        }, "http://harmful.example/");

        // not activated: action 5 with reason -7, and the reputation server is never asked
        assertEquals(5, answer[0].status);
        assertEquals(-7, answer[0].reason);
        assertEquals("http://harmful.example/", answer[0].url);
        // The licence gate answers without asking the reputation server at all.
        assertEquals(0, reputation.lookups.size());
    }

    @Test
    public void aBlockedParentalCategoryIsBlocked() throws Exception {
        // safe browsing plus the blocked category "adult", as OrspRuleHelper writes them
        OrspService orsp = bind(null, "{\"rule_sets\":[{\"rules\":[{\"id\":\"safe\",\"op\":\"<=\",\"value\":-20}],\"action\":\"BLOCK\"},"
                + "{\"rules\":[{\"id\":\"adult\",\"op\":\">\",\"value\":50}],\"action\":\"BLOCK\"}],\"default_action\":\"NONE\"}");

        // The adult address is blocked and the casino address allowed, so only the category listed
        // in the rules is blocked.
        assertEquals(2, lookup(orsp, "http://adult.example/").action);
        assertEquals(0, lookup(orsp, "http://casino.example/").action);
    }

    @Test
    public void aSecondLookupIsAnsweredFromTheCache() throws Exception {
        OrspService orsp = bind(null);

        assertEquals(2, lookup(orsp, "http://harmful.example/").action);
        // The second URL differs only by its fragment, yet the single lookup asserted below shows
        // that it is answered from the cache.
        OrspNrsTuple again = lookup(orsp, "http://harmful.example/#top");

        assertEquals(2, again.action);
        // The test checks the bit with value 2 in flags as the mark of an answer taken from the
        // cache.
        assertEquals(2, again.flags & 2);
        assertEquals(1, reputation.lookups.size());
    }

    @Test
    public void refusedCredentialsGiveAnEmptyAnswer() throws Exception {
        OrspService orsp = bind("wrong");

        OrspNrsTuple tuple = lookup(orsp, "http://harmful.example/");

        // With the credentials refused, the answer carries flags of exactly 16 and no action from
        // the server. The request never reaches the reputation service.
        assertEquals(16, tuple.flags);
        assertEquals(0, reputation.lookups.size());
    }
}
