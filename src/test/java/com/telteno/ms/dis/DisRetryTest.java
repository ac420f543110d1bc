package com.telteno.ms.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.core.PackageInfoWrapper;

/**
 * Job 3 of "Cloud sync and push", the part that runs here: DisManager queues the app list for
 * DisService; an upload the server doesn't take keeps the list as sending data and retries after
 * the first backoff step (10 minutes). (DisService and CcrManager have fixed hosts, so the
 * upload can't reach the DIS and CCR stand-ins; DisUploadTest covers the bearer token.)
 */
@RunWith(RobolectricTestRunner.class)
public class DisRetryTest {

    @Test
    public void failedUploadKeepsTheListAndRetriesAfterTenMinutes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationSettings.loadCache().putString(ApplicationSettings.Key.CCR_CLIENT_UUID, "client-1");
        ApplicationSettings.loadCache().putString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, "secret");
        ArrayList<PackageInfoWrapper> installed = new ArrayList<>();
        installed.add(new PackageInfoWrapper(app.getPackageName()));

        DisManager.enqueuePendingItems(installed, new ArrayList<String>(), new ArrayList<String>());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(1003));

        Intent work = new Intent(app, DisService.class).setAction(DisService.ACTION_CHECKPENDING);
        Robolectric.buildService(DisService.class, work).create().get().onHandleWork(work);

        assertTrue(DisSettings.getInstance().getObject(DisSettings.Key.SENDING_DATA, DisSettingItem.class).isAnyItemsToSend());
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        Intent retry = shadowOf(app).getNextStartedService();
        assertNotNull(retry);
        assertEquals(DisService.ACTION_CHECKPENDING, retry.getAction());
    }
}
