/*
 * Sends one POST with the query's JSON and, for "simple" auth, a Basic header; the answer's
 * allowed_apis becomes a DoormanConfig, and every outcome sets the status that getStatus reads.
 */
package app.core;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the doorman at url for the tokens of a DoormanQuery. Status after execute: 1 ok, 2 the
 * server refused or answered something unreadable, 3 no connection, 4 the credentials were
 * refused (401/403).
 */
public final class DoormanRequest {
    private final String url;
    private final String userAgent;
    private final DoormanQuery query;
    private final SecureHttpClient transport;
    /**
     * 0 until execute has run.
     */
    private int status;

    public DoormanRequest(String url, String userAgent, DoormanQuery query, SecureHttpClient transport) {
        this.url = url;
        this.userAgent = userAgent;
        this.query = query;
        this.transport = transport;
    }

    public final int getStatus() {
        return this.status;
    }

    /**
     * The granted apis, or null when the request failed.
     */
    public final DoormanConfig execute() {
        HttpURLConnection conn = null;
        try {
            conn = this.transport.openConnection(new URL(this.url));
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", this.userAgent);
            if ("simple".equals(this.query.authType)) {
                // NO_WRAP keeps the encoded credentials on one line, as a header value must be.
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((this.query.username + ":" + this.query.password).getBytes("UTF-8"), Base64.NO_WRAP));
            }
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            out.write(this.query.toJson());
            // Closing the writer sends the body before the response code is read.
            out.close();
            int code = conn.getResponseCode();
            if (code == 401 || code == 403) {
                this.status = 4;
                return null;
            }
            if (code != 200) {
                this.status = 2;
                return null;
            }
            // getJSONObject throws when allowed_apis is missing, which lands in status 2.
            JSONObject answer = new JSONObject(StreamUtils.StreamReader.read(conn.getInputStream()));
            this.status = 1;
            return new DoormanConfig(answer.getJSONObject("allowed_apis"));
        } catch (JSONException e) {
            this.status = 2;
            return null;
        } catch (IOException e) {
            this.status = 3;
            return null;
        } finally {
            // Closed on every path, including the early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
