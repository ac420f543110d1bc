/*
 * Runs one remote-settings pass as a background job. The settings XML comes either inline in the
 * intent (silent mode) or from a server download. RemoteSettingsWorker then checks the header and
 * protocol fields and hands the items to the feature handlers. The worker's changed and
 * noUpdateNeeded flags carry the outcome back and decide three things: whether the stored file
 * version moves on, which broadcast goes out, and whether an acknowledgement is posted. The stored
 * REMOTE_SETTING_FILE_VERSION is shared across runs: "0" after first migration, the applied file
 * id after a change, and "IDLE" once a run finds nothing to acknowledge.
 */
package com.telteno.ms.settings.remote;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.core.LicenseManager;
import app.core.LicenceInfo;
import app.core.MessageType;
import app.core.NotificationHelper;
import app.core.UpdateRequestBuilder;
import app.core.UpdateTransport;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Service class for updating local settings by applying server settings msg.
 */
public class RemoteSettingsService extends JobIntentService {
    private final String version = "1";
    private final Context context = MobileSecurityApplication.getAppContext();

    /**
     * Queues the remote settings work of the intent (download, or the XML it carries).
     */
    public static void prepare(Context context, Intent intent) {
        // All work for this service shares job id 1006; JobIntentService expects one class to keep
        // using the same id, so callers go through this method rather than enqueuing directly.
        enqueueWork(context, RemoteSettingsService.class, 1006, intent);
    }

