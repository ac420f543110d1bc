/*
 * Sends a file to a remote ICAP scanning service as a RESPMOD request and turns the reply into a
 * scan verdict. scan() drives performRequest(), which builds the URI through the Credentials
 * object, attaches a URL-encoded JSON metadata header built from the target, sends the file, and
 * loops while a RetryBarrier signals a retry. Results are read back from the statusCode and
 * responseHeaders of the shared IcapClient, and lastError carries the failure reason from
 * performRequest back to scan. ScanResultCache holds verdicts for as long as the Expires header
 * allows and counts server failures per SHA-1. fetchSkeletonRecipe issues an OPTIONS request and
 * keeps the returned recipe in settings until its TTL passes.
 */
package app.core;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.telteno.ufo.Infection;
import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScanClient {
    /**
     * One IcapClient is reused for every request. Its statusCode, responseHeaders, byte counts and
     * body describe only the most recent call, so they must be read before the next send.
     */
    public final IcapClient request;
    public final Credentials urlBuilder;
    /**
     * Points at the caller's barrier only while performRequest waits in awaitSignal, and is null
     * at all other times.
     */
    public RetryBarrier retryState = null;
    /**
     * Reset to false at the start of each performRequest. scan reads it only after a failed
     * request, to report CANCELLED instead of an error.
     */
    public boolean cancelled = false;
    /**
     * Adds up bytesWritten from earlier requests that were not finished, and drops back to zero
     * once the previous request is marked finished.
     */
    public long bytesSent;
    /**
     * Reset to NO_ERROR on each attempt inside performRequest. Only the value left by the last
     * attempt is mapped to a result by scan.
     */
    private ScanError lastError = ScanError.NO_ERROR;
    private final ScanResultCache scanCache;

    /**
     * Uses a fresh IcapClient, so each ScanClient keeps its own connection state and byte
     * counters.
     */
    public ScanClient(Credentials builder) {
        this(new IcapClient(), builder);
    }

    /**
     * Sets up the client before any request: no preview bytes, a checked User-Agent, allowContinue
     * when a setting asks for it, and secure mode always on.
     */
    private ScanClient(IcapClient client, Credentials builder) {
        Context context = ScannerService.getContext();
        this.request = client;
        this.request.previewLength = 0;
        IcapClient icapClient = this.request;
        String userAgent = UserAgentFilters.buildUserAgent(context);
        // A non-null user agent that fails the token check aborts construction with
        // IllegalArgumentException. A null one is stored as is.
        if (userAgent != null && !IcapClient.isValidToken(userAgent, 31, 256, "\u007f")) {
            throw new IllegalArgumentException("Header value can only contain 8-bit characters.");
        }
        icapClient.userAgent = userAgent;
        // allowContinue is only ever switched on here, when the ULSETT_z21 setting is true.
        // Otherwise the client keeps its own default.
        if (UltralightSettings.getInstance().getBoolean("ULSETT_z21")) {
            this.request.allowContinue = true;
        }
        this.request.secure = true;
        this.urlBuilder = builder;
        this.scanCache = ScanResultCache.getInstance(context);
        this.bytesSent = 0;
    }

    /**
     * Failure reasons recorded by performRequest. scan maps AUTH_ERROR to EXPIRED,
     * AUTH_NETWORK_ERROR to AUTHENTICATION_ERROR, MIND_OVERHEATED to UNKNOWN and NO_NETWORK to
     * ERROR_NO_NETWORK; SERVER_ERROR and NO_ERROR fall to ERROR.
     */
    enum ScanError {
        NO_ERROR,
        AUTH_ERROR,
        AUTH_NETWORK_ERROR,
        MIND_OVERHEATED,
        SERVER_ERROR,
        NO_NETWORK
    }

    /**
     * Fills details with type, verdict, source and per-attempt transfer data while returning the
     * summary result. A negative scanningProgress leaves the idle_scan_progress parameter out of
     * the URI.
     */
    public final ScannerService.ScanResult scan(ScanTarget target, Infection infection, RetryBarrier barrier, boolean originalContent, ScanResult details, long scanningProgress) {
        // UNKNOWN stays the result for a 200 with no recognised scan-result header, for 413, and
        // for any status code not handled below.
        ScannerService.ScanResult result = ScannerService.ScanResult.UNKNOWN;
        this.scanCache.open();
        details.scanType = Engine.ReportState.Brand.MIND;
        if (performRequest(target, barrier, originalContent, details, scanningProgress)) {
            // A 200 counts as a detection only when getScanResult gives 1 (infected) or 2
            // (grayware). The header is read twice, and both reads see the same reply.
            if (this.request.statusCode == 200 && getScanResult() != 0) {
                int scanResult = getScanResult();
                String sha1 = target.getSha1();
                String str = this.request.responseHeaders.get("X-TelteNo-Infection-Name");
                // Strips one pair of surrounding double quotes, so "\"abc\"" becomes abc. A value
                // of one character, or one without quotes at both ends, passes through unchanged.
                String unquoted = (str != null && str.length() > 1 && str.charAt(0) == '\"' && str.charAt(str.length() - 1) == '\"') ? str.substring(1, str.length() - 1) : str;
                // The last argument is true only for the infected case and false for grayware.
                Engine.report(infection, sha1, unquoted, scanResult == 1);
                details.source = ScanResult.DetectionSource.SCANBOX_DETECTION;
                if (scanResult == 1) {
                    result = ScannerService.ScanResult.INFECTED;
                    details.verdict = ScanResult.ScanVerdict.MALWARE;
                } else {
                    result = ScannerService.ScanResult.INFECTED_PUA;
                    details.verdict = ScanResult.ScanVerdict.PUA;
                }
            } else if (this.request.statusCode == 204) {
                result = ScannerService.ScanResult.CLEAN;
                details.verdict = ScanResult.ScanVerdict.CLEAN;
                details.source = ScanResult.DetectionSource.SCANBOX_CLEAN;
            } else if (this.request.statusCode == 413) {
                details.source = ScanResult.DetectionSource.SCANBOX_TOO_LARGE;
            } else if (this.request.statusCode == 429) {
                result = ScannerService.ScanResult.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
                details.source = ScanResult.DetectionSource.SCANBOX_IDLE_SIZE_EXCEEDED;
            } else if (this.request.statusCode == 399) {
                // Status 399 yields USE_SKELETON without setting a verdict or source on details.
                result = ScannerService.ScanResult.USE_SKELETON;
            }
            // Seconds from now until the Expires date. Any positive value caches the result,
            // including UNKNOWN or USE_SKELETON. For example, an Expires one hour ahead stores the
            // entry with a lifetime of 3600, cast to int.
            long secondsUntil = HttpUtils.HttpDateParser.secondsUntil(new Date(), this.request.responseHeaders.get("Expires"));
            if (secondsUntil > 0) {
                CachedVerdict create = CachedVerdict.create(target.getSha1(), (int) secondsUntil, result, infection.description);
                this.scanCache.open();
                this.scanCache.put(create);
            }
        } else if (this.cancelled) {
            result = ScannerService.ScanResult.CANCELLED;
        } else {
            switch (this.lastError) {
                case AUTH_ERROR:
                    result = ScannerService.ScanResult.EXPIRED;
                    break;
                case AUTH_NETWORK_ERROR:
                    result = ScannerService.ScanResult.AUTHENTICATION_ERROR;
                    break;
                case MIND_OVERHEATED:
                    result = ScannerService.ScanResult.UNKNOWN;
                    break;
                case NO_NETWORK:
                    result = ScannerService.ScanResult.ERROR_NO_NETWORK;
                    break;
                default:
                    result = ScannerService.ScanResult.ERROR;
                    break;
            }
        }
        // Logs "sb: <result code> (<sha1>)" for every scan, whatever the outcome.
        StringBuilder sb = new StringBuilder("sb: ");
        sb.append(result.code).append(" (").append(target.getSha1()).append(")");
        String message = sb.toString();
        if (message != null) {
            UltralightLog.info("Ultralight", message);
        }
        return result;
    }

    /**
     * Returns true only when a reply arrived that scan should interpret. It returns false on
     * cancellation, a blocked hash, network, auth or server failure, or when no retry is granted.
     * Auth exceptions from buildScanUri or fetchHeaders end the loop and set lastError.
     */
    private boolean performRequest(ScanTarget target, RetryBarrier barrier, boolean originalContent, ScanResult details, long scanningProgress) {
        this.cancelled = false;
        try {
            boolean retry = true;
            UltralightNetworkStatus networkStatus = UltralightNetworkStatus.getInstance();
            while (retry) {
                this.lastError = ScanError.NO_ERROR;
                // The URI is rebuilt on each attempt, so every retry calls authenticate again,
                // including one after a 401 has triggered disconnect().
                URI uri = buildScanUri(originalContent, scanningProgress);
                String sha1 = target.getSha1();
                this.scanCache.open();
                // Hashes that already caused too many server failures are not sent again
                if (!(TextUtils.isEmpty(sha1) ? true : this.scanCache.getHitCount(sha1) < 10)) {
                    // A null or empty SHA-1 skips this check. A hash with 10 or more recorded hits
                    // stops here with MIND_OVERHEATED before any network use.
                    this.lastError = ScanError.MIND_OVERHEATED;
                    return false;
                }
                // Picks "gen" when ULSETT_z29 is 1 and "fso" otherwise, the same choice
                // buildScanUri makes.
                String variant = UltralightSettings.getInstance().getLong("ULSETT_z29") == 1L ? "gen" : "fso";
                // Built before the online check, so the metadata is assembled even when the device
                // turns out to be offline.
                String encodedReportJson = encodedReportJson(target);
                IcapClient.Status status2;
                if (networkStatus.isOnline(ScannerService.getContext())) {
                    // extraHeaders is replaced on every attempt with the current headers from the
                    // credentials.
                    this.request.extraHeaders = this.urlBuilder.fetchHeaders("scan", variant);
                    if (encodedReportJson != null) {
                        IcapClient client = this.request;
                        // These checks apply the client's header rules to the metadata: the name
                        // must start with X- and pass the ASCII token check, and the value must
                        // pass the 8-bit check. A failure throws IllegalArgumentException, which
                        // nothing here catches.
                        if (TextUtils.isEmpty("X-Object-Meta") || TextUtils.isEmpty(encodedReportJson)
                                || !"X-Object-Meta".startsWith("X-")) {
                            throw new IllegalArgumentException("Extra request header needs to start with X-");
                        }
                        if (!IcapClient.isValidToken("X-Object-Meta", 32, 127, "()<>@,;:\\\"/[]?={}")) {
                            throw new IllegalArgumentException("Header key can only contain ASCII characters.");
                        }
                        if (!IcapClient.isValidToken(encodedReportJson, 31, 256, "\u007f")) {
                            throw new IllegalArgumentException("Header value can only contain 8-bit characters.");
                        }
                        client.pendingHeaders.put("X-Object-Meta", encodedReportJson);
                    }
                    // Must run before sendRespmod, which updates bytesWritten for the new request.
                    if (!this.request.finished) {
                        this.bytesSent += this.request.bytesWritten;
                    } else {
                        this.bytesSent = 0;
                    }
                    // Uploads the file at the target's absolute path as the RESPMOD body.
                    status2 = this.request.sendRespmod(uri, new File(target.getAbsolutePath()));
                    // OK maps to SUCCESS and READ_TIMEOUT to TIMEOUT. Every other status counts as
                    // ERROR.
                    Request.Outcome outcome = Request.Outcome.ERROR;
                    if (status2 == IcapClient.Status.OK) {
                        outcome = Request.Outcome.SUCCESS;
                    } else if (status2 == IcapClient.Status.READ_TIMEOUT) {
                        outcome = Request.Outcome.TIMEOUT;
                    }
                    long bytesWritten = this.request.bytesWritten;
                    long bytesRead = this.request.bytesRead;
                    long elapsedMillis = this.request.elapsedMillis;
                    IcapClient icapClient = this.request;
                    // The codes are copied and then cleared, so each attempt records only the HTTP
                    // codes it collected itself.
                    List<Integer> statusCodes = new ArrayList<>();
                    statusCodes.addAll(icapClient.codes);
                    icapClient.codes.clear();
                    boolean isFlagged = target.isFlagged();
                    // The first attempt creates the Reply and later attempts append to it.
                    // successful is raised only for flagged targets whose attempt succeeded.
                    if (details.details == null) {
                        details.details = new Reply(outcome, bytesWritten, bytesRead, elapsedMillis, status2, statusCodes, isFlagged);
                    } else {
                        Reply reply = details.details;
                        reply.record(outcome, bytesWritten, bytesRead, new ArrayList<>(Arrays.asList(new Long[]{Long.valueOf(elapsedMillis)})));
                        reply.reasons.add(status2);
                        reply.httpCodes.addAll(statusCodes);
                        if (isFlagged && outcome == Request.Outcome.SUCCESS) {
                            reply.successful++;
                        }
                    }
                } else {
                    status2 = IcapClient.Status.CANT_CONNECT;
                    this.lastError = ScanError.NO_NETWORK;
                    // With no network, the barrier slot for the current attempt is set to 100.
                    // With 3 slots, attemptsLeft 3 writes slot 0 and attemptsLeft 1 writes slot 2.
                    if (barrier != null && barrier.attemptsLeft > 0) {
                        barrier.timeouts[barrier.timeouts.length - barrier.attemptsLeft] = 100;
                    }
                }
                StringBuilder sb = new StringBuilder("sbq: ");
                sb.append(status2.code).append(" (").append(target.getSha1()).append(")");
                String message = sb.toString();
                if (message != null) {
                    UltralightLog.info("Ultralight", message);
                }
                int statusCode = this.request.statusCode;
                // Success needs transport OK and a status other than 408, 5xx or 401. So 204 or
                // 413 return true, while 503 falls through to the failure handling below.
                if (status2 == IcapClient.Status.OK && !(statusCode == 408 || (statusCode >= 500 && statusCode < 600)) && statusCode != 401) {
                    return true;
                }
                if (status2 == IcapClient.Status.CANCELLED) {
                    return false;
                }
                // A NO_CONTENT status with no HTTP code (-1) ends without a retry.
                if (status2 == IcapClient.Status.NO_CONTENT && statusCode == -1) {
                    return false;
                }
                // Timeouts, broken replies, 408 and 5xx add a hit for this hash, which feeds the
                // 10-hit limit above, and mark the attempt as SERVER_ERROR.
                if (status2 == IcapClient.Status.READ_TIMEOUT || status2 == IcapClient.Status.UNEXPECTED_100 || status2 == IcapClient.Status.UNEXPECTED_CLOSE || status2 == IcapClient.Status.MALFORMED_REPLY || statusCode == 408 || (statusCode >= 500 && statusCode < 600)) {
                    String failedSha1 = target.getSha1();
                    this.scanCache.open();
                    this.scanCache.recordHit(failedSha1);
                    this.lastError = ScanError.SERVER_ERROR;
                }
                if (statusCode == 401) {
                    // On 401 the credentials are disconnected before any retry, so the next
                    // attempt authenticates again.
                    this.urlBuilder.disconnect();
                }
                retry = false;
                // A retry is possible only with a barrier that still has attempts left or a
                // pending timeout.
                if (barrier != null && !(barrier.attemptsLeft <= 0 && barrier.pendingTimeout <= 0)) {
                    this.retryState = barrier;
                    try {
                        // Retry-After is taken in seconds and capped at 60 s: 30 becomes 30000 ms
                        // and 120 becomes 60000 ms. A missing or non-numeric header throws
                        // NumberFormatException, which leaves pendingTimeout unchanged.
                        long parseLong = Long.parseLong(this.request.responseHeaders.get("retry-after"));
                        this.retryState.pendingTimeout = parseLong > 60 ? 60000 : parseLong * 1000;
                    } catch (NumberFormatException e) {
                    }
                    // awaitSignal decides whether to loop again. The barrier is exposed through
                    // retryState only for the length of this call.
                    retry = this.retryState.awaitSignal();
                    this.retryState = null;
                }
            }
        } catch (UltralightAuthenticationException e) {
            // Either auth exception ends all attempts at once, and scan turns them into EXPIRED or
            // AUTHENTICATION_ERROR.
            this.lastError = ScanError.AUTH_ERROR;
        } catch (UltralightAuthNetworkException e) {
            this.lastError = ScanError.AUTH_NETWORK_ERROR;
        }
        return false;
    }

    /**
     * Builds one JSON object per signing certificate, holding "sha1" when a hash is present and
     * "certificate" from the Base64 form. A null certificate set gives an empty array.
     */
    private static JSONArray certificatesJson(ApkFile target) {
        JSONArray array = new JSONArray();
        Set<ApkFile.SigningCert> loadSignatures = target.loadSignatures();
        if (loadSignatures != null) {
            Iterator<ApkFile.SigningCert> it = loadSignatures.iterator();
            while (it.hasNext()) {
                ApkFile.SigningCert next = it.next();
                JSONObject json = new JSONObject();
                String certHash = next.certHash;
                if (certHash != null) {
                    try {
                        json.put("sha1", certHash);
                    } catch (JSONException e) {
                    }
                }
                String certificate = next.certBase64.toString();
                if (certificate != null) {
                    try {
                        json.put("certificate", certificate);
                    } catch (JSONException e) {
                    }
                }
                array.put(json);
            }
        }
        return array;
    }

    /**
     * Copies the declared permissions into a JSON array in set order. A null set gives an empty
     * array.
     */
    private static JSONArray permissionsJson(ApkFile target) {
        JSONArray array = new JSONArray();
        Set<String> permissions = target.getPermissions();
        if (permissions != null) {
            Iterator<String> it = permissions.iterator();
            while (it.hasNext()) {
                array.put(it.next());
            }
        }
        return array;
    }

    /**
     * Refreshes connectivity first, then records "Wifi" when Wi-Fi is available. Otherwise it
     * records the type name from XmlConfig.
     */
    private static JSONObject networkInfoJson() {
        JSONObject json = new JSONObject();
        UltralightNetworkStatus networkStatus = UltralightNetworkStatus.getInstance();
        Context context = ScannerService.getContext();
        networkStatus.refreshStatus(context);
        boolean isWifi = networkStatus.status == UltralightNetworkStatus.ConnectivityState.WIFI_AVAILABLE;
        String networkType = isWifi ? "Wifi" : XmlConfig.getNetworkTypeName(context);
        try {
            json.put("network_type", networkType);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Opens the APK as a zip and returns a one-element array with the fuzzy hash of
     * resources.arsc. A missing entry, ZipException or IOException gives an empty array; any other
     * Throwable is rethrown after the zip is closed.
     */
    private static JSONArray resourcesArscHashJson(ApkFile target) {
        JSONArray array = new JSONArray();
        ZipFile zipFile = null;
        FuzzyHasher fuzzyHasher = new FuzzyHasher();
        ZipEntry entry = null;
        try {
            zipFile = new ZipFile(new File(target.getAbsolutePath()));
            entry = zipFile.getEntry("resources.arsc");
            if (entry != null) {
                array.put(FuzzyHasher.fuzzyHash(zipFile, entry));
            } else {
                target.getAbsolutePath();
            }
        } catch (ZipException e) {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException closeError) {
                }
            }
            return array;
        } catch (IOException e) {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException closeError) {
                }
            }
            return array;
        } catch (Throwable t) {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException closeError) {
                }
            }
            throw t;
        }
        // The normal path closes the zip here. Each error path closes it in its own catch block
        // before leaving.
        try {
            zipFile.close();
        } catch (IOException e) {
        }
        return array;
    }

    /**
     * Builds the metadata for the X-Object-Meta header. It always has size and device info, adds
     * SHA-1 and SHA-256 when present, and adds APK details for APK targets. It returns the JSON
     * URL-encoded as UTF-8, or null only if that encoding is unsupported.
     */
    private static String encodedReportJson(ScanTarget target) {
        JSONObject json = new JSONObject();
        long size = target.getSize();
        try {
            json.put("file_size", size);
        } catch (JSONException e) {
        }
        String sha1 = target.getSha1();
        if (sha1 != null) {
            try {
                json.put("sha1", sha1);
            } catch (JSONException e) {
            }
        }
        String sha256 = target.getSha256();
        if (sha256 != null) {
            try {
                json.put("sha256", sha256);
            } catch (JSONException e) {
            }
        }
        JSONObject networkInfoJson = networkInfoJson();
        try {
            json.put("device", networkInfoJson);
        } catch (JSONException e) {
        }
        if (target.getFileType() == ScanTarget.FileType.APK) {
            ApkFile apkFile = (ApkFile) target;
            String appLabel = apkFile.getAppLabel();
            if (appLabel != null) {
                try {
                    json.put("application_name", appLabel);
                } catch (JSONException e) {
                }
            }
            String installer = apkFile.getInstaller();
            if (installer != null) {
                try {
                    json.put("installer", installer);
                } catch (JSONException e) {
                }
            }
            String packageName = apkFile.getPackageName();
            if (packageName != null) {
                try {
                    json.put("package_name", packageName);
                } catch (JSONException e) {
                }
            }
            String versionName = apkFile.getVersionName();
            if (versionName != null) {
                try {
                    json.put("app_version", versionName);
                } catch (JSONException e) {
                }
            }
            // Reduces the path to a coarse location label. /system/, /data/, the Downloads
            // directory, external storage and the asec mounts each map to a word; any other path
            // keeps its first 8 characters, so "/vendor/app/x.apk" becomes "/vendor/". Downloads
            // is tested before external storage, so a file there is labelled download rather than
            // sdcard.
            String absolutePath = apkFile.getAbsolutePath();
            String empty = "";
            if (TextUtils.isEmpty(absolutePath)) {
                absolutePath = empty;
            } else if (absolutePath.startsWith(File.separator + "system" + File.separator)) {
                absolutePath = "system";
            } else if (absolutePath.startsWith(File.separator + "data" + File.separator)) {
                absolutePath = "data";
            } else if (absolutePath.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator)) {
                absolutePath = "download";
            } else if (absolutePath.startsWith(Environment.getExternalStorageDirectory().getPath() + File.separator)) {
                absolutePath = "sdcard";
            } else if (absolutePath.startsWith(File.separator + "mnt" + File.separator + "asec" + File.separator) || absolutePath.startsWith(File.separator + "mnt" + File.separator + "secure" + File.separator + "asec" + File.separator)) {
                absolutePath = "asec";
            } else {
                if (absolutePath.length() > 8) {
                    absolutePath = absolutePath.substring(0, 8);
                }
            }
            if (absolutePath != null) {
                try {
                    json.put("file_path", absolutePath);
                } catch (JSONException e) {
                }
            }
            JSONArray certificatesJson = certificatesJson(apkFile);
            try {
                json.put("certificates", certificatesJson);
            } catch (JSONException e) {
            }
            JSONArray permissionsJson = permissionsJson(apkFile);
            try {
                json.put("uses_permissions", permissionsJson);
            } catch (JSONException e) {
            }
            // Reported as the number 1 when checkSignatures is set and 0 otherwise.
            long tampered = apkFile.checkSignatures ? 1 : 0;
            try {
                json.put("tampered", tampered);
            } catch (JSONException e) {
            }
            // Flagged APKs are cast to ArchiveFile and report the original file's size and hashes
            // under skeleton_apk. Unflagged ones report the resources.arsc fuzzy hash instead.
            if (target.isFlagged()) {
                ArchiveFile archiveFile = (ArchiveFile) apkFile;
                JSONObject skeletonJson = new JSONObject();
                long origSize = archiveFile.size;
                try {
                    skeletonJson.put("orig_file_size", origSize);
                } catch (JSONException e) {
                }
                String origSha1 = archiveFile.hash;
                if (origSha1 != null) {
                    try {
                        skeletonJson.put("orig_sha1", origSha1);
                    } catch (JSONException e) {
                    }
                }
                String origSha256 = archiveFile.sha256;
                if (origSha256 != null) {
                    try {
                        skeletonJson.put("orig_sha256", origSha256);
                    } catch (JSONException e) {
                    }
                }
                try {
                    json.put("skeleton_apk", skeletonJson);
                } catch (JSONException e) {
                }
            } else {
                JSONArray resourcesArscHashJson = resourcesArscHashJson(apkFile);
                try {
                    json.put("resources_arsc_ssdeep_hash", resourcesArscHashJson);
                } catch (JSONException e) {
                }
            }
        }
        String encoded = null;
        try {
            // URL-encoding lets the JSON travel as a header value: spaces become + and braces
            // become %7B and %7D.
            return URLEncoder.encode(json.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return encoded;
        }
    }

    /**
     * Starts from the URL returned by authenticate, adds the RESPMOD query, then appends each
     * fetched parameter as &key=value without further encoding. A progress of 42 adds
     * "&idle_scan_progress=42". Auth failures propagate to the caller.
     */
    private URI buildScanUri(boolean originalContent, long scanningProgress) throws UltralightAuthNetworkException, UltralightAuthenticationException {
        String variant = UltralightSettings.getInstance().getLong("ULSETT_z29") == 1L ? "gen" : "fso";
        String scanUrl = this.urlBuilder.authenticate("scan", variant);
        StringBuilder sb = new StringBuilder(scanUrl);
        this.urlBuilder.appendRespmodQuery(sb, originalContent);
        Map<String, String> fetchParams = this.urlBuilder.fetchParams("scan", variant);
        if (fetchParams != null && fetchParams.size() > 0) {
            for (Map.Entry<String, String> next : fetchParams.entrySet()) {
                String key = next.getKey();
                String value = next.getValue();
                sb.append("&").append(key).append("=").append(value);
            }
        }
        if (scanningProgress >= 0) {
            String progress = String.valueOf(scanningProgress);
            sb.append("&").append("idle_scan_progress").append("=").append(progress);
        }
        return URI.create(sb.toString());
    }

    /**
     * Returns the stored recipe while the ULSETT_z22 expiry still lies in the future. Otherwise it
     * sends OPTIONS and stores the reply only when the body type is Skeleton-APK-Recipe, the TTL
     * is positive and a body is present.
     */
    public final String fetchSkeletonRecipe(UltralightSettings ultralightSettings) {
        long ttl;
        String recipe;
        if (ultralightSettings.getLong("ULSETT_z22") > System.currentTimeMillis()) {
            return ultralightSettings.getString("ULSETT_z23");
        }
        URI uri = null;
        try {
            // An auth failure leaves uri null, so the method returns null without sending
            // anything.
            uri = buildScanUri(false, -1);
        } catch (UltralightAuthenticationException e) {
        } catch (UltralightAuthNetworkException e) {
        }
        if (uri == null || this.request.sendOptions(uri) != IcapClient.Status.OK) {
            return null;
        }
        String ttlHeader = this.request.responseHeaders.get("Options-TTL");
        byte[] body = this.request.body;
        if ("Skeleton-APK-Recipe".equals(this.request.responseHeaders.get("Opt-body-type"))) {
            ttl = 0;
            if (ttlHeader != null) {
                try {
                    ttl = Long.parseLong(ttlHeader);
                } catch (NumberFormatException e) {
                }
            }
            recipe = null;
            if (body != null) {
                try {
                    recipe = new String(body, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
        } else {
            ttl = 0;
            recipe = null;
        }
        // Any missing piece returns null and stores nothing, so the next call sends OPTIONS again.
        if (ttl <= 0 || recipe == null) {
            return null;
        }
        // The TTL is in seconds: an Options-TTL of 3600 sets the expiry to now plus 3,600,000 ms.
        ultralightSettings.setLong("ULSETT_z22", System.currentTimeMillis() + (ttl * 1000));
        ultralightSettings.setString("ULSETT_z23", recipe);
        return recipe;
    }

    /**
     * Maps the scan-result header to 1 for "infected", 2 for "grayware" and 0 for anything else,
     * including a missing header.
     */
    private int getScanResult() {
        String str = this.request.responseHeaders.get("X-TelteNo-Scan-Result");
        if ("infected".equals(str)) {
            return 1;
        }
        return "grayware".equals(str) ? 2 : 0;
    }
}
