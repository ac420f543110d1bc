/*
 * Checks that CosmosManager.retrieveSettings puts JobScheduler job 1002 for CosmosService in place
 * only after the parent sign-in flag is set; the first call, made before the flag, must leave
 * nothing pending.
 */
package com.telteno.ms.cosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Family rules sync, the part that runs here: a Cosmos fetch is queued only for a
 * signed-in parent account. (The fetch itself goes to the fixed gateway host of CosmosService,
 * which can't be pointed at the Cosmos stand-in through the app's settings.)
 */
@RunWith(RobolectricTestRunner.class)
public class CosmosSignInGateTest {

    @Test
    public void fetchIsQueuedOnlyWhenTheParentHasSignedIn() {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ApplicationSettings settings = ApplicationSettings.loadCache();
        // Set first, so that the two calls below differ only in the sign-in flag.
        settings.putBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED, false);

        CosmosManager.retrieveSettings(false);
        assertNull(jobs.getPendingJob(1002));

        settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        CosmosManager.retrieveSettings(false);
        JobInfo fetch = jobs.getPendingJob(1002);
        assertNotNull(fetch);
        // getService names the component the job will start, which must be CosmosService.
        assertEquals(CosmosService.class.getName(), fetch.getService().getClassName());
    }
}
