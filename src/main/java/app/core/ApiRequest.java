/*
 * Sends one URL lookup as a JSON POST through the given SecureHttpClient and reports the outcome
 * twice: execute returns the answer body or an error text, and getStatus then gives the numeric
 * status. Each instance is built for one URL and keeps the status of its last execute; the
 * connection is always disconnected before execute returns.
 */
package app.core;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One URL lookup at the reputation endpoint that the doorman granted: a POST of
 * {"apikey": ..., "u1": "<url>"} with the granted headers. Status after execute: 1 ok (the answer
 * is returned), 2 the server failed, 3 no connection, 4 the key or session was refused (401/403).
 */
public final class ApiRequest {
    private final String apiKey;
    private final String endpoint;
    private final String url;
    private final String userAgent;
    private final Map<String, String> headers;
    private final SecureHttpClient transport;
    /**
     * 0 until execute has run.
     */
    private int status;

    public ApiRequest(String apiKey, String endpoint, String url, String userAgent, Map<String, String> headers, SecureHttpClient transport) {
        this.apiKey = apiKey;
        this.endpoint = endpoint;
        this.url = url;
        this.userAgent = userAgent;
        this.headers = headers;
        this.transport = transport;
    }

    public final int getStatus() {
        return this.status;
    }

    /**
     * The answer body on success, else the error text.
     */
    public final String execute() {
        HttpURLConnection conn = null;
        try {
            conn = this.transport.openConnection(new URL(this.endpoint));
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", this.userAgent);
            if (this.headers != null) {
                for (Map.Entry<String, String> header : this.headers.entrySet()) {
                    // Set after the defaults, so a granted header with the same name replaces
                    // Content-Type or User-Agent.
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            JSONObject body = new JSONObject();
            body.put("apikey", this.apiKey);
            body.put("u1", this.url);
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            out.write(body.toString());
            // The body is written and closed before getResponseCode, which sends the request and
            // waits for the answer.
            out.close();
            int code = conn.getResponseCode();
            if (code == 200) {
                // Set before the body is read; if that read throws an IOException the catch turns
                // the status into 3.
                this.status = 1;
                return StreamUtils.StreamReader.read(conn.getInputStream());
            }
            // Any other code counts as a server failure, e.g. 500 gives status 2 and the text
            // "HTTP 500".
            this.status = (code == 401 || code == 403) ? 4 : 2;
            return "HTTP " + code;
        } catch (IOException | JSONException e) {
            this.status = 3;
            return e.getMessage();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
