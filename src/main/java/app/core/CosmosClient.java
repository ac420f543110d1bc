/*
 * Both requests go through open(), which attaches the bearer token and the JSON Accept header.
 * Each request runs in a two-attempt loop: a 401 triggers ccrFacade.requestAccessToken(), and only
 * a 200 from it allows a retry with the fresh token. getSettings hands a 200 body to the
 * ResponseCallback and only then saves the ETag in the SecureStore, while registerPushId sends the
 * push id as a JSON PUT. Every connection is disconnected in finally, and failures are reported as
 * the last status seen rather than thrown.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Cosmos family-rules gateway: reads the merged settings of this client and
 * registers its push id. Every request carries the CCR bearer token; a missing token is fetched
 * first, and a refused one (401) is renewed once. The ETag of the last settings is kept, so an
 * unchanged answer (304) is not handed on again.
 */
public final class CosmosClient {
    private final String url;
    private final CcrFacade ccrFacade;
    private final SecureStore<CacheKey> cache;
    private final SecureConnectionFactory connector;
    private final String userAgent;

    public CosmosClient(String url, CcrFacade ccrFacade, SecureStore<CacheKey> cache, SecureConnectionFactory connector, String userAgent) {
        this.url = url;
        this.ccrFacade = ccrFacade;
        this.cache = cache;
        this.connector = connector;
        this.userAgent = userAgent;
    }

    /**
     * GETs the settings; a 200 body goes to the callback. Forced requests send no ETag, so the
     * server answers with the full settings. Returns the HTTP status, or -1 when no request could
     * be made.
     */
    public final int getSettings(ResponseCallback callback, boolean forced) {
        // -1 survives only when open() returns null, or when the first attempt throws before any
        // status was read.
        int status = -1;
        // At most two passes; the second happens only after a 401 whose token renewal returned
        // 200.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection conn = null;
            try {
                conn = open();
                if (conn == null) {
                    return status;
                }
                String etag = this.cache.getString(CacheKey.SETTINGS_ETAG);
                // With no stored ETag the header is left out. A 304 answer falls through to the
                // status check below and is returned without calling the callback.
                if (!forced && etag != null && etag.length() != 0) {
                    conn.setRequestProperty("If-None-Match", etag);
                }
                status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    String body = read(conn.getInputStream());
                    callback.onResponse(body);
                    // The ETag is kept only once the handlers took the settings.
                    this.cache.putString(CacheKey.SETTINGS_ETAG, conn.getHeaderField("ETag"));
                    return status;
                }
                // Example: a 401 followed by a renewal returning 200 loops with the new token. A
                // second 401 renews again, then leaves the loop and returns 401.
                if (status != HttpURLConnection.HTTP_UNAUTHORIZED || this.ccrFacade.requestAccessToken() != 200) {
                    return status;
                }
            } catch (IOException e) {
                // After a first 401 and a renewal, a failure in the second pass returns 401 rather
                // than -1.
                return status;
            } catch (JSONException e) {
                // Settings the handlers refused leave the ETag unchanged, so they are fetched again.
                return status;
            } finally {
                // Runs on every return inside the try as well, so no connection is left open.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return status;
    }

    /**
     * PUTs the push id of this client, so that the server can announce settings changes by push.
     * Returns the HTTP status, or -1 when no request could be made.
     */
    public final int registerPushId(String pnsId) {
        int status = -1;
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection conn = null;
            try {
                conn = open();
                if (conn == null) {
                    return status;
                }
                conn.setRequestMethod("PUT");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // The body is written and the writer closed before getResponseCode sends the
                // request.
                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                out.write(new JSONObject().put("pns_id", pnsId).toString());
                out.close();
                status = conn.getResponseCode();
                if (status != HttpURLConnection.HTTP_UNAUTHORIZED || this.ccrFacade.requestAccessToken() != 200) {
                    return status;
                }
            } catch (IOException | JSONException e) {
                return status;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return status;
    }

    /**
     * Opens a connection with the bearer token, or returns null when no token can be had.
     */
    private HttpURLConnection open() throws IOException {
        // Only a missing or empty token is fetched up front. A stale token is sent as it is and
        // renewed through the 401 path of the callers.
        String token = this.ccrFacade.getAccessToken();
        if (token == null || token.length() == 0) {
            if (this.ccrFacade.requestAccessToken() != 200) {
                return null;
            }
            token = this.ccrFacade.getAccessToken();
        }
        HttpURLConnection conn = this.connector.openConnection(new URL(this.url), this.userAgent);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Accept", "application/json");
        return conn;
    }

    /**
     * Closes the stream even when reading fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            return StreamUtils.StreamReader.read(in);
        } finally {
            in.close();
        }
    }

    /**
     * Key ids for the SecureStore; SETTINGS_ETAG has id 0 and holds the ETag of the last settings
     * taken.
     */
    enum CacheKey implements HasId {
        SETTINGS_ETAG(0);

        private final int value;

        CacheKey(int value) {
            this.value = value;
        }

        @Override
        public final int getValue() {
            return this.value;
        }
    }
}
