/*
 * Runs the remote settings download twice against a RemoteSettingsStandIn server. The stored info
 * XML carries the licence key, the server's file and response addresses, and a file id.
 * RemoteSettingsService.prepare queues the work as job 1006, and the test then calls onHandleWork
 * twice with the same intent. The first run downloads file-7, which sets the scan frequency to 3,
 * and posts one acknowledgement. The second run, with an unchanged file id, must neither download
 * nor acknowledge again.
 */
package com.telteno.ms.settings.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.standin.RemoteSettingsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import app.core.LicenceStateTest;

/**
 * The remote settings download that UpdateHelperActivity queues after the update server's answer.
 * The test begins behind the licence gate: the info XML is stored as that answer stores it, with
 * the remote settings stand-in's addresses. The file changes the setting it names and is
 * acknowledged; a second run with the same file id downloads nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsDownloadTest {
    @Test
    public void settingsFileIsAppliedAndAcknowledgedOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RemoteSettingsStandIn server = new RemoteSettingsStandIn();
        // file-7 serves the same SyncML that RemoteSettingsXmlTest pushes, the one that sets the
        // scan frequency to 3.
        server.files.put("file-7", RemoteSettingsXmlTest.XML);
        Hashtable<String, String> info = LicenceStateTest.licence(ServiceState.Valid, System.currentTimeMillis() + 100 * 86400000L);
        info.put("avupdate_product_license_information_key", "KEY-1");
        info.put("avupdate_services_remotesettings_url", server.fileUrl());
        info.put("avupdate_services_remotesettings_responseurl", server.responseUrl());
        // The same file id stays stored for both runs below, so only the first run should
        // download.
        info.put("avupdate_services_remotesettings_fileid", "file-7");
        try {
            FsmsUpdateInformation.getInstance(app).storeInfoXml(info);
            Intent work = new Intent(app, RemoteSettingsService.class).putExtra("rss.extra.show_notification", true);
            RemoteSettingsService.prepare(app, work);
            // 1006 is the job id that prepare schedules under; a pending job shows the work was
            // queued.
            assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1006));
            // the job scheduler runs the queued work, and later the next update's
            RemoteSettingsService service = Robolectric.buildService(RemoteSettingsService.class).create().get();
            service.onHandleWork(work);
            // The second call with the same intent plays a later update with an unchanged file id.
            service.onHandleWork(work);

            // 3 is the Data value of the served SyncML, so this shows the downloaded file was
            // applied.
            assertEquals(3, ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.SCAN_FREQUENCY));
            assertEquals(Collections.singletonList("file-7"), server.downloads);
            // One acknowledgement with KEY-1, file-7 and APPLY_STATUS 1; a second entry would mean
            // the repeat run acknowledged again.
            assertEquals(Collections.singletonList(Map.of("KEY", "KEY-1", "FILE_ID", "file-7", "APPLY_STATUS", "1")), server.acknowledgements);
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
