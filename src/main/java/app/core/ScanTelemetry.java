/*
 * Holds scan counters and nested statistics for one telemetry period and persists them as JSON of
 * type "ul-telemetry-v4". load reads the stored string from UltralightSettings key "ULSETT_z28"
 * and passes it to fromJson; when that yields null, a fresh record with a random UUID and the
 * current time is returned instead. toJson writes the start time, trigger counters, infection
 * counts and the nested statistics, and fromJson reads them back key by key, so a key renamed on
 * one side must be renamed on the other. Fields toJson does not write, such as the per-type and
 * reserved counters and endTime, come back as zero or null after a load.
 */
package app.core;


import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ScanTelemetry {
    /**
     * Files scanned per trigger; each maps to a "scanned_files_on_*" key in toJson and fromJson.
     */
    long scannedFilesOnApicall;
    long scannedFilesOnReboot;
    long scannedFilesOnMemcardInsert;
    long scannedFilesOnIdle;
    long scannedFilesOnInstall;
    /**
     * Written together with pua under the nested "infections" object.
     */
    long malware;
    long pua;
    // Scanned files per file type reported by the scan
    long apk;
    long eicar;
    long pe;
    long elf;
    long jar;
    long jpeg;
    long png;
    long gif;
    long pdf;
    long java;
    long flash;
    long mediaFtyp;
    long other;
    // Further counters, not part of the serialized telemetry
    long reservedCount;
    long reservedTotal;
    long reservedTally;
    long reservedSum;
    long reservedAmount;
    long reservedValue;
    long reservedMetric;
    long reservedMeasure;
    long reservedFigure;
    long reservedQuantity;
    long reservedNumber;
    long reservedScore;
    long reservedLevel;
    /**
     * Not assigned in this class and not written by toJson; TelemetryUploader.send reports it as
     * "end_time" when it is non-null.
     */
    Date endTime;
    /**
     * Kept across saves: toJson writes it and fromJson restores it, using a new random UUID only
     * when the key is absent.
     */
    final UUID uuid;
    /**
     * Serialized as UTC "yyyy-MM-dd HH:mm:ss:SSS", so milliseconds survive a save and reload.
     */
    Date startTime;
    /**
     * Written under the "lorsp_frs" key; fromJson fills its counters and its RTT histogram.
     */
    QueryStats lorsp;
    /**
     * Written under "scanbox"; fromJson refills its totals, RTT histogram, "error_summary" and
     * "return_codes" from that one object.
     */
    ScanboxStats scanbox;
    MindStats mind;
    DoormanStats doorman;
    ScanStats scanVerdicts;
    AgeHistogram idleIntervalHist;
    IntervalHistogram idleWaitHist;
    
    public ScanTelemetry(final UUID uuid, final Date date) {
        this.uuid = uuid;
        // Cloned so later changes to the caller's Date object do not shift startTime.
        this.startTime = (Date)date.clone();
        // Every nested statistics object is created here, so toJson and fromJson can use them on a
        // new record without null checks.
        this.lorsp = new QueryStats();
        this.scanbox = new ScanboxStats();
        this.mind = new MindStats();
        this.doorman = new DoormanStats();
        this.scanVerdicts = new ScanStats();
        this.idleIntervalHist = new AgeHistogram();
        this.idleWaitHist = new IntervalHistogram();
    }
    
    public final JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // fromJson rejects any stored object whose "type" differs from this string, so changing it
        // discards earlier saved telemetry on the next load.
        json.put("type", "ul-telemetry-v4");
        json.put("uuid", this.uuid.toString());
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
        // UTC keeps the stored text independent of the device time zone; fromJson parses with the
        // same pattern and zone.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        json.put("start_time", simpleDateFormat.format(this.startTime));
        json.put("scanned_files_on_install", this.scannedFilesOnInstall);
        json.put("scanned_files_on_idle", this.scannedFilesOnIdle);
        json.put("scanned_files_on_memcard_insert", this.scannedFilesOnMemcardInsert);
        json.put("scanned_files_on_apicall", this.scannedFilesOnApicall);
        json.put("scanned_files_on_reboot", this.scannedFilesOnReboot);
        final JSONObject json2 = new JSONObject();
        json2.put("malware", this.malware);
        json2.put("pua", this.pua);
        json.put("infections", json2);
        json.put("scan_verdicts", this.scanVerdicts.toJson());
        json.put("lorsp_frs", this.lorsp.toJson());
        json.put("scanbox", this.scanbox.toJson());
        json.put("mind", this.mind.toJson());
        json.put("doorman", this.doorman.toJson());
        final JSONObject json3 = new JSONObject();
        // Both idle histograms share one "idle_scan" object, which fromJson opens before reading
        // either.
        json3.put("interval_hist", this.idleIntervalHist.toJson());
        json3.put("wait_hist", this.idleWaitHist.toJson());
        json.put("idle_scan", json3);
        return json;
    }
    
    /**
     * Returns null on any failure: an unparsable string, a different or missing "type", a bad
     * "start_time", or a missing or non-numeric counter key; load turns null into a fresh record.
     * Filling scanTelemetry2 completely before assigning it keeps a half-filled object from being
     * returned.
     */
    private static ScanTelemetry fromJson(final String s) {
        ScanTelemetry scanTelemetry = null;
        final JSONTokener tokener = new JSONTokener(s);
        final JSONObject jsonObject;
        try {
            jsonObject = (JSONObject)tokener.nextValue();
        }
        catch (JSONException ex) {
            ex.getMessage();
            return scanTelemetry;
        }
        try {
            if (!jsonObject.getString("type").equals("ul-telemetry-v4")) {
                return scanTelemetry;
            }
        }
        catch (JSONException ex) {
            ex.getMessage();
            return scanTelemetry;
        }
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Date parse;
        try {
            // Needs the ':'-separated milliseconds written by toJson; text in the
            // second-resolution format used by TelemetryUploader fails to parse and the record is
            // dropped.
            parse = dateFormat.parse(jsonObject.getString("start_time"));
        }
        catch (ParseException ex) {
            ex.getMessage();
            return scanTelemetry;
        }
        catch (JSONException ex) {
            ex.getMessage();
            return scanTelemetry;
        }
        // A stored record without "uuid" gets a new random identity instead of failing.
        final UUID fromString = UUID.fromString(jsonObject.optString("uuid", UUID.randomUUID().toString()));
        try {
            // Created first so its constructor supplies the nested objects that the following
            // lines fill in place.
            final ScanTelemetry scanTelemetry2 = new ScanTelemetry(fromString, parse);
            scanTelemetry2.scannedFilesOnInstall = jsonObject.getLong("scanned_files_on_install");
            scanTelemetry2.scannedFilesOnIdle = jsonObject.getLong("scanned_files_on_idle");
            scanTelemetry2.scannedFilesOnMemcardInsert = jsonObject.getLong("scanned_files_on_memcard_insert");
            scanTelemetry2.scannedFilesOnApicall = jsonObject.getLong("scanned_files_on_apicall");
            scanTelemetry2.scannedFilesOnReboot = jsonObject.getLong("scanned_files_on_reboot");
            final JSONObject jsonObject2 = jsonObject.getJSONObject("infections");
            scanTelemetry2.malware = jsonObject2.getLong("malware");
            scanTelemetry2.pua = jsonObject2.getLong("pua");
            // Verdict, scanbox, doorman and idle histogram fields are read here by hand, while the
            // mind statistics and the two RTT histograms parse themselves through their own
            // fromJson.
            final ScanStats scanVerdicts = scanTelemetry2.scanVerdicts;
            final JSONObject jsonObject3 = jsonObject.getJSONObject("scan_verdicts");
            scanVerdicts.cacheClean = jsonObject3.getLong("cache_clean");
            scanVerdicts.cache101 = jsonObject3.getLong("cache_101");
            scanVerdicts.cacheNoDetection = jsonObject3.getLong("cache_no_detection");
            scanVerdicts.cacheDetection = jsonObject3.getLong("cache_detection");
            scanVerdicts.orspClean = jsonObject3.getLong("orsp_clean");
            scanVerdicts.orsp101 = jsonObject3.getLong("orsp_101");
            scanVerdicts.orspDetection = jsonObject3.getLong("orsp_detection");
            scanVerdicts.scanboxDetection = jsonObject3.getLong("scanbox_detection");
            scanVerdicts.scanboxNoDetection = jsonObject3.getLong("scanbox_no_detection");
            scanVerdicts.scanboxTooLarge = jsonObject3.getLong("scanbox_too_large");
            scanVerdicts.scanboxIdleSizeExceeded = jsonObject3.getLong("scanbox_idle_size_exceeded");
            final QueryStats lorsp = scanTelemetry2.lorsp;
            final JSONObject jsonObject4 = jsonObject.getJSONObject("lorsp_frs");
            lorsp.queries = jsonObject4.getLong("queries");
            lorsp.txBytes = jsonObject4.getLong("tx_bytes");
            lorsp.rxBytes = jsonObject4.getLong("rx_bytes");
            lorsp.errors = jsonObject4.getLong("errors");
            lorsp.timeouts = jsonObject4.getLong("timeouts");
            lorsp.rttHistogram.fromJson(jsonObject4.getJSONObject("rtt_hist"));
            final ScanboxStats scanbox = scanTelemetry2.scanbox;
            final JSONObject jsonObject5 = jsonObject.getJSONObject("scanbox");
            final QueryTotals totals = scanbox.totals;
            totals.totalQueries = jsonObject5.getLong("total_queries");
            totals.txBytes = jsonObject5.getLong("tx_bytes");
            totals.rxBytes = jsonObject5.getLong("rx_bytes");
            totals.totalErrors = jsonObject5.getLong("total_errors");
            totals.timeouts = jsonObject5.getLong("timeouts");
            totals.skeletonQueries = jsonObject5.getLong("skeleton_queries");
            scanbox.rttHistogram.fromJson(jsonObject5.getJSONObject("rtt_hist"));
            final ErrorStats errors = scanbox.errors;
            // Some keys differ from field names, such as "malformed_reply" for malformedReplies
            // and "scan_returned_error" for httpErrors, so renames must follow the JSON keys.
            final JSONObject jsonObject6 = jsonObject5.getJSONObject("error_summary");
            errors.cancelled = jsonObject6.getLong("cancelled");
            errors.cantConnect = jsonObject6.getLong("cant_connect");
            errors.serverNotTrusted = jsonObject6.getLong("server_not_trusted");
            errors.noContent = jsonObject6.getLong("no_content");
            errors.unexpected100 = jsonObject6.getLong("unexpected_100");
            errors.unexpectedClose = jsonObject6.getLong("unexpected_close");
            errors.malformedReplies = jsonObject6.getLong("malformed_reply");
            errors.readTimeouts = jsonObject6.getLong("read_timeout");
            errors.httpErrors = jsonObject6.getLong("scan_returned_error");
            final ReturnCodeStats returnCodes = scanbox.returnCodes;
            final JSONObject jsonObject7 = jsonObject5.getJSONObject("return_codes");
            returnCodes.code100 = jsonObject7.getLong("100");
            returnCodes.code200 = jsonObject7.getLong("200");
            returnCodes.code202 = jsonObject7.getLong("202");
            returnCodes.code204 = jsonObject7.getLong("204");
            returnCodes.code399 = jsonObject7.getLong("399");
            returnCodes.code400 = jsonObject7.getLong("400");
            returnCodes.code401 = jsonObject7.getLong("401");
            returnCodes.code408 = jsonObject7.getLong("408");
            returnCodes.code413 = jsonObject7.getLong("413");
            returnCodes.code429 = jsonObject7.getLong("429");
            returnCodes.code503 = jsonObject7.getLong("503");
            returnCodes.code5xx = jsonObject7.getLong("5xx");
            returnCodes.codeUnknown = jsonObject7.getLong("unknown");
            scanTelemetry2.mind.fromJson(jsonObject.getJSONObject("mind"));
            final DoormanStats doorman = scanTelemetry2.doorman;
            final JSONObject jsonObject8 = jsonObject.getJSONObject("doorman");
            doorman.queries = jsonObject8.getLong("queries");
            doorman.timeouts = jsonObject8.getLong("timeouts");
            doorman.errors = jsonObject8.getLong("errors");
            final JSONObject jsonObject9 = jsonObject8.getJSONObject("return_codes");
            doorman.code200 = jsonObject9.getLong("200");
            doorman.code400 = jsonObject9.getLong("400");
            doorman.code401 = jsonObject9.getLong("401");
            doorman.code403 = jsonObject9.getLong("403");
            doorman.code429 = jsonObject9.getLong("429");
            doorman.code5xx = jsonObject9.getLong("5xx");
            doorman.codeOther = jsonObject9.getLong("other");
            final JSONObject jsonObject10 = jsonObject8.getJSONObject("query_exceptions");
            doorman.socketTimeoutExceptions = jsonObject10.getLong("socket_timeout_exceptions");
            doorman.socketExceptions = jsonObject10.getLong("socket_exceptions");
            doorman.endOfFileExceptions = jsonObject10.getLong("end_of_file_exceptions");
            doorman.keyManagementExceptions = jsonObject10.getLong("key_management_exceptions");
            doorman.noSuchAlgorithmExceptions = jsonObject10.getLong("no_such_algorithm_exceptions");
            doorman.certificateExceptions = jsonObject10.getLong("certificate_exceptions");
            doorman.nullPointerExceptions = jsonObject10.getLong("nullpointer_exceptions");
            doorman.otherExceptions = jsonObject10.getLong("other_exceptions");
            final JSONObject jsonObject11 = jsonObject.getJSONObject("idle_scan");
            final AgeHistogram idleIntervalHist = scanTelemetry2.idleIntervalHist;
            final JSONObject jsonObject12 = jsonObject11.getJSONObject("interval_hist");
            // Each key is the previous field's hour bound, so key "0" fills under28h, key "28"
            // fills under52h and key "172" fills over172h.
            idleIntervalHist.under28h = jsonObject12.getLong("0");
            idleIntervalHist.under52h = jsonObject12.getLong("28");
            idleIntervalHist.under76h = jsonObject12.getLong("52");
            idleIntervalHist.under124h = jsonObject12.getLong("76");
            idleIntervalHist.under172h = jsonObject12.getLong("124");
            idleIntervalHist.over172h = jsonObject12.getLong("172");
            final IntervalHistogram idleWaitHist = scanTelemetry2.idleWaitHist;
            final JSONObject jsonObject13 = jsonObject11.getJSONObject("wait_hist");
            // Same scheme with bounds 1, 2, 4, 8 and 16: key "2" fills under4h and key "16" fills
            // over16h.
            idleWaitHist.under1h = jsonObject13.getLong("0");
            idleWaitHist.under2h = jsonObject13.getLong("1");
            idleWaitHist.under4h = jsonObject13.getLong("2");
            idleWaitHist.under8h = jsonObject13.getLong("4");
            idleWaitHist.under16h = jsonObject13.getLong("8");
            idleWaitHist.over16h = jsonObject13.getLong("16");
            scanTelemetry = scanTelemetry2;
        }
        catch (JSONException ex2) {
            ex2.getMessage();
            // Counters already read are discarded with the partial object.
            scanTelemetry = null;
        }
        return scanTelemetry;
    }

    public static ScanTelemetry load() {
        // Each call builds a new object from the stored text; changes made to a loaded record are
        // not written back by this method.
        final ScanTelemetry fromJson = fromJson(UltralightSettings.getInstance().getString("ULSETT_z28"));
        return (fromJson == null) ? new ScanTelemetry(UUID.randomUUID(), new Date()) : fromJson;
    }
}
