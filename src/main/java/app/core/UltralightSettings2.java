/*
 * Obtains service tokens per context and API level and caches them as JSON in the Ultralight
 * settings. authenticate, fetchHeaders and fetchParams each call refreshIfExpired, which calls
 * fetchTokens once half a token's lifetime has passed. fetchTokens posts a body from
 * buildTokenRequest and stores the reply into settingsJson through parseTokens. Failures set
 * networkError, which authenticate uses to choose its exception when the token stays expired.
 * clearSession sets a shared cancel flag under lock that stops fetches until the next authenticate
 * call, and request statistics accumulate until flushStats hands them to a ScanResult.
 */
package app.core;

import android.text.TextUtils;

import com.telteno.ufo.SettingException;
import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements a {@link Credentials} to interact with the Doorman API using
 * the credentials as defined in the Ultralight settings.
 */
public final class UltralightSettings2 extends Credentials {

    private static final String OAUTH_BEARER          = "Bearer";
    private static final int    OAUTH_TIMEOUT_SEC     = 10000;
    /**
     * Result codes from HttpConnection.post that fetchTokens branches on; any other value is
     * handled as a generic error.
     */
    private static final int    RESULT_COMPLETED      = 0;
    private static final int    ERROR_SESSION_EXPIRED = 102;
    private static final int    ERROR_NO_CONNECTION   = 104;

    /**
     * Created lazily on the first refresh and then reused; holds the retry state that
     * retryIfNeeded consults.
     */
    private RetryBarrier  barrier;
    /**
     * Guards cancel and the current request so clearSession can abort a fetch that is in progress.
     */
    private final Object lock = new Object();
    private boolean cancel = false;
    private long cachedCount;
    private long connectionTime;
    private HttpConnection request;
    private long delayTime;
    private long errorCount;
    private boolean networkError = false;
    private long requestCount;
    private long requestTime;
    private long retryCount;
    /**
     * In-memory token tree keyed by context, then API level; each leaf is read for service_url,
     * headers, params, expires and halfexpires.
     */
    private JSONObject settingsJson;
    private final List<DigestEntry> apis;
    private List<Integer> statusCodes = new ArrayList<Integer>();
    private long totalBytesIn;
    private long totalBytesOut;
    private long totalSize;
    private long totalWait;
    private long reservedCount;

    /**
     * Loads the cached tokens first, so a malformed stored value still leaves an empty, usable
     * tree.
     */
    private UltralightSettings2(final UltralightSettings ultralightSettings,
                                final ArrayList<DigestEntry> apis) {
        super(ultralightSettings);
        this.barrier = null;
        loadSettings();
        this.apis = apis;
    }

    public UltralightSettings2(final ArrayList<DigestEntry> apis) {
        this(UltralightSettings.getInstance(), apis);
    }

    private void loadSettings() {
        try {
            // Any read or parse failure falls back to an empty tree, which makes every token count
            // as expired.
            settingsJson = new JSONObject(settings.getString("ULSETT_z18"));
        } catch (final SettingException | JSONException e) {
            // some error occurred so start with clean object
            settingsJson = new JSONObject();
        }
    }

    /**
     * Returns halfexpires in epoch milliseconds, reloading settings if the context is absent; a
     * missing entry yields 0, so refreshIfExpired always refetches. Example: ttl 3600 stored at
     * time T gives halfexpires T + 1,800,000.
     */
    private long getHalfExpiry(final String context, final String apiLevel) {
        long expires = 0;

        if (!settingsJson.has(context)) {
            // context not cached, reload from settings
            loadSettings();
        }
        try {
            expires = settingsJson.getJSONObject(context).getJSONObject(apiLevel)
                    .getLong("halfexpires");
        } catch (final JSONException ignored) {
            // nothing to do here...
        }

        return expires;
    }

    /**
     * A token is valid only while the current time is strictly before its expires value; a missing
     * context, API level or field counts as expired.
     */
    private boolean isExpired(final String contextId, final String apiLevel) {
        try {
            final long expires = settingsJson.getJSONObject(contextId).getJSONObject(apiLevel)
                    .getLong("expires");
            if (System.currentTimeMillis() < expires) {
                return false;
            }
        } catch (final JSONException ignored) {
            // missing token counts as expired
        }
        return true;
    }

