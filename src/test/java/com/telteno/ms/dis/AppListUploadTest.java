/*
 * Follows an installed app from the package manager to a DIS upload. The proxy sends tenant1's CCR
 * login to CcrStandIn and the upload host to DisStandIn. Settings carry the tenant, the child
 * device's credentials and the sign-in flag, and app-control consent is on. install registers a
 * package and applies its default policy, after which upload job 1003 must be pending;
 * runQueuedUpload then runs DisService's check-pending work directly. Once the CCR revokes tokens
 * and changes the password, the second app is not uploaded, and the retry job must reappear after
 * ten minutes of main-looper time.
 */
package com.telteno.ms.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.standin.CcrStandIn;
import com.telteno.standin.DisStandIn;
import com.telteno.standin.StandInProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.core.AppControlSettings;
import app.core.ProtectionManager;
import app.core.SettingsPersistenceTest;
import app.core.SettingKey;

/**
 * App list upload: an app installed on a signed-in child device reaches the DIS server (at the
 * app's own address, reached through the device's proxy setting) with the CCR bearer token; once
 * the CCR refuses the device, its token is refused and the upload waits for the retry 10 minutes on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListUploadTest {
    /**
     * The cast relies on the manifest's application class being MobileSecurityApplication.
     */
    private final MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();

    @Test
    public void newAppIsUploadedWithTheCcrTokenAndARefusedTokenWaitsForTheRetry() throws Exception {
        SettingsPersistenceTest.waitForStart();
        CcrStandIn ccr = new CcrStandIn();
        DisStandIn dis = new DisStandIn(ccr);
        StandInProxy proxy = new StandInProxy().route("tenant1.gateway.example/ccr-login", ccr).route("upload.api.example/", dis);
        ccr.addClient("child-device", "secret");
        try {
            ApplicationSettings settings = ApplicationSettings.loadCache();
            settings.putString(ApplicationSettings.Key.TENANT_ID, "tenant1");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_UUID, "child-device");
            settings.putString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, "secret");
            settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
            AppControlSettings rules = ProtectionManager.getInstance().getFeatureStore();
            rules.setBoolSetting(SettingKey.HAS_APP_CONTROL_CONSENT, true);

            install("com.example.game", "Game");
            // Applying the default policy to the new package is what leaves job 1003 pending.
            assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1003));
            runQueuedUpload();
            // the base URL "https://upload.api.example/" and the topic path each bring a "/"
            assertEquals("//dis/v1/topic/app-list-update/contentformat/client-v1", dis.paths.get(0));
            // The body is also the assertion message, so a failure shows what was uploaded; the
            // fragment must hold the package name and label together.
            assertTrue(dis.uploads.get(0), dis.uploads.get(0).contains("\"package\":\"com.example.game\",\"label\":\"Game\""));

            // the CCR drops the device: its token is refused, no new one is issued (the app signs out)
            ccr.revokeTokens();
            // Re-adding the client with a new password means the stored "secret" no longer earns a
            // token.
            ccr.addClient("child-device", "changed");
            install("com.example.chat", "Chat");
            runQueuedUpload();
            // Still one upload, so the second app's list never reached the server.
            assertEquals(1, dis.uploads.size());
            JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Clearing the pending job means the check after the delay can only pass if the retry
            // schedules a new one.
            jobs.cancel(1003); // the queued uploads have run
            // Advances the main looper clock by ten minutes and runs the delayed tasks that fall
            // due in that time.
            ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
            assertNotNull(jobs.getPendingJob(1003));
        } finally {
            proxy.stop();
            dis.stop();
            ccr.stop();
        }
    }

    /** The device installs an app; app control gives it its policy and reports it. */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // This is the step after which the test expects the upload job to be queued.
        ProtectionManager.getInstance().getFeatureStore().applyDefaultPolicy(packageName);
    }

    /** The job scheduler runs the queued work. */
    private void runQueuedUpload() {
        Intent work = new Intent(app, DisService.class).setAction(DisService.ACTION_CHECKPENDING);
        // The same ACTION_CHECKPENDING intent both starts the service and is passed as its work.
        Robolectric.buildService(DisService.class, work).create().get().onHandleWork(work);
    }
}
