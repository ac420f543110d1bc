/*
 * One-shot request: execute picks the Authorization header, fetching a CCR token first when none
 * is cached, POSTs the services map as JSON and parses a 200 reply; the caller then reads
 * responseCode and content from the returned instance.
 */
package app.core;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the doorman for the information of the named services: a POST of
 * {"services": {"<name>": <version>, ...}}. Enterprise clients authenticate with the CCR bearer
 * token, all others with the app's simple credentials (Basic). The JSON of a 200 answer is kept
 * in content; any failure leaves content null.
 */
public final class ServiceInformationRequest {
    private final String url;
    private final CcrFacade ccrFacade;
    private final SecureConnectionFactory connector;
    private final String userAgent;
    private final String username;
    private final String password;
    public JSONObject content;
    /**
     * Stays -1 when no HTTP status was reached, e.g. when the connection failed.
     */
    public int responseCode = -1;

    public ServiceInformationRequest(String url, CcrFacade ccrFacade, SecureConnectionFactory connector, String userAgent, String username, String password) {
        this.url = url;
        this.ccrFacade = ccrFacade;
        this.connector = connector;
        this.userAgent = userAgent;
        this.username = username;
        this.password = password;
    }

    public final ServiceInformationRequest execute(Map<String, Integer> services) {
        HttpURLConnection conn = null;
        try {
            String authorization;
            if (this.ccrFacade != null) {
                String token = this.ccrFacade.getAccessToken();
                if (token == null || token.length() == 0) {
                    // Without a cached token, the token request's status becomes responseCode;
                    // anything but 200 returns with content left unset.
                    this.responseCode = this.ccrFacade.requestAccessToken();
                    if (this.responseCode != 200) {
                        return this;
                    }
                    token = this.ccrFacade.getAccessToken();
                }
                authorization = "Bearer " + token;
            } else {
                // NO_WRAP keeps the header on one line; user u and password p give "Basic dTpw".
                authorization = "Basic " + Base64.encodeToString((this.username + ":" + this.password).getBytes("UTF-8"), Base64.NO_WRAP);
            }
            conn = this.connector.openConnection(new URL(this.url), this.userAgent);
            // Everything about the request must be set before getOutputStream opens the
            // connection.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", authorization);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            // E.g. a map of scan to 3 is sent as {"services":{"scan":3}}.
            out.write(new JSONObject().put("services", new JSONObject(services)).toString());
            out.close();
            this.responseCode = conn.getResponseCode();
            if (this.responseCode == 200) {
                this.content = new JSONObject(StreamUtils.StreamReader.read(conn.getInputStream()));
            }
        } catch (IOException | JSONException e) {
            // responseCode keeps the status already reached, so a 200 with unparseable JSON
            // reports 200 with no content.
            this.content = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return this;
    }
}
