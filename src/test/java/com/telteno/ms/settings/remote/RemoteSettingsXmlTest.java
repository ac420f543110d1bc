/*
 * Hands RemoteSettingsService a SyncML document that replaces the scheduled-scan frequency, and
 * checks that SCAN_FREQUENCY goes from its default of 2 to the document's 3. XML is
 * package-visible so that RemoteSettingsDownloadTest can serve the same document.
 */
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
 * A settings XML handed to RemoteSettingsService the way
 * DMService hands it on (the XML and request id as extras) changes the setting it names.
 * (DMService itself first asks CallerVerifier, which needs the caller's signing certificate;
 * Robolectric's package has none, so the call is made on the service's work directly.)
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsXmlTest {
    /**
     * A single Replace item: the LocURI names the setting and Data gives its new value, 3.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<SyncML><SyncHdr><VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto><SessionID>1</SessionID><MsgID>1</MsgID></SyncHdr>"
            + "<SyncBody><Replace><Item><Target><LocURI>./TelteNo/SafeAnyWhere/Settings/AntiVirus/Scheduled/Frequency</LocURI></Target>"
            + "<Data>3</Data></Item></Replace></SyncBody></SyncML>";

    @Test
    public void pushedXmlChangesTheSettingItNames() {
        Application app = RuntimeEnvironment.getApplication();
        // Fixes the starting point; with any other default, the final check would not show a
        // change.
        assertEquals(2, ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.SCAN_FREQUENCY));

        Intent work = new Intent(app, RemoteSettingsService.class)
                .putExtra("rss.extra.xml_content", XML).putExtra("rss.extra.request_id", 7);
        // onHandleWork is called directly on the created service, with the same intent given to
        // the builder and to the call.
        Robolectric.buildService(RemoteSettingsService.class, work).create().get().onHandleWork(work);

        assertEquals(3, ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.SCAN_FREQUENCY));
    }
}