    /**
     * Clears the cancel flag first so an earlier clearSession does not block this refresh; a token
     * still expired afterwards raises UltralightAuthNetworkException if the last fetch saw a
     * network error, and UltralightAuthenticationException otherwise.
     */
    @Override
    public final String authenticate(final String contextId, final String apiLevel)
            throws UltralightAuthNetworkException, UltralightAuthenticationException {
        // we are free to proceed as now we initiated a new authenticate request
        cancel =  false;

        // check expiry
        refreshIfExpired(contextId, apiLevel);

        // fail if the token is still expired
        if (isExpired(contextId, apiLevel)) {
            if (networkError) {
                throw new UltralightAuthNetworkException("Network error");
            } else {
                throw new UltralightAuthenticationException("No service");
            }
        }

        // read service url from the token data
        String serviceUrl;
        // A valid token without service_url yields an empty string rather than an exception.
        try {
            serviceUrl = settingsJson
                    .getJSONObject(contextId)
                    .getJSONObject(apiLevel)
                    .getString("service_url");
        } catch (final Exception ignored) {
            serviceUrl = new StringBuilder().toString();
        }
        return serviceUrl;
    }

    @Override
    public final Map<String, String> fetchHeaders(final String contextId, final String apiLevel)
            throws UltralightAuthenticationException {
        return getSection(contextId, apiLevel, "headers");
    }

    @Override
    public final Map<String, String> fetchParams(final String contextId, final String apiLevel)
            throws UltralightAuthenticationException {
        return getSection(contextId, apiLevel, "params");
    }

