/*
 * Checks the analytics upload through TrackingHelper. Three events are tracked: one before
 * TRACKING_ALLOWED is set to true and two after. The JobSchedulerKeepingWork shadow captures the
 * work the app queued at start, and the test runs the item whose action is
 * action_get_service_information through DoormanService. The doorman names the analytics address,
 * which the StandInProxy routes to an AnalyticsStandIn. The test then waits for a batch and
 * expects exactly one, holding the two post-opt-in events in order.
 */
package com.telteno.ms.tracking;

import static org.junit.Assert.assertEquals;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import app.core.SettingsPersistenceTest;
import com.telteno.doorman.DoormanService;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.standin.AnalyticsStandIn;
import com.telteno.standin.DoormanStandIn;
import com.telteno.standin.StandInProxy;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Analytics: events tracked once the user allowed tracking wait in the queue until service
 * discovery (the Doorman at the app's own address) names the analytics service, and then go to it
 * together in one batch; an event tracked before the opt-in is never posted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsUploadTest.JobSchedulerKeepingWork.class)
public class AnalyticsUploadTest {

    @Test
    public void eventsTrackedAfterTheOptInArePostedTogetherOnceTheServiceIsKnown() throws Exception {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        SettingsPersistenceTest.waitForStart();
        // The doorman is given the app's own x_pid pair as its credentials.
        String[] pid = app.getResources().getStringArray(R.array.x_pid);
        DoormanStandIn doorman = new DoormanStandIn(null);
        AnalyticsStandIn analytics = new AnalyticsStandIn("key-1");
        doorman.setCredentials(pid[0], pid[1]);
        // Under "dis2" the doorman names the analytics URL and an x-api-key header whose value
        // matches the "key-1" given to AnalyticsStandIn.
        doorman.services.put("dis2", "{\"analytics\": {\"service_url\": \"https://analytics.gateway.example\", \"headers\": {\"x-api-key\": \"key-1\"}}}");
        // Both host names are routed to the local doorman and analytics objects above, so the
        // app's requests reach them.
        StandInProxy proxy = new StandInProxy().route("doorman.service.example/", doorman).route("analytics.gateway.example/", analytics);
        try {
            TrackingHelper tracking = TrackingHelper.getInstance();
            tracking.track(25); // tracking not allowed yet (the default)
            // Opting in between the calls splits the events; only those tracked after this line
            // are expected in the batch.
            ApplicationSettings.loadCache().putBoolean(ApplicationSettings.Key.TRACKING_ALLOWED, true);
            tracking.track(25);
            tracking.track(54);

            // The job scheduler runs the service discovery that the app queued at its start.
            for (Intent work : JobSchedulerKeepingWork.work) {
                if ("action_get_service_information".equals(work.getAction())) {
                    Robolectric.buildService(DoormanService.class, work).create().get().onHandleWork(work);
                }
            }
            // Polls every 100 ms at most 150 times, about 15 seconds, and stops as soon as a batch
            // arrives.
            for (int i = 0; i < 150 && analytics.batches.isEmpty(); i++) {
                Thread.sleep(100);
            }

            // Exactly one batch shows the two events were posted together rather than one post
            // each.
            assertEquals(1, analytics.batches.size());
            JSONArray batch = analytics.batches.get(0);
            List<String> actions = new ArrayList<>();
            for (int i = 0; i < batch.length(); i++) {
                actions.add(batch.getJSONObject(i).getJSONObject("application_action").getString("action_id"));
            }
            // The ids follow the tracking order, and the event tracked before the opt-in is
            // absent.
            assertEquals(Arrays.asList("msclient.action.app_process_created", "family_rules_not_supported"), actions);
        } finally {
            proxy.stop();
            analytics.stop();
            doorman.stop();
        }
    }

    /** The device's job scheduler, which keeps the work queued for a job (Robolectric's drops it). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobSchedulerKeepingWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static and copy-on-write: shared across the process and filled by enqueue calls from the
         * app's threads while the test thread iterates over it.
         */
        static final List<Intent> work = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Records the work's intent before passing it on, so normal scheduling still happens.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }
}
