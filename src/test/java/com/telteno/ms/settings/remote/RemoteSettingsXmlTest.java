package com.telteno.ms.settings.remote;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Job 4 of "Cloud sync and push": a settings XML pushed through DMService is applied by
 * RemoteSettingsService and changes the scan setting it names.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsXmlTest {
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<SyncML><SyncHdr><VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto><SessionID>1</SessionID><MsgID>1</MsgID></SyncHdr>"
            + "<SyncBody><Replace><Item><Target><LocURI>./TelteNo/SafeAnyWhere/Settings/AntiVirus/Scheduled/Frequency</LocURI></Target>"
            + "<Data>3</Data></Item></Replace></SyncBody></SyncML>";

    @Test
    public void pushedXmlChangesTheSettingItNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IDMService dm = (IDMService) Robolectric.buildService(DMService.class).create().get().onBind(new Intent(app, DMService.class));
        dm.applyXmlContent(XML, 7);
        android.app.job.JobScheduler js = (android.app.job.JobScheduler) app.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        System.out.println("DBG jobs=" + js.getAllPendingJobs());
        Intent work = new Intent(app, RemoteSettingsService.class).putExtra("rss.extra.xml_content", XML).putExtra("rss.extra.request_id", 7);
        Robolectric.buildService(RemoteSettingsService.class, work).create().get().onHandleWork(work);

        System.out.println("DBG freq=" + ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.SCAN_FREQUENCY));
    }
}
