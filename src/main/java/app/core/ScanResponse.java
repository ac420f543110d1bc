/*
 * Runs a two-step scan exchange over one HttpConnection and exposes the server's JSON reply.
 * handleResponse first posts the metadata as a form field. If the reply asks for upload_sample, it
 * posts the sample file as a second request on the same connection. A reply with a valid
 * scan_result ends the exchange at once. Each post that returns adds its HTTP code and elapsed
 * time to statusCodes and timings, preview tracks the current step, and error keeps only the first
 * diagnostic. cancel may come from another thread, so the cancelled flag is read under the lock at
 * several points.
 */
package app.core;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScanResponse {
    private JSONObject response;
    final HttpConnection connection;
    private boolean cancelled = false;
    /**
     * Stays true during the metadata post and turns false just before the sample post, so a parse
     * failure is charged to the right step.
     */
    boolean preview = true;
    /**
     * Holds at most two entries per handleResponse call, one per post that returned, with the
     * matching elapsed time at the same index in timings.
     */
    List<Integer> statusCodes;
    List<Long> timings;
    /**
     * Later steps write only while this is still NO_ERROR, so the first diagnostic of a call is
     * never overwritten.
     */
    ErrorCode error;

    public ScanResponse(HttpConnection httpConnection) {
        this.statusCodes = new ArrayList<Integer>();
        this.timings = new ArrayList<Long>();
        this.connection = httpConnection;
    }

    private synchronized boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * The flag is set before the connection is cancelled, so handleResponse, which checks it after
     * a post returns, reports CANCELLED.
     */
    public final synchronized void cancel() {
        this.cancelled = true;
        this.connection.cancel();
    }

    /**
     * Clears all per-call state first, so one instance can serve repeated calls. Returns
     * CANCELLED, NO_CONTENT for a null or unreadable input, a mapped post error, or an outcome
     * read from the reply.
     */
    public final Outcome handleResponse(ScanTarget input, JSONObject metadata) {
        String responseBody;
        Outcome result = Outcome.CANT_CONNECT;
        this.preview = true;
        this.response = null;
        this.statusCodes.clear();
        this.timings.clear();
        this.error = ErrorCode.NO_ERROR;
        if (isCancelled()) {
            result = Outcome.CANCELLED;
        } else if (input == null || !input.isReadableFile()) {
            result = Outcome.NO_CONTENT;
        } else {
            try {
                int status;
                HttpConnection conn = this.connection;
                String metadataJson = metadata.toString();
                // The metadata field is added only when its JSON text is non-empty. A null
                // metadata throws NullPointerException inside the try and ends as NO_CONTENT.
                if (!(TextUtils.isEmpty("metadata") || TextUtils.isEmpty(metadataJson))) {
                    if (conn.formFields == null) {
                        conn.formFields = new HashMap<>();
                    }
                    conn.formFields.put("metadata", metadataJson);
                }
                status = this.connection.post(null, 0);
                // The code and time are recorded before the status check, so a post that returns a
                // nonzero status is still listed.
                this.statusCodes.add(this.connection.responseCode);
                this.timings.add(this.connection.elapsedMillis);
                if (status != 0) {
                    result = ScanResponse.statusFromCode(status);
                } else {
                    responseBody = this.connection.responseBody.toString();
                    // An empty body still goes on to parsing. The JSONObject constructor then
                    // throws, which gives MALFORMED_REPLY while error keeps
                    // PREVIEW_RESPONSE_EMPTY.
                    if (TextUtils.isEmpty(responseBody) && this.error == ErrorCode.NO_ERROR) {
                        this.error = ErrorCode.PREVIEW_RESPONSE_EMPTY;
                    }
                    this.response = new JSONObject(responseBody);
                    // The actions are checked in a fixed order. A reply listing both
                    // upload_skeleton_apk and upload_sample yields SKELETON_APK_REQUIRED, and no
                    // sample is sent.
                    if (ScanResponse.hasKnownAction(this.response)) {
                        if (ScanResponse.hasAction(this.response, "upload_skeleton_apk")) {
                            result = Outcome.SKELETON_APK_REQUIRED;
                        } else if (ScanResponse.hasAction(this.response, "finish_idle_scan")) {
                            result = ScanResponse.idleScanStatus(this.response);
                        } else if (ScanResponse.hasAction(this.response, "upload_sample")) {
                            // Checked again so that a cancel during the preview step sends no
                            // sample.
                            if (this.isCancelled()) {
                                result = Outcome.CANCELLED;
                                return result;
                            }
                            // The preview reply is dropped, so if the sample post fails the
                            // getters see no reply rather than the stale one.
                            this.response = null;
                            this.preview = false;
                            HttpConnection uploadConn = this.connection;
                            String samplePath = input.getAbsolutePath();
                            if (!(TextUtils.isEmpty("sample") || TextUtils.isEmpty(samplePath))) {
                                if (uploadConn.files == null) {
                                    uploadConn.files = new HashMap<>();
                                }
                                uploadConn.files.put("sample", samplePath);
                            }
                            status = this.connection.post(null, 0);
                            this.statusCodes.add(this.connection.responseCode);
                            this.timings.add(this.connection.elapsedMillis);
                            if (status != 0) {
                                result = ScanResponse.statusFromCode(status);
                            } else {
                                responseBody = this.connection.responseBody.toString();
                                if (TextUtils.isEmpty(responseBody) && this.error == ErrorCode.NO_ERROR) {
                                    this.error = ErrorCode.FINAL_RESPONSE_EMPTY;
                                }
                                this.response = new JSONObject(responseBody);
                                // The final reply must carry a valid scan_result and no further
                                // known action. The other three combinations give MALFORMED_REPLY,
                                // each with its own error. For example, scan_result clean together
                                // with an upload_sample action gives FINAL_HAS_ACTION_WITH_RESULT.
                                boolean hasResult = hasValidScanResult(this.response);
                                boolean hasRequestedAction = ScanResponse.hasKnownAction(this.response);
                                if (hasResult && !hasRequestedAction) {
                                    result = Outcome.OK;
                                } else if (!hasResult && !hasRequestedAction) {
                                    result = Outcome.MALFORMED_REPLY;
                                    if (this.error == ErrorCode.NO_ERROR) {
                                        this.error = ErrorCode.FINAL_NO_RESULT;
                                    }
                                } else if (!hasResult && hasRequestedAction) {
                                    result = Outcome.MALFORMED_REPLY;
                                    if (this.error == ErrorCode.NO_ERROR) {
                                        this.error = ErrorCode.FINAL_HAS_ACTION_NO_RESULT;
                                    }
                                } else {
                                    result = Outcome.MALFORMED_REPLY;
                                    if (this.error == ErrorCode.NO_ERROR) {
                                        this.error = ErrorCode.FINAL_HAS_ACTION_WITH_RESULT;
                                    }
                                }
                            }
                        }
                    } else if (ScanResponse.hasValidScanResult(this.response)) {
                        result = Outcome.OK;
                    } else {
                        result = Outcome.MALFORMED_REPLY;
                        if (this.error == ErrorCode.NO_ERROR) {
                            this.error = ErrorCode.PREVIEW_NO_ACTION_OR_RESULT;
                        }
                    }
                }
            }
            catch (JSONException e) {
                result = Outcome.MALFORMED_REPLY;
                // preview is still true if the preview body failed to parse, and false if the
                // sample reply did.
                if (this.preview) {
                    if (this.error == ErrorCode.NO_ERROR) {
                        this.error = ErrorCode.PREVIEW_RESPONSE_NOT_JSON;
                    }
                } else if (this.error == ErrorCode.NO_ERROR) {
                    this.error = ErrorCode.FINAL_RESPONSE_NOT_JSON;
                }
            }
            catch (IOException | NullPointerException e) {
                result = Outcome.NO_CONTENT;
            }
            // A cancel seen here overrides any result, OK included.
            if (this.isCancelled()) {
                result = Outcome.CANCELLED;
            }
        }
        return result;
    }

    /**
     * Reads retry-after from the last post's headers. Returns -1 when there are no headers, no
     * such key, or a value that is not a whole number. For example, "120" gives 120.
     */
    public final long getRetryAfter() {
        Map<String, List<String>> map = this.connection.responseHeaders;
        if (map != null) {
            try {
                boolean hasRetryAfter = map.containsKey("retry-after");
                long retryAfter = hasRetryAfter ? Long.parseLong(map.get("retry-after").get(0)) : -1L;
                return retryAfter;
            }
            catch (NumberFormatException e) {
                return -1L;
            }
        }
        return -1L;
    }

    /**
     * Reads the stored reply and returns false when there is none, when it has no request_actions
     * array, or when the JSON is malformed.
     */
    public final boolean hasSkeletonApkAction() {
        JSONObject json = this.response;
        if (json != null) {
            try {
                if (json.has("request_actions")) {
                    return ScanResponse.containsAction(json.getJSONArray("request_actions"), "upload_skeleton_apk");
                }
            }
            catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    public final boolean hasIdleScanAction() {
        JSONObject json = this.response;
        if (json != null) {
            try {
                if (json.has("request_actions")) {
                    return ScanResponse.containsAction(json.getJSONArray("request_actions"), "finish_idle_scan");
                }
            }
            catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    private static boolean hasAction(JSONObject response, String action) throws JSONException {
        if (response.has("request_actions")) {
            return ScanResponse.containsAction(response.getJSONArray("request_actions"), action);
        }
        return false;
    }

    /**
     * Each listed action is lowercased before an exact compare, so the argument must already be
     * lower case. Entries without an action key are skipped, and a non-object entry throws to the
     * caller.
     */
    private static boolean containsAction(JSONArray response, String action) throws JSONException {
        if (response == null || TextUtils.isEmpty(action)) return false;
        int i = 0;
        while (i < response.length()) {
            JSONObject entry = response.getJSONObject(i);
            if (entry.has("action") && action.equals(entry.getString("action").toLowerCase())) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * True only for the three actions handleResponse handles. A reply that lists only other
     * actions is judged on its scan_result instead.
     */
    private static boolean hasKnownAction(JSONObject response) throws JSONException {
        if (response == null || !response.has("request_actions")) return false;
        JSONArray actions = response.getJSONArray("request_actions");
        int i = 0;
        while (i < actions.length()) {
            JSONObject entry = actions.getJSONObject(i);
            if (entry.has("action")) {
                String action = entry.getString("action").toLowerCase();
                if ("upload_sample".equals(action) || "upload_skeleton_apk".equals(action) || "finish_idle_scan".equals(action)) {
                    return true;
                }
            }
            ++i;
        }
        return false;
    }

    /**
     * Returns the recipe from the first upload_skeleton_apk entry whose params hold
     * skeleton_apk_recipe, and skips matching entries that lack it. Returns null if none is found
     * or the JSON is malformed.
     */
    public final String getSkeletonApkRecipe() {
        String recipe = null;
        JSONObject json = this.response;
        if (json == null) return recipe;
        try {
            if (!json.has("request_actions")) return null;
            JSONArray actions = json.getJSONArray("request_actions");
            int i = 0;
            while (i < actions.length()) {
                json = actions.getJSONObject(i);
                if (json.has("action") && "upload_skeleton_apk".equals(json.getString("action").toLowerCase()) && json.has("params")) {
                    JSONObject params = json.getJSONObject("params");
                    if (params.has("skeleton_apk_recipe")) return params.getString("skeleton_apk_recipe");
                }
                ++i;
            }
        }
        catch (JSONException e) {
            return null;
        }
        return null;
    }

    /**
     * Accepts exactly these five lowercase values, so a differently cased value counts as no
     * result.
     */
    private static boolean hasValidScanResult(JSONObject json) throws JSONException {
        if (!json.has("scan_result")) return false;
        String scanResult = json.getString("scan_result");
        if ("clean".equals(scanResult)) return true;
        if ("infected".equals(scanResult)) return true;
        if ("suspected".equals(scanResult)) return true;
        if ("grayware".equals(scanResult)) return true;
        if ("whitelisted".equals(scanResult)) return true;
        return false;
    }

    /**
     * Returns scan_result as stored, without checking it against the accepted values. Returns an
     * empty string when there is no reply, no key, or a JSON error.
     */
    public final String getScanResult() {
        if (this.response != null) {
            try {
                if (this.response.has("scan_result")) {
                    String scanResult = this.response.getString("scan_result");
                    return scanResult;
                }
            }
            catch (JSONException e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Falls back to 0 when the reply, caching_info, or an integer ttl is missing.
     */
    public final int getCachingTtl() {
        int ttl = 0;
        if (this.response != null) {
            try {
                if (this.response.has("caching_info")) {
                    ttl = this.response.getJSONObject("caching_info").getInt("ttl");
                }
            }
            catch (JSONException e) {
                return 0;
            }
        }
        return ttl;
    }

    public final String getInfectionName() {
        // Returns null when there is no reply, no infection_name, or a JSON error. "\"Name\""
        // comes back as Name, and a lone quote character is returned unchanged because the length
        // must exceed 1.
        if (this.response != null && this.response.has("infection_name")) {
            try {
                String name = this.response.getString("infection_name");
                // strip surrounding double quotes
                if (name != null && name.length() > 1 && name.charAt(0) == '\"' && name.charAt(name.length() - 1) == '\"') return name.substring(1, name.length() - 1);
                return name;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Codes outside 101 to 104 keep the default OK.
     */
    private static Outcome statusFromCode(int statusCode) {
        Outcome outcome = Outcome.OK;
        switch (statusCode) {
            case 101: {
                outcome = Outcome.NO_CONTENT;
                break;
            }
            case 102: {
                outcome = Outcome.EXPIRED;
                break;
            }
            case 103: {
                outcome = Outcome.CANCELLED;
                break;
            }
            case 104: {
                outcome = Outcome.CANT_CONNECT;
            }
        }
        return outcome;
    }

    /**
     * For finish_idle_scan only infected, suspected and grayware count as OK. clean, whitelisted,
     * a missing scan_result or a JSON error all give IDLE_SCAN_SIZE_LIMIT_EXCEEDED.
     */
    private static Outcome idleScanStatus(JSONObject json) {
        try {
            if (!json.has("scan_result")) return Outcome.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
            String scanResult = json.getString("scan_result");
            if ("infected".equals(scanResult)) return Outcome.OK;
            if ("suspected".equals(scanResult)) return Outcome.OK;
            if (!"grayware".equals(scanResult)) return Outcome.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
            return Outcome.OK;
        }
        catch (JSONException e) {
            return Outcome.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
        }
    }

    public static enum Outcome {
        OK(1),
        CANCELLED(2),
        CANT_CONNECT(3),
        SERVER_NOT_TRUSTED(4),
        NO_CONTENT(5),
        EXPIRED(6),
        UNEXPECTED_CLOSE(7),
        MALFORMED_REPLY(8),
        READ_TIMEOUT(9),
        SKELETON_APK_REQUIRED(10),
        IDLE_SCAN_SIZE_LIMIT_EXCEEDED(11);
        
        final int code;

        private Outcome(int code) {
            this.code = code;
        }
    }

    /**
     * PREVIEW_ values come from the metadata post and FINAL_ values from the sample post.
     */
    public static enum ErrorCode {
        NO_ERROR,
        PREVIEW_NO_ACTION_OR_RESULT,
        PREVIEW_RESPONSE_EMPTY,
        PREVIEW_RESPONSE_NOT_JSON,
        FINAL_NO_RESULT,
        FINAL_HAS_ACTION_NO_RESULT,
        FINAL_HAS_ACTION_WITH_RESULT,
        FINAL_RESPONSE_EMPTY,
        FINAL_RESPONSE_NOT_JSON;
    }

}