    @Override
    public final void onHandleWork(Intent intent) {
        boolean showNotification = intent.getBooleanExtra("rss.extra.show_notification", false);
        String xml = intent.getStringExtra("rss.extra.xml_content");
        // Inline XML marks silent mode, which skips the download, the file-version bookkeeping and
        // the server acknowledgement, and reports back through a system broadcast.
        boolean is_silentMode = xml != null;

        // migrate flag value
        boolean version0Out = !is_silentMode
                && ApplicationSettings.loadCache().getString(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION) == null;

        // When no version was ever stored, "0" is written so the id comparison and the
        // acknowledgement check below have a value to test.
        if (version0Out) {
            ApplicationSettings.loadCache().setRemoteSettingFileVersion("0");
        }

        RemoteSettingsWorker worker = new RemoteSettingsWorker(showNotification);

        // check if remote setting could be restricted
        LicenceInfo status = LicenseManager.getInstance().buildStatusInfo();
        // Every early exit breaks out of this labeled block to the reporting code below; the
        // worker starts with noUpdateNeeded true and changed false, so an exit before parsing
        // reports no change and no update needed.
        pubProcess: {
            // An Expired or Undefined licence state skips both the download and any inline XML.
            if (status.state == LicenceInfo.State.Expired || status.state == LicenceInfo.State.Undefined) {
                break pubProcess;
            }
            if (xml == null) {
                String fileEndPoint = FsmsUpdateInformation.getInstance(worker.context).getRemoteSettingsUrl(),
                        fileID = FsmsUpdateInformation.getInstance(worker.context).getRemoteSettingsFileId(),
                        versNo = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION);

                // The download is skipped when no endpoint is configured or when the server's file
                // id equals the stored version, e.g. id "17" with stored "17".
                if (fileEndPoint == null || fileEndPoint.length() == 0 || fileID == null || fileID.equals(versNo)) {
                    worker.noUpdateNeeded = true;
                    break pubProcess;
                }
            }
            InputStream  is = null;
            DocumentBuilder parser = null;
            Document xmlDoc = null;
            try {
                if (xml != null) {
                    // Inline XML is encoded to UTF-8 bytes so it goes through the same header
                    // check and parser as a downloaded stream.
                    byte[] b = xml.getBytes("UTF-8");
                    is = new ByteArrayInputStream(b);
                } else {
                    // Send first URL request through UpdateTransport
                    UpdateTransport transport = new UpdateTransport(worker.context);
                    URL url = new URL(UpdateTransport.appendParams(
                            transport.requestBuilder.buildUrl(MessageType.mmtRemoteSettingsDownload),
                            transport.requestBuilder.buildParams(MessageType.mmtRemoteSettingsDownload)));
                    HttpURLConnection connection_1 = transport.httpClient.openConnection(url);
                    connection_1.connect();

                    is = transport.readResponse(connection_1);
                }

                if (is != null) {
                    parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    // hasXmlHeader rewinds the stream after peeking, so the parser still sees the
                    // declaration; a body without the exact UTF-8 declaration ends the pass with
                    // nothing applied.
                    if (!RemoteSettingsWorker.hasXmlHeader(bis)) {
                        break pubProcess;
                    }
                    xmlDoc = parser.parse(bis);
                    // noUpdateNeeded is cleared only once the headers pass; applyDocument sets it
                    // back to true if any handler reports itself dirty.
                    if (worker.verifyHeaders(xmlDoc)) {
                        worker.noUpdateNeeded = false;
                        // The assignment inside the condition stores the handlers' result on the
                        // worker before testing it, so the reporting code sees it even when no
                        // notification is shown.
                        if (worker.changed = worker.applyDocument(xmlDoc)) {
                            if (worker.showNotification) {
                                new NotificationHelper(worker.context).showNotification(-30);
                            }
                        }
                    }
                }
            } catch (MalformedURLException e) {
            } catch (ParserConfigurationException | SAXException | IOException e) {
            } finally {
                // The stream is closed on every path, including the header-check break, because
                // break passes through finally.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }

        Boolean changed = worker.changed;
        Boolean noUpdateNeeded = worker.noUpdateNeeded;

        Pair<Boolean, Boolean> result = new Pair<>(changed, noUpdateNeeded);
        boolean hasChanges = result.first;
        boolean noUpdateRequired = result.second;

        // Only a non-silent run that applied changes records the server's current file id as the
        // stored version, so the next run's id comparison skips that same file.
        if (  hasChanges && !noUpdateRequired && !is_silentMode ) {
            FsmsUpdateInformation settings = FsmsUpdateInformation.getInstance(this);
            String fileID = settings.getRemoteSettingsFileId();
            ApplicationSettings.loadCache().setRemoteSettingFileVersion( fileID );
        }

        // notify listeners that the remote settings were handled
        String intentAction = is_silentMode ? "com.telteno.ms.rss.bc_remote_settings_handled" : "rss.bc_remote_settings_handled";
        // Silent and downloaded runs use different action strings, so each kind of listener hears
        // only its own result.
        Intent broadcastIntent = new Intent(intentAction);
        broadcastIntent.putExtra("rss.bc_extra_changes_happened", hasChanges);

        if( !is_silentMode ) {
            // broadcast system update (status)
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }
        else {
            // The caller's request id is echoed back (0 if it sent none) so it can match the reply
            // to its request; this goes out as a system broadcast, not through the local manager
            // used for downloaded runs.
            broadcastIntent.putExtra("rss.bc_extra_request_id", intent.getIntExtra("rss.extra.request_id", 0));
            // broadcast update for the requesting caller
            sendBroadcast(broadcastIntent);
        }

        // Acknowledge the applied settings to the server
        boolean makeResponse = true;
        if( !is_silentMode ) {
            ApplicationSettings appSettings = ApplicationSettings.loadCache();
            // Here makeResponse true means no acknowledgement: a stored "0" means no applied
            // change moved the version since migration, and it is then set to "IDLE". Trace: the
            // first run stores "0", file "abc" applies with changes, the version becomes "abc",
            // makeResponse is false and the ack is posted; had nothing changed, the version would
            // stay "0", turn into "IDLE", and nothing would be posted.
            makeResponse = "0".equals(appSettings.getString(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION));
            if ( makeResponse)
                appSettings.setRemoteSettingFileVersion("IDLE");
        }
        // No acknowledgement is sent either when no update was needed, whether from a skip, a
        // failure or a dirty handler.
        if( noUpdateRequired ) {
            makeResponse = true;
        }

        // The acknowledgement is a POST to the response URL carrying the description as KEY, the
        // file id and APPLY_STATUS 1; its reply is read and ignored, and any exception is
        // swallowed.
        if (!makeResponse && !is_silentMode) {
            try {
                UpdateTransport transport = new UpdateTransport(this.context);
                String baseUrl = transport.requestBuilder.buildUrl(MessageType.mmtRemoteSettingsResponse);
                UpdateRequestBuilder requestBuilder = transport.requestBuilder;
                Hashtable<String, String> params = new Hashtable<>();
                FsmsUpdateInformation information = FsmsUpdateInformation.getInstance(requestBuilder.context);
                params.put("KEY", information.getDescription());
                params.put("FILE_ID", information.getRemoteSettingsFileId());
                params.put("APPLY_STATUS", "1");
                String url = UpdateTransport.appendParams(baseUrl, UpdateRequestBuilder.encodeParams(params));
                URL o = new URL(url);
                HttpURLConnection c = transport.httpClient.post(o);
                transport.readResponse(c);
            } catch (Exception e) {
            }
        }
    }
}