    /**
     * Refreshes first, then copies every entry of the named section; a missing context, API level
     * or section gives an empty map.
     */
    private Map<String, String> getSection(final String contextId, final String apiLevel,
                                           final String section)
            throws UltralightAuthenticationException {
        // check expiry
        refreshIfExpired(contextId, apiLevel);

        Map<String, String> map = new HashMap<String, String>();
        try {
            final JSONObject jsonObject = settingsJson
                    .getJSONObject(contextId)
                    .getJSONObject(apiLevel)
                    .getJSONObject(section);
            final Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                final String key = (String)keys.next();
                map.put(key, jsonObject.getString(key));
            }
        } catch (final JSONException ignored) {
            // nothing to do here...
        }
        return map;
    }

    /**
     * Cancels a Doorman HTTP call in progress and blocks further token requests
     * until the next authenticate call.
     */
    @Override
    public final void clearSession() {
        // Uses the same lock that fetchTokens checks, so a fetch either sees cancel before it
        // starts or has its current request cancelled here.
        synchronized (lock) {
            cancel = true;
            if (request != null) {
                request.cancel();
            }
            if (barrier != null) {
                barrier.barrier.reset();
            }
        }
    }

    @Override
    public final void disconnect() {
        // Drops all tokens both in memory and in settings, so the next lookup must fetch new ones.
        settingsJson = new JSONObject();
        settings.setString("ULSETT_z18", settingsJson.toString());
    }

    /**
     * Posts one token request and handles the reply, recursing through retryIfNeeded for retries;
     * returns at once when clearSession has set cancel.
     */
    private void fetchTokens(final RetryBarrier barrier) throws UltralightAuthenticationException {
        // check flag before doing anything
        synchronized (lock) {
            if (cancel) {
                return;
            }
        }

        // reset error state if trying to fetch token again
        networkError = false;

        // UnknownHostException marks a network error; a malformed URL or other I/O failure leaves
        // networkError false, so authenticate reports it as an authentication failure.
        try {
            // Get URL
            String serviceUrl = settings.getString("ULSETT_z37");
            // An empty setting selects the built-in default endpoint.
            if (TextUtils.isEmpty(serviceUrl)) {
                serviceUrl = "https://doorman.service.example/doorman/v1/tokens";
            } else {
                serviceUrl = settings.getString("ULSETT_z37");
            }
            final URL url = new URL(serviceUrl);
            url.getHost();
            // Get client name, also sent as User-Agent
            final String ua = UserAgentFilters.buildUserAgent(ScannerService.getContext());

            // Get headers
            Map<String, String> headers = null;
            final long authType = settings.getLong("ULSETT_z27");
            // Auth type 2 sends the stored bearer value in an Authorization header and fails
            // without one; the other types put their credentials in the body.
            if (authType == 2L) {
                headers = new HashMap<String, String>();
                if (TextUtils.isEmpty(settings.getString("ULSETT_z36"))) {
                    throw new UltralightAuthenticationException("OAUTH2 Bearer missing!");
                }
                headers.put("Authorization", OAUTH_BEARER + " "
                        + settings.getString("ULSETT_z36"));
            }

            // Create HTTP request
            request = new HttpConnection(url, OAUTH_TIMEOUT_SEC, "application/json",
                    headers, ua, false);

            // Build data message body and post
            final String postData = buildTokenRequest(ua).toString();
            // Statistics below are recorded after every post that returns, whatever its result.
            final int res = request.post(postData, 0);

            // collect statistics from request
            statusCodes.add(Integer.valueOf(request.responseCode));
            requestCount++;
            if (request.aborted) {
                cachedCount++;
            }
            totalBytesOut += request.timeoutCount;
            totalBytesIn += request.socketErrorCount;
            totalWait += request.retryCount;
            retryCount += request.keyManagementErrorCount;
            totalSize += request.noSuchAlgorithmCount;
            connectionTime += request.keyStoreErrorCount;
            delayTime += request.nullPointerCount;
            requestTime += request.ioErrorCount;

            // Result 0 parses and stores new tokens; 102 discards all stored tokens; 104 may retry
            // and then falls through to be counted as an error like any other code.
            switch (res) {
                case RESULT_COMPLETED:
                    // Parse the result JSON data and write to settings
                    parseTokens(request.responseBody.toString());
                    break;
                case ERROR_SESSION_EXPIRED:
                    // drop the stored tokens
                    settingsJson = new JSONObject();
                    settings.setString("ULSETT_z18", settingsJson.toString());
                    break;
                case ERROR_NO_CONNECTION:
                    if (!cancel) {
                        retryIfNeeded(barrier);
                    }
                    // falls through
                default:
                    errorCount++;

                    // check response code
                    final int rc = request.responseCode;
                    // Every code except 403 sets networkError, so authenticate reports 403 as an
                    // authentication failure and the rest as network errors; only 5xx codes also
                    // retry.
                    switch(rc) {
                        case 400:
                            networkError = true;
                            break;
                        case 403:
                            break;
                        case 429:
                            // Too many requests
                            networkError = true;
                            break;
                        default:
                            if (rc >= 500 && rc <= 599) {
                                // Server error
                                networkError = true;
                                retryIfNeeded(barrier);
                            } else {
                                networkError = true;
                            }
                            break;
                    }
                    break;
            }
        } catch (final MalformedURLException mue) {
            // nothing to do here...
        } catch (final UnknownHostException uhe) {
            // set error
            networkError = true;
        } catch (final IOException ioe) {
            // nothing to do here...
        }
    }

    private void retryIfNeeded(final RetryBarrier barrier)
            throws UltralightAuthenticationException {
        // Retries while the barrier has attempts left or a pending timeout, and only when
        // awaitSignal returns true; each retry calls fetchTokens again, which rechecks cancel.
        final boolean retry = barrier.attemptsLeft > 0 || barrier.pendingTimeout > 0;
        if (retry) {
            if (barrier.awaitSignal()) {
                // retry the token request
                fetchTokens(barrier);
            }
        }
    }

    private void refreshIfExpired(final String contextId, final String apiLevel)
            throws UltralightAuthenticationException {
        final long halfExpiry = getHalfExpiry(contextId, apiLevel);
        // Refreshes once half the token lifetime has passed, so a usable token is normally
        // replaced before expires is reached.
        if (System.currentTimeMillis() > halfExpiry) {
            if (barrier == null) {
                barrier = new RetryBarrier();
            }
            final RetryBarrier before = barrier;
            // Attempts are restored to the number of configured timeouts before the fetch and
            // again after it, so each refresh starts with a full retry budget.
            before.barrier.reset();
            before.attemptsLeft = before.timeouts.length;
            try {
                fetchTokens(barrier);
            } catch (final UltralightAuthenticationException e) {
                // failed to fetch token, but current one is expired
                if (isExpired(contextId, apiLevel)) {
                    // A failed fetch is fatal only when the current token has also expired; then
                    // the stored tokens are cleared and the exception rethrown, otherwise the
                    // still valid token stays in use.
                    settings.setString("ULSETT_z18", new JSONObject().toString());
                    throw e;
                }
            }
            final RetryBarrier after = barrier;
            after.barrier.reset();
            after.attemptsLeft = after.timeouts.length;
        }
    }

    /**
     * Builds the request body: request_apis maps each DigestEntry label to an object holding its
     * count under version, so count 3 becomes {"version":3}, followed by credentials, client_name
     * and auth_type.
     */
    private JSONObject buildTokenRequest(final String userAgent)
            throws UltralightAuthenticationException {
        final JSONObject jsonObject = new JSONObject();
        try {
            final JSONObject clientAPIs = new JSONObject();
            for (DigestEntry digestEntry: apis) {
                // build entry and add it to clientAPIs
                JSONObject obj = new JSONObject();
                obj.put("version", digestEntry.count);
                clientAPIs.put(digestEntry.label, obj);
            }
            jsonObject.put("request_apis", clientAPIs);

            // build authentication fields
            final long authtype = settings.getLong("ULSETT_z27");
            // Type 0 sends username and password_sha1, type 1 sends domain and id, both read from
            // the same two settings; type 2 sends no credentials.
            if (authtype != 2L) {
                // not needed in Oauth case
                JSONObject credentials = new JSONObject();
                if (authtype == 0L) {
                    String u = settings.getString("ULSETT_z13");
                    String p = settings.getString("ULSETT_z14");
                    if (TextUtils.isEmpty(u) || TextUtils.isEmpty(p)) {
                        throw new UltralightAuthenticationException("No credentials!");
                    }
                    credentials.put("username", u);
                    credentials.put("password_sha1", p);
                } else if (authtype == 1L) {
                    String d = settings.getString("ULSETT_z13");
                    String i = settings.getString("ULSETT_z14");
                    if (TextUtils.isEmpty(d) || TextUtils.isEmpty(i)) {
                        throw new UltralightAuthenticationException("No license!");
                    }
                    credentials.put("domain", d);
                    credentials.put("id", i);
                } else {
                    // An unknown auth type is caught below, so the body keeps only request_apis
                    // and has neither client_name nor auth_type.
                    throw new JSONException("Could not specify a valid auth type.");
                }
                jsonObject.put("credentials", credentials);
            }

            jsonObject.put("client_name", userAgent);
            // Type 1 is reported as license, 2 as oauth2, and any other value as simple.
            jsonObject.put("auth_type", authtype == 1L
                    ? "license"
                    : authtype == 2L ? "oauth2" : "simple");
        } catch (final JSONException e) {
            e.getMessage();
        }
        return jsonObject;
    }

    /**
     * Converts each API level's ttl seconds into absolute expires and halfexpires milliseconds and
     * replaces settingsJson; any JSON error leaves the old tokens in place and returns false.
     * Example: ttl 600 at time T gives expires T + 600,000 and halfexpires T + 300,000.
     */
    private boolean parseTokens(final String json) {
        if (json == null) {
            return false;
        }

        try {
            final JSONObject root = new JSONObject(json);
            final JSONObject tmpJsonObject = new JSONObject();
            final JSONObject allowedApis = root.getJSONObject("allowed_apis");

            // parse allowed APIs and store tokens with a new fields "expires" and "halfexpires"
            Iterator<?> iterator = allowedApis.keys();
            while (iterator.hasNext()) {
                // for each context field
                String contextField = (String)iterator.next();
                JSONObject contextObj = allowedApis.getJSONObject(contextField);
                JSONObject tmpContextObj = new JSONObject();
                Iterator<?> contextIterator = contextObj.keys();
                while (contextIterator.hasNext()) {
                    // for each api-level field
                    String apiLevelField = (String) contextIterator.next();
                    JSONObject apiLevelObj = contextObj.getJSONObject(apiLevelField);

                    // create a new field "expires" which is current time + ttl seconds
                    long expires = System.currentTimeMillis() + apiLevelObj.getLong("ttl") * 1000;
                    long halfExpires = System.currentTimeMillis()
                            + (apiLevelObj.getLong("ttl") * 1000) / 2;
                    apiLevelObj.remove("ttl");
                    apiLevelObj.put("expires", expires);
                    apiLevelObj.put("halfexpires", halfExpires);
                    tmpContextObj.put(apiLevelField, apiLevelObj);
                }
                tmpJsonObject.put(contextField, tmpContextObj);
            }

            // The persisted form is written from allowedApis, and settingsJson is replaced only
            // after every entry has parsed.
            settings.setString("ULSETT_z18", allowedApis.toString());
            settingsJson = tmpJsonObject;
        } catch (final JSONException e) {
            e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Hands the collected request statistics to the scan result and resets them.
     */
    public final void flushStats(ScanResult scanResult) {
        // The first flush creates the ClientResponse; later flushes pass the counters to update on
        // the existing one.
        if (scanResult.scanInfo == null) {
            scanResult.scanInfo = new ClientResponse(statusCodes, requestCount, cachedCount,
                    errorCount, totalBytesOut, totalBytesIn, totalWait, retryCount,
                    totalSize, connectionTime, delayTime, requestTime);
        } else {
            scanResult.scanInfo.update(statusCodes, requestCount, cachedCount,
                    errorCount, totalBytesOut, totalBytesIn, totalWait, retryCount,
                    totalSize, connectionTime, delayTime, requestTime);
        }
        // Counters restart at zero, so each flush hands over only what accumulated since the
        // previous one.
        requestCount = 0L;
        cachedCount = 0L;
        errorCount = 0L;
        statusCodes.clear();
        totalBytesOut = 0L;
        requestTime = 0L;
        totalBytesIn = 0L;
        totalWait = 0L;
        retryCount = 0L;
        totalSize = 0L;
        reservedCount = 0L;
        connectionTime = 0L;
        delayTime = 0L;
    }
}
