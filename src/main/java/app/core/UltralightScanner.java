/*
 * Sends one file's description to a remote scanning service and turns the reply into a local
 * verdict. scanFile resets per-call state and calls performScan. It then maps either the
 * response's result string or the recorded lastError to a ScanResult, writes verdict and source
 * into the caller's report object, and caches the verdict when the server gives a positive caching
 * TTL. performScan builds a JSON event from the file, the device's network type and, for APKs,
 * package metadata, then sends it in a loop governed by a caller-supplied RetryBarrier. Failures
 * are counted per SHA-1 in a shared cache that stops scanning a hash after ten hits, and cancel()
 * may be called from another thread to abort the request in flight.
 */
package app.core;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import app.core.ScannerService.ScanResult;

import com.telteno.ufo.Infection;
import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UltralightScanner {
    public final Credentials settings;
    /**
     * Barrier kept from the last failed attempt that still had retries, so cancel() can reset it;
     * null until such an attempt happens.
     */
    private RetryBarrier retryState;
    private volatile boolean cancelled;
    /**
     * Most recent response object; volatile because cancel() reads it without taking the monitor.
     * performScan returns true only after assigning it, so scanFile's success branch always sees a
     * non-null value.
     */
    private volatile ScanResponse request;
    /**
     * Shared cache holding both cached verdicts and per-SHA-1 failure hit counts; it is opened
     * once here, in the constructor.
     */
    private final ScanResultCache queue;
    /**
     * Bytes written across all attempts of the current scanFile call; reset to zero at the start
     * of each call and again whenever a reply is in preview mode.
     */
    public long uploadedBytes;
    /**
     * Reset to NO_ERROR at the top of every loop pass, so after a failure it describes only the
     * last attempt.
     */
    public ScanError lastError;

    public UltralightScanner(Credentials settings) {
        cancelled = false;
        retryState = null;
        lastError = ScanError.NO_ERROR;
        this.settings = settings;

        // Requires ScannerService to already hold a context when this constructor runs.
        queue = ScanResultCache.getInstance(ScannerService.getContext());
        queue.open();
    }

    /**
     * Returns the verdict code and also fills scanResult in place. For example, a "clean" reply
     * with a skeleton action yields USE_SKELETON and leaves verdict and source untouched.
     */
    public final ScanResult scanFile(ScanTarget sample, Infection result, RetryBarrier retryState, boolean testCall, app.core.ScanResult scanResult, long progress) {
        ScanResult scanResult2 = ScanResult.UNKNOWN;
        // Set before the scan so that failed and cancelled scans are tagged with this scan type
        // too.
        scanResult.scanType = Engine.ReportState.Brand.MIND;
        // Clears any earlier cancel so it does not carry over, which means a cancel() issued
        // before this line has no effect on this call.
        setCancelled(false);
        uploadedBytes = 0L;
        if (performScan(sample, retryState, testCall, scanResult, progress)) {
            String sha1 = sample.getSha1();
            // Result strings are matched exactly; any unlisted string reaches default and keeps
            // UNKNOWN with verdict and source unchanged.
            switch (request.getScanResult()) {
                case "clean":
                    if (request.hasSkeletonApkAction()) {
                        scanResult2 = ScanResult.USE_SKELETON;
                        break;
                    } else if (request.hasIdleScanAction()) {
                        scanResult2 = ScanResult.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
                        scanResult.source = app.core.ScanResult.DetectionSource.SCANBOX_IDLE_SIZE_EXCEEDED;
                        break;
                    }
                    // otherwise handled like a whitelisted sample
                case "whitelisted":
                    scanResult2 = ScanResult.CLEAN;
                    scanResult.verdict = app.core.ScanResult.ScanVerdict.CLEAN;
                    scanResult.source = app.core.ScanResult.DetectionSource.SCANBOX_CLEAN;
                    break;
                case "infected":
                    scanResult2 = ScanResult.INFECTED;
                    scanResult.verdict = app.core.ScanResult.ScanVerdict.MALWARE;
                    scanResult.source = app.core.ScanResult.DetectionSource.SCANBOX_DETECTION;
                    // The final argument is true here and false for suspected or grayware replies.
                    Engine.report(result, sha1, request != null ? request.getInfectionName() : null, true);
                    break;
                case "suspected":
                case "grayware":
                    scanResult2 = ScanResult.INFECTED_PUA;
                    Engine.report(result, sha1, request != null ? request.getInfectionName() : null, false);
                    scanResult.verdict = app.core.ScanResult.ScanVerdict.PUA;
                    scanResult.source = app.core.ScanResult.DetectionSource.SCANBOX_DETECTION;
                    break;
                default:
                    break;
            }

            // Caching needs both a positive TTL and a non-empty SHA-1. The stored value is
            // whatever the switch produced, so a reply with an unlisted result string and TTL 3600
            // caches UNKNOWN.
            int cachingTtl = request.getCachingTtl();
            if (cachingTtl > 0 && !TextUtils.isEmpty(sha1)) {
                CachedVerdict cachedVerdict = CachedVerdict.create(sha1, cachingTtl, scanResult2, result.description);
                queue.put(cachedVerdict);
            }
        } else if (isCancelled()) {
            scanResult2 = ScanResult.CANCELLED;
        } else {
            // MIND_OVERHEATED and TOO_LARGE both give UNKNOWN, but only TOO_LARGE marks the
            // source. NO_ERROR and SERVER_ERROR reach default and give ERROR, as happens after a
            // malformed URL or a non-2xx, non-413 reply.
            switch (lastError) {
                case AUTH_ERROR:
                    scanResult2 = ScanResult.EXPIRED;
                    break;
                case AUTH_NETWORK_ERROR:
                    scanResult2 = ScanResult.AUTHENTICATION_ERROR;
                    break;
                case MIND_OVERHEATED:
                    scanResult2 = ScanResult.UNKNOWN;
                    break;
                case NO_NETWORK:
                    scanResult2 = ScanResult.ERROR_NO_NETWORK;
                    break;
                case TOO_LARGE:
                    scanResult2 = ScanResult.UNKNOWN;
                    scanResult.source = app.core.ScanResult.DetectionSource.SCANBOX_TOO_LARGE;
                    break;
                default:
                    scanResult2 = ScanResult.ERROR;
                    break;
            }
        }
        // Logged as "mr: <code> (<sha1>)" for every outcome, including cancellation.
        String result2 = new StringBuilder("mr: ").append(scanResult2.code).append(" (").append(sample.getSha1()).append(")").toString();
        if (result2 != null) {
            UltralightLog.info("Ultralight", result2);
        }
        return scanResult2;
    }

    /**
     * Returns true only when a reply usable for a verdict arrived: an OK outcome with a 2xx code,
     * SKELETON_APK_REQUIRED, or IDLE_SCAN_SIZE_LIMIT_EXCEEDED. On false, scanFile reads lastError
     * and the cancel flag to learn why. Authentication exceptions become lastError values instead
     * of propagating.
     */
    private boolean performScan(ScanTarget sample, RetryBarrier retryState, boolean testCall, app.core.ScanResult scanResult, long progress) {
        try {
            UltralightNetworkStatus status = UltralightNetworkStatus.getInstance();
            // Built once and reused by every retry; only idle_scan_progress is added inside the
            // loop, and put replaces it on each pass.
            JSONObject fullEvent = new JSONObject();

            // add file information
            long fileSize = sample.getSize();
            try {
                // Each put swallows JSONException, so a field that fails is simply omitted and the
                // scan continues.
                fullEvent.put("file_size", fileSize);
            } catch (JSONException e) {}

            String sha1 = sample.getSha1();
            if (sha1 != null) {
                try {
                    fullEvent.put("sha1", sha1);
                } catch (JSONException e) {}
            }

            String sha256 = sample.getSha256();
            if (sha256 != null) {
                try {
                    fullEvent.put("sha256", sha256);
                } catch (JSONException e) {}
            }

            try {
                fullEvent.put("context", "local_file");
            } catch (JSONException e) {}

            JSONObject deviceInfo = new JSONObject();
            {
                UltralightNetworkStatus networkStatus = UltralightNetworkStatus.getInstance();
                Context context = ScannerService.getContext();
                // Status is refreshed before it is read, so the reported network type reflects the
                // current connection rather than a stale one.
                networkStatus.refreshStatus(context);
                String network_type;
                if (networkStatus.status == UltralightNetworkStatus.ConnectivityState.WIFI_AVAILABLE) {
                    network_type = "Wifi";
                } else {
                    // Any state other than WIFI_AVAILABLE takes its name from XmlConfig.
                    network_type = XmlConfig.getNetworkTypeName(context);
                }
                XmlConfig.putStringIfNotNull(deviceInfo, "network_type", network_type);
            }
            try {
                fullEvent.put("device", deviceInfo);
            } catch (JSONException e) {}

            // add environment
            try {
                fullEvent.put("endpoint_type", "android");
            } catch (JSONException e) {}

            // APK-specific metadata
            if (sample.getFileType() == ScanTarget.FileType.APK) {
                // The cast relies on FileType.APK only being reported by ApkFile instances.
                ApkFile ultra = (ApkFile) sample;

                String appName = ultra.getAppLabel();
                if (appName != null) {
                    try {
                        fullEvent.put("application_name", appName);
                    } catch (JSONException e) {
                    }
                }

                String installerName = ultra.getInstaller();
                if (installerName != null) {
                    try {
                        fullEvent.put("installer", installerName);
                    } catch (JSONException e) {
                    }
                }

                String packageName = ultra.getPackageName();
                if (packageName != null) {
                    try {
                        fullEvent.put("package_name", packageName);
                    } catch (JSONException e) {
                    }
                }

                String versionName = ultra.getVersionName();
                if (versionName != null) {
                    try {
                        fullEvent.put("app_version", versionName);
                    } catch (JSONException e) {
                    }
                }

                // only the storage location is reported, not the full path
                String filePath = null;
                String fullPath = ultra.getAbsolutePath();
                // An empty or null path is reported as an empty string.
                if (TextUtils.isEmpty(fullPath)) {
                    filePath = "";
                }
                else if (fullPath.startsWith(File.separator + "system" + File.separator)) {
                    filePath = "system";
                }
                else if (fullPath.startsWith(File.separator + "data" + File.separator)) {
                    filePath = "data";
                }
                else if (fullPath.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator)) {
                    filePath = "download";
                }
                else if (fullPath.startsWith(Environment.getExternalStorageDirectory().getPath() + File.separator)) {
                    filePath = "sdcard";
                }
                else if (fullPath.startsWith(File.separator + "mnt" + File.separator + "asec" + File.separator)
                        || fullPath.startsWith(File.separator + "mnt" + File.separator
                            + "secure" + File.separator + "asec" + File.separator)) {
                    filePath = "asec";
                } else {
                    // Unmatched paths send at most their first eight characters;
                    // "/vendor/app/x.apk" becomes "/vendor/".
                    filePath = fullPath.length() > 8 ? fullPath.substring(0, 8) : fullPath;
                }

                if (filePath != null) {
                    try {
                        fullEvent.put("file_path", filePath);
                    } catch (JSONException e) {
                    }
                }

                JSONArray certArray = XmlConfig.getCertificatesJson(ultra);
                try {
                    fullEvent.put("certificates", certArray);
                } catch (JSONException ignored) {
                }
                JSONArray permissions = XmlConfig.getStringSetJson(ultra);
                try {
                    fullEvent.put("uses_permissions", permissions);
                } catch (JSONException e) {
                }
                // The boolean is sent as the number 1 or 0.
                long tampered = ultra.checkSignatures ? 1 : 0;
                try {
                    fullEvent.put("tampered", tampered);
                } catch (JSONException e) {
                }


                // A flagged sample is treated as a skeleton APK, and the cast requires it to be an
                // ArchiveFile. Its original file's size and hashes are reported inside a nested
                // skeleton_apk object.
                if (sample.isFlagged()) {
                    ArchiveFile zipped = (ArchiveFile) ultra;
                    JSONObject obj = new JSONObject();
                    long original_file_size = zipped.size;
                    try {
                        obj.put("orig_file_size", original_file_size);
                    } catch (JSONException e) {
                    }
                    String orig_sha1 = zipped.hash;
                    if (orig_sha1 != null) {
                        try {
                            obj.put("orig_sha1", orig_sha1);
                        } catch (JSONException e) {
                        }
                    }
                    String orig_sha256 = zipped.sha256;
                    if (orig_sha256 != null) {
                        try {
                            obj.put("orig_sha256", orig_sha256);
                        } catch (JSONException e) {
                        }
                    }
                    try {
                        fullEvent.put("skeleton_apk", obj);
                    } catch (JSONException e) {
                    }
                } else {
                    // Unflagged APKs send resource hashes and list skeleton_apk under
                    // client_features.
                    JSONArray resourceHashes = XmlConfig.getResourceTableJson(ultra);
                    try {
                        fullEvent.put("resources_arsc_ssdeep_hash", resourceHashes);
                    } catch (JSONException e) {
                    }

                    JSONArray features = new JSONArray();
                    features.put("skeleton_apk");
                    try {
                        fullEvent.put("client_features", features);
                    } catch (JSONException e) {
                    }
                }
            }

            // Built once, outside the loop, and reused for every attempt.
            String userAgent = UserAgentFilters.buildUserAgent(ScannerService.getContext());
            boolean adjust = false;
            boolean retry = true;
            // Each pass rechecks the hit limit and cancellation, sends at most one request, then
            // returns, stops, or lets the retry barrier decide.
            while (retry) {
                lastError = ScanError.NO_ERROR;

                String sampleSha1 = sample.getSha1();
                boolean allowScan;
                if (TextUtils.isEmpty(sampleSha1)) {
                    allowScan = true;
                } else {
                    // After ten recorded failures for the same SHA-1, no request is sent and the
                    // scan ends as MIND_OVERHEATED. Samples without a SHA-1 are never blocked.
                    int count = queue.getHitCount(sampleSha1);
                    if (count >= 10) {
                        allowScan = false;
                    } else {
                        allowScan = true;
                    }
                }
                if (!allowScan) {
                    lastError = ScanError.MIND_OVERHEATED;
                    return false;
                }
                if (isCancelled()) {
                    return false;
                }

                ScanResponse.Outcome outcome;
                int responseCode;
                long retryAfter;
                if (status.isOnline(ScannerService.getContext())) {
                    // Holds the monitor while the request is built and sent. cancel() does not
                    // take the monitor, so it can abort a transfer in progress inside this block.
                    synchronized (this) {
                        // Authentication can throw the two exceptions caught at the end, which end
                        // the loop without retrying.
                        String url = settings.authenticate("scan", "fso_rest");
                        StringBuilder urlBuilder = new StringBuilder(url);
                        boolean hasMetadata = true;
                        Map<String, String> params = settings.fetchParams("scan", "fso_rest");
                        // hasMetadata becomes false once params are appended, and appendTestCall
                        // receives that value.
                        if (params != null && params.size() > 0) {
                            Credentials.appendParams(urlBuilder, params, true);
                            hasMetadata = false;
                        }
                        if (testCall) {
                            Credentials.appendTestCall(urlBuilder, hasMetadata);
                        }

                        URL u = new URL(urlBuilder.toString());
                        Map<String, String> headers = settings.fetchHeaders("scan", "fso_rest");
                        UltralightSettings ultra = UltralightSettings.getInstance();
                        // Five permission headers are sent as "1" or "0" from stored settings; the
                        // map returned by fetchHeaders must be mutable.
                        headers.put("allow_upstream_metadata", ultra.getBoolean("ULSETT_a9") ? "1" : "0");
                        headers.put("allow_upstream_application_files", ultra.getBoolean("ULSETT_a10") ? "1" : "0");
                        headers.put("allow_upstream_data_files", ultra.getBoolean("ULSETT_a16") ? "1" : "0");
                        headers.put("allow_3rd_hash_lookup", ultra.getBoolean("ULSETT_a17") ? "1" : "0");
                        headers.put("allow_3rd_cloud_upload", ultra.getBoolean("ULSETT_a18") ? "1" : "0");

                        // The constructor only builds the response object; the transfer itself
                        // happens in handleResponse below.
                        request = new ScanResponse(new HttpConnection(u, 60000, null, headers, userAgent, true));
                        // Closes a gap: a cancel() issued after the loop's cancellation check but
                        // before this assignment would have hit the previous request or null, so
                        // the new one is aborted here.
                        if (isCancelled()) {
                            request.cancel();
                        }
                        // Progress is attached only when positive; zero or negative values leave
                        // any earlier value in place.
                        if (progress > 0) {
                            try {
                                fullEvent.put("idle_scan_progress", progress);
                            } catch (JSONException e) {}
                        }
                        outcome = request.handleResponse(sample, fullEvent);
                        responseCode = request.connection.responseCode;
                        retryAfter = request.getRetryAfter();
                        // A preview reply resets the upload total to zero instead of adding this
                        // attempt's bytes.
                        if (request.preview) {
                            uploadedBytes = 0;
                        } else {
                            uploadedBytes += request.connection.bytesWritten;
                        }

                        // Condenses the outcome for reporting: READ_TIMEOUT becomes TIMEOUT, the
                        // three accepted outcomes become SUCCESS, and every other outcome stays
                        // ERROR.
                        Request.Outcome status2 = Request.Outcome.ERROR;
                        switch (outcome) {
                            case READ_TIMEOUT:
                                status2 = Request.Outcome.TIMEOUT;
                                break;
                            case OK:
                            case SKELETON_APK_REQUIRED:
                            case IDLE_SCAN_SIZE_LIMIT_EXCEEDED:
                                status2 = Request.Outcome.SUCCESS;
                                break;
                            default:
                                // left blank
                        }
                        long bytes_in = request.connection.bytesWritten;
                        long bytes_out = request.connection.responseLength;
                        List<Long> timings = request.timings;
                        List<Integer> statusCodes = request.statusCodes;
                        boolean flagged = sample.isFlagged();
                        ScanResponse.ErrorCode error = request.error;
                        // The first attempt creates the aggregate and later attempts merge into
                        // it, so the report covers every pass of the loop.
                        if (scanResult.reportData == null) {
                            scanResult.reportData = new AggregatedReply(status2, bytes_in, bytes_out, timings, outcome, statusCodes, flagged, error);
                        } else {
                            scanResult.reportData.merge(status2, bytes_in, bytes_out, timings, outcome, statusCodes, flagged, error);
                        }
                    }
                } else {
                    outcome = ScanResponse.Outcome.CANT_CONNECT;
                    lastError = ScanError.NO_NETWORK;
                    if (retryState != null && retryState.attemptsLeft > 0) {
                        // The slot is picked by counting from the front. With a timeouts length of
                        // 3, attemptsLeft 3 writes index 0 and attemptsLeft 1 writes index 2.
                        retryState.timeouts[retryState.timeouts.length - retryState.attemptsLeft] = 100;
                    }
                    // The -1 values mark that no response code or Retry-After exists for this
                    // pass.
                    responseCode = -1;
                    retryAfter = -1;
                }
                String result = new StringBuilder("mrq: ").append(outcome.code).append(" (").append(sample.getSha1()).append(")").toString();
                if (result != null) {
                    UltralightLog.info("Ultralight", result);
                }
                // An OK outcome with a 5xx, 401 or 429 code is not accepted here and falls through
                // to the retry branch. Other non-2xx codes such as 404 record a hit and fail
                // without a retry, with 413 also setting TOO_LARGE.
                if (outcome == ScanResponse.Outcome.OK
                        && (responseCode < 500 || responseCode >= 600)
                        && responseCode != 401
                        && responseCode != 429) {
                    if (responseCode < 200 || responseCode >= 300) {
                        if (responseCode == 413) {
                            lastError = ScanError.TOO_LARGE;
                        }

                        String failedSha1 = sample.getSha1();
                        queue.recordHit(failedSha1);
                        return false;
                    }
                    return true;
                } else if (outcome == ScanResponse.Outcome.SKELETON_APK_REQUIRED) {
                    return true;
                } else if (outcome == ScanResponse.Outcome.IDLE_SCAN_SIZE_LIMIT_EXCEEDED) {
                    return true;
                } else if (outcome == ScanResponse.Outcome.CANCELLED) {
                    return false;
                } else if (outcome == ScanResponse.Outcome.NO_CONTENT && responseCode == -1) {
                    return false;
                } else {
                    // Timeouts, broken or malformed replies and any 5xx code each count a hit
                    // toward the ten-hit limit. Other failures, such as going offline or a 429
                    // reply, retry without counting a hit.
                    if (outcome == ScanResponse.Outcome.READ_TIMEOUT
                            || outcome == ScanResponse.Outcome.UNEXPECTED_CLOSE
                            || outcome == ScanResponse.Outcome.MALFORMED_REPLY
                            || responseCode >= 500 && responseCode < 600) {
                        String failedSha1 = sample.getSha1();
                        queue.recordHit(failedSha1);
                        lastError = ScanError.SERVER_ERROR;
                    }
                    // Stopping is the default; only the retry barrier or a first 401 can start
                    // another pass.
                    retry = false;

                    // Retries need a barrier with attempts left or a pending timeout. It is stored
                    // in the field so that cancel() can reset it.
                    if (retryState != null && (retryState.attemptsLeft > 0 || retryState.pendingTimeout > 0)) {
                        this.retryState = retryState;
                        // On the first 401 without a Retry-After, the session is cleared and the
                        // request repeated at once, skipping the barrier. A second 401 waits on
                        // the barrier like any other failure.
                        if (responseCode == 401) {
                            lastError = ScanError.AUTH_ERROR;
                            settings.clearSession();
                            if (!adjust && retryAfter <= 0) {
                                adjust = true;
                                retry = true;
                                continue;
                            }
                        }
                        // Example: a Retry-After of 30 becomes 30000 ms, while 120 is capped at
                        // 60000 ms.
                        if (retryAfter > 0) {
                            // seconds, capped at one minute
                            if (retryAfter > 60) {
                                retryAfter = 60000;
                            } else {
                                retryAfter = 1000 * retryAfter;
                            }
                            this.retryState.pendingTimeout = retryAfter;
                        }

                        // The barrier's answer decides whether another pass runs; false leaves the
                        // loop and returns false.
                        retry = this.retryState.awaitSignal();
                    }
                }
            }
        } catch (UltralightAuthenticationException e) {
            lastError = ScanError.AUTH_ERROR;
        } catch (UltralightAuthNetworkException e) {
            // Both authentication failures end the scan with no retry, and scanFile maps them to
            // EXPIRED and AUTHENTICATION_ERROR.
            lastError = ScanError.AUTH_NETWORK_ERROR;
        } catch (MalformedURLException e) {
        }

        // Reached after any exception or after the barrier declines another retry.
        return false;
    }

    private boolean isCancelled() {
        return cancelled;
    }

    private void setCancelled(boolean value) {
        cancelled = value;
    }

    /**
     * Does not take the monitor, so it can run while performScan holds it during a transfer. It
     * sets the flag first, so a request created later still sees it and is aborted before being
     * sent.
     */
    public final void cancel() {
        setCancelled(true);
        if (request != null) {
            request.cancel();
        }
        settings.disconnect();
        if (retryState != null) {
            // Resets the stored barrier, the same object performScan waits on through awaitSignal.
            retryState.barrier.reset();
        }
    }

    /**
     * Synchronized with the request-building block, so it waits until an attempt in progress
     * finishes. Returns null before any request has been made.
     */
    public final synchronized String getRequestId() {
        return request != null ? request.getSkeletonApkRecipe() : null;
    }

    /**
     * Values stored in lastError; scanFile maps each one to a ScanResult when performScan fails.
     */
    public enum ScanError {
        NO_ERROR,
        AUTH_ERROR,
        AUTH_NETWORK_ERROR,
        MIND_OVERHEATED,
        SERVER_ERROR,
        NO_NETWORK,
        TOO_LARGE
    }
}
