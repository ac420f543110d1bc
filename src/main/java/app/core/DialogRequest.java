/*
 * Holds an immutable download progress report, and nests the UPS profile request: Request checks
 * its arguments and builds a Client on the shared SecureConnectionFactory, and Client.register
 * gets a CCR token, PUTs the push id and reports through the UpdateCallback.
 */
package app.core;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One download progress report for the progress dialog: the update manager's state and the bytes
 * written so far out of the expected total.
 */
public final class DialogRequest {
    public final int state;
    public final int downloadedBytes;
    public final int totalBytes;

    public DialogRequest(int state, int downloadedBytes, int totalBytes) {
        this.state = state;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
    }

    /**
     * Request to the UPS profile service of a tenant: registers this client's push id and gets the
     * name of the Safe profile the client belongs to.
     */
    public static final class Request {
        public final Client client;

        /**
         * Missing arguments fail at once with a NullPointerException naming the parameter.
         */
        public Request(Context context, String url, CcrFacade ccrFacade, String userAgent) {
            if (url == null) {
                throw new NullPointerException("upsUrl");
            } else if (ccrFacade == null) {
                throw new NullPointerException("ccrClient");
            }
            this.client = new Client(url, ccrFacade, SecureConnectionFactory.getInstance(), userAgent);
        }

        /**
         * PUTs {"pns_id": ...} to "pns_registrations" under the service URL with the CCR bearer
         * token; a refused token (401) is renewed once. A 200 answer gives the profile name
         * ("safe_profile_name") to onDataReceived, any other failure goes to onErrorReceived.
         */
        public static final class Client {
            private final String url;
            private final CcrFacade ccrFacade;
            private final SecureConnectionFactory connector;
            private final String userAgent;

            Client(String url, CcrFacade ccrFacade, SecureConnectionFactory connector, String userAgent) {
                this.url = url;
                this.ccrFacade = ccrFacade;
                this.connector = connector;
                this.userAgent = userAgent;
            }

            /**
             * Returns the last HTTP status, or the token request's status when no token could be
             * had; it stays -1 when an exception came before any answer.
             */
            public final int register(String pnsId, UpdateCallback callback) {
                int status = -1;
                try {
                    // At most two rounds, so a token refused once is renewed and tried again, but
                    // never more.
                    for (int attempt = 0; attempt < 2; attempt++) {
                        String token = this.ccrFacade.getAccessToken();
                        if (token == null || token.length() == 0) {
                            status = this.ccrFacade.requestAccessToken();
                            if (status != 200) {
                                callback.onErrorReceived("No access token: " + status);
                                return status;
                            }
                            token = this.ccrFacade.getAccessToken();
                        }
                        // The path is appended directly, so url must end with a separator.
                        HttpURLConnection conn = this.connector.openConnection(new URL(this.url + "pns_registrations"), this.userAgent);
                        try {
                            conn.setRequestMethod("PUT");
                            conn.setRequestProperty("Authorization", "Bearer " + token);
                            conn.setRequestProperty("Content-Type", "application/json");
                            conn.setDoOutput(true);
                            // The body is written as UTF-8 JSON and the writer closed before the
                            // response code is read, which sends the request.
                            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                            out.write(new JSONObject().put("pns_id", pnsId).toString());
                            out.close();
                            status = conn.getResponseCode();
                            if (status == 200) {
                                String body = StreamUtils.StreamReader.read(conn.getInputStream());
                                // A missing profile name is passed on as null.
                                callback.onDataReceived(new JSONObject(body).optString("safe_profile_name", null));
                                return status;
                            }
                        } finally {
                            // Runs before the return above as well, so the connection is closed on
                            // success and failure alike.
                            conn.disconnect();
                        }
                        // Only a 401 followed by a successful renewal goes round again; e.g. 401
                        // then renewal 200 retries with the new token, while 500, or 401 with
                        // renewal 503, stops.
                        if (status != 401 || this.ccrFacade.requestAccessToken() != 200) {
                            break;
                        }
                    }
                    // A 304 ends without calling either callback.
                    if (status != 304) {
                        callback.onErrorReceived("UPS registration failed: " + status);
                    }
                } catch (IOException | JSONException e) {
                    callback.onErrorReceived(e.getMessage());
                }
                return status;
            }
        }
    }
}
