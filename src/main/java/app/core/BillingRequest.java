/*
 * Talks to the purchase server over HTTP. newRequest picks the concrete subclass, which implements
 * product-list parsing and purchase checking, and both can use the shared request helper. request
 * builds the address from host, method and an optional uuid query, sends the session token as a
 * bearer header, and either posts a JSON body or issues a GET. It then reads the whole reply and
 * parses it as one JSON object. Every transport, status or parse failure surfaces as an
 * IabException with a numeric code, so callers handle a single exception type.
 */
package app.core;

import com.telteno.billing.v3.IabException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purchase server's side of in-app billing: which products are offered, and the check of a
 * purchase against the licence.
 */
public abstract class BillingRequest {
    /**
     * The connection fields are set once by the constructor and never change; request prepends
     * host to every method name.
     */
    public final String host;
    public final String authToken;
    public final String sessionToken;
    public final String uuid;
    public boolean enableLog;
    /**
     * Subscription length, quota and type of each product, filled by the product list.
     */
    public Map<String, Map<String, String>> productDetails;

    /**
     * Protected, so instances come only from newRequest or from subclasses.
     */
    protected BillingRequest(String host, String authToken, String sessionToken, String uuid) {
        this.host = host;
        this.authToken = authToken;
        this.sessionToken = sessionToken;
        this.uuid = uuid;
    }

    /**
     * A request to the purchase server at the given address; type 2 is the licence-verifying
     * server of this app.
     */
    public static BillingRequest newRequest(String host, int type, String authToken, String sessionToken, String uuid) {
        // Any type other than 2 fails at once rather than answering null, so a caller never holds
        // a request it cannot use.
        if (type != 2) {
            throw new IllegalArgumentException("unknown billing server type: " + type);
        }
        return new VerifyPurchaseRequest(host, authToken, sessionToken, uuid);
    }

    /**
     * Declared to throw IabException, the same type request throws, so a subclass can let
     * request's failures pass straight through.
     */
    protected abstract List<String> parseProductList() throws IabException;

    protected abstract boolean verifyPurchase(String signedData, String signature, String licenseKey);

    /**
     * Calls one method of the server: a GET without body, else a POST of the JSON body; the uuid,
     * when given, goes into the query. Answers the reply's JSON object.
     */
    protected final JSONObject request(String method, JSONObject body, String uuid) throws IabException {
        HttpURLConnection connection = null;
        try {
            // A slash is added only when host lacks one: host "h" with method "m" gives "h/m", and
            // host "h/" gives the same.
            String address = host + (host.endsWith("/") ? "" : "/") + method;
            if (uuid != null) {
                // Encoding keeps characters such as '&' or '=' in the uuid from splitting the
                // query.
                address += "?uuid=" + URLEncoder.encode(uuid, "UTF-8");
            }
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestProperty("Accept", "application/json");
            // With no session token, the call goes out without any Authorization header.
            if (sessionToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
            }
            // With no body the connection stays at HttpURLConnection's default GET; setDoOutput is
            // what lets the body be written.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            // getResponseCode sends the request and waits for the status; anything but 200, other
            // 2xx codes included, is treated as a failure.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IabException(-2001, "server answered " + status + " for " + method);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                // Reads until end of stream, so a reply that arrives in several chunks is fully
                // buffered before parsing.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // The reply must be a single JSON object; an array or plain text raises JSONException,
            // which is mapped below.
            return new JSONObject(text.toString("UTF-8"));
        } catch (IOException e) {
            // Network failures share code -2001 with a non-200 status, while a reply that is not
            // valid JSON gets -2002.
            throw new IabException(-2001, e.toString());
        } catch (JSONException e) {
            throw new IabException(-2002, e.toString());
        } finally {
            // Runs on every path, so the connection is released after success, a bad status or an
            // exception; it is null only when opening failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
