/*
 * Runs the path from parent sign-in to applied family rules. StandInProxy sends tenant1's CCR
 * login and Cosmos paths to CcrStandIn and CosmosStandIn. Two launchable apps are installed,
 * app-control consent is given, and the tenant and CCR credentials are written; setting the
 * sign-in flag alone must then queue job 1002. The test runs CosmosService's work itself and
 * checks that one settings request was made and that the rules became per-app policies and blocked
 * web categories. The finally block stops the proxy and both servers even when an assertion fails.
 */
package com.telteno.ms.cosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.familyrules.AlwaysAllowedAppsTest;
import com.telteno.parentalcontrol.ParentalControlSettings;
import com.telteno.standin.CcrStandIn;
import com.telteno.standin.CosmosStandIn;
import com.telteno.standin.StandInProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.core.AppControlSettings;
import app.core.ProtectionManager;
import app.core.SettingsPersistenceTest;
import app.core.SettingKey;

/**
 * Once a parent account has signed in, the family rules of the Cosmos gateway (at the app's
 * own address, reached through the device's proxy setting) land in the app-control settings of the
 * installed apps and in the web categories; before the sign-in no fetch is queued.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyRulesSyncTest {
    /**
     * Blocks com.example.game and allows com.example.maps. In content, adult is false and news is
     * true. The time controls are all disabled, so only app and content rules have an effect.
     */
    private static final String RULES = "{\"merged_values\": {\"common\": {"
            + "\"content\": {\"enabled\": true, \"allowed_categories\": {\"adult\": false, \"news\": true}},"
            + "\"applications\": {\"control\": {\"enabled\": true, \"allow_unknown\": true, \"map\": {"
            + "\"a1\": {\"package\": \"com.example.game\", \"allowed\": false, \"time_limited\": false},"
            + "\"a2\": {\"package\": \"com.example.maps\", \"allowed\": true, \"time_limited\": false}}}},"
            + "\"time\": {\"enabled\": false, \"quota\": {\"enabled\": false}, \"curfew\": {\"enabled\": false}}}}}";

    @Test
    public void signedInParentGetsTheServersRulesAndNoFetchRunsBefore() throws Exception {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        SettingsPersistenceTest.waitForStart();
        CcrStandIn ccr = new CcrStandIn();
        CosmosStandIn cosmos = new CosmosStandIn(ccr);
        // Each route pairs a host and path with the server that answers requests for it.
        StandInProxy proxy = new StandInProxy().route("tenant1.gateway.example/ccr-login", ccr).route("tenant1.gateway.example/cosmos", cosmos);
        ccr.addClient("parent-device", "secret");
        cosmos.setRules(RULES);
        try {
            AlwaysAllowedAppsTest.installLaunchable("com.example.game", "Game");
            AlwaysAllowedAppsTest.installLaunchable("com.example.maps", "Maps");
            JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            AppControlSettings rules = ProtectionManager.getInstance().getFeatureStore();
            rules.setBoolSetting(SettingKey.HAS_APP_CONTROL_CONSENT, true);
            ApplicationSettings settings = ApplicationSettings.loadCache();
            // Created before the settings change. No retrieveSettings call follows, so the pending
            // job must come from the manager reacting to the sign-in flag.
            CosmosManager.getInstance();
            settings.putString(ApplicationSettings.Key.TENANT_ID, "tenant1");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_UUID, "parent-device");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, "secret");
            // Tenant and credentials alone queue no fetch.
            assertNull(jobs.getPendingJob(1002));

            settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
            assertNotNull(jobs.getPendingJob(1002));
            // the job scheduler runs the queued work on its worker thread
            CosmosService service = Robolectric.buildService(CosmosService.class).create().get();
            // join holds the test until the fetch and the settings it writes have finished, so the
            // assertions read the final state.
            Thread worker = new Thread(() -> service.onHandleWork(new Intent("retrieve_settings")));
            worker.start();
            worker.join();

            // Exactly one settings request, so running the work fetched once and did not retry.
            assertEquals(1, cosmos.settingsRequests);
            // allowed false becomes BlockAlways and allowed true becomes AllowAlways for the
            // activity installed under each package.
            assertEquals(AppControlSettings.AppPolicy.BlockAlways, rules.getPolicy("com.example.game", "com.example.game.Main"));
            assertEquals(AppControlSettings.AppPolicy.AllowAlways, rules.getPolicy("com.example.maps", "com.example.maps.Main"));
            // Only categories set to false are blocked: adult is false and news is true, which
            // leaves the list ["adult"].
            assertEquals(Collections.singletonList("adult"), ParentalControlSettings.getInstance().getBlockedCategories());
        } finally {
            proxy.stop();
            cosmos.stop();
            ccr.stop();
        }
    }
}
