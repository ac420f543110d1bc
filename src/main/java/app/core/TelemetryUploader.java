/*
 * Turns a ScanTelemetry record into an upload payload and submits it through the uploader from
 * UrlFactory.getInstance, blocking until the result arrives. The payload repeats the fields of
 * ScanTelemetry.toJson and adds the end time, client and product details, preference flags and a
 * test-call flag read from UltralightSettings. send reports the outcome as a boolean and turns
 * each caught failure into false.
 */
package app.core;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TelemetryUploader {
    /**
     * Used only to obtain the product details passed to ClientInfo.getAppInfo.
     */
    private final Context context;

    public TelemetryUploader(final Context context) {
        this.context = context;
    }

    /**
     * Returns false when no uploader is available, when building the JSON fails, or when the
     * submission is interrupted, fails or takes longer than four minutes; true needs the awaited
     * result to equal 0. The calling thread is blocked for the whole wait, so calling it on the UI
     * thread can stall that thread for up to four minutes.
     */
    public final boolean send(final ScanTelemetry scanTelemetry) {
        try {
            final Context context = this.context;
            final ScanTelemetry scanTelemetry2 = scanTelemetry;
            final JSONObject json = new JSONObject();
            json.put("type", "ul-telemetry-v4");
            json.put("uuid", scanTelemetry2.uuid.toString());
            // Unlike the stored format in ScanTelemetry, this pattern drops milliseconds, so times
            // here are second-resolution UTC.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            json.put("start_time", simpleDateFormat.format(scanTelemetry2.startTime));
            // end_time is left out rather than sent as null when no end has been recorded.
            if (scanTelemetry2.endTime != null) {
                json.put("end_time", simpleDateFormat.format(scanTelemetry2.endTime));
            }
            json.put("client_os", ClientInfo.getOsInfo());
            json.put("component", ClientInfo.getSdkInfo());
            json.put("fs_product", ClientInfo.getAppInfo(context));
            final UltralightSettings instance = UltralightSettings.getInstance();
            JSONObject json2 = new JSONObject();
            // Each boolean setting is sent as 1 or 0 rather than true or false.
            json2.put("allow_mobile_data", instance.getBoolean("ULSETT_a3") ? 1 : 0);
            json2.put("on_install_scan", instance.getBoolean("ULSETT_a1") ? 1 : 0);
            final JSONObject json3 = new JSONObject();
            json3.put("qos_component_telemetry", instance.getBoolean("ULSETT_a5") ? 1 : 0);
            json3.put("qos_service_telemetry", instance.getBoolean("ULSETT_a6") ? 1 : 0);
            json3.put("crash_trace", instance.getBoolean("ULSETT_a7") ? 1 : 0);
            json3.put("crash_dump", instance.getBoolean("ULSETT_a8") ? 1 : 0);
            json3.put("metadata", instance.getBoolean("ULSETT_a9") ? 1 : 0);
            json3.put("application_files", instance.getBoolean("ULSETT_a10") ? 1 : 0);
            json3.put("data_files", instance.getBoolean("ULSETT_a16") ? 1 : 0);
            json3.put("3rd_party_hash_lookup", instance.getBoolean("ULSETT_a17") ? 1 : 0);
            json3.put("3rd_party_cloud_upload", instance.getBoolean("ULSETT_a18") ? 1 : 0);
            json2.put("privacy_flags", json3);
            json.put("preferences", json2);
            json.put("test_call", instance.getBoolean("ULSETT_a4") ? 1 : 0);
            json.put("scanned_files_on_install", scanTelemetry2.scannedFilesOnInstall);
            json.put("scanned_files_on_idle", scanTelemetry2.scannedFilesOnIdle);
            json.put("scanned_files_on_memcard_insert", scanTelemetry2.scannedFilesOnMemcardInsert);
            json.put("scanned_files_on_apicall", scanTelemetry2.scannedFilesOnApicall);
            json.put("scanned_files_on_reboot", scanTelemetry2.scannedFilesOnReboot);
            // json2 is reused for three objects; it is replaced by a new JSONObject only after the
            // previous one has been stored, so "preferences", "infections" and "idle_scan" stay
            // distinct.
            json2 = new JSONObject();
            json2.put("malware", scanTelemetry2.malware);
            json2.put("pua", scanTelemetry2.pua);
            json.put("infections", json2);
            json.put("scan_verdicts", scanTelemetry2.scanVerdicts.toJson());
            json.put("lorsp_frs", scanTelemetry2.lorsp.toJson());
            json.put("scanbox", scanTelemetry2.scanbox.toJson());
            json.put("mind", scanTelemetry2.mind.toJson());
            json.put("doorman", scanTelemetry2.doorman.toJson());
            json2 = new JSONObject();
            json2.put("interval_hist", scanTelemetry2.idleIntervalHist.toJson());
            json2.put("wait_hist", scanTelemetry2.idleWaitHist.toJson());
            json.put("idle_scan", json2);
            final SampleUploader instance2 = UrlFactory.getInstance();
            if (instance2 != null) {
                // A result code of 0 means the upload succeeded
                return (Integer) instance2.submit(new UrlFactory.Request() {
                    @Override
                    public final String getName() {
                        return "telemetry_ultralight_android";
                    }

                    @Override
                    public final JSONObject getJson() {
                        return json;
                    }
                }).get(4L, TimeUnit.MINUTES) == 0;
            }
            return false;
        } catch (JSONException | InterruptedException | ExecutionException | TimeoutException ex2) {
            return false;
        }
    }
}
