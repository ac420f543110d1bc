/*
 * Stand-in for the doorman service-discovery server (POST .../doorman/v1/tokens with
 * {"services": {"<name>": <version>}}). It takes the app's simple credentials (Basic) that a test
 * set, or a bearer token the CCR stand-in issued, else 401. For each requested service it answers
 * the description a test set under "allowed_apis", and lists unknown services in "denies_apis".
 * The scanner asks the same service in its own form ({"request_apis": {"<context>": {"version": n}},
 * "credentials": {"username", "password_sha1"}, "auth_type": "simple"}): for the user and password
 * SHA-1 that a test set it issues a fresh bearer token per API of each granted context (the APIs
 * and their service_url a test set in services under the context's name), with its TTL; other
 * credentials get 401. The scanner's other stand-ins ask isIssued() about the tokens they see.
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class DoormanStandIn extends StandInServer {
    private final CcrStandIn ccr;
    private volatile String credentials;
    /** service name -> its description (JSON) */
    public final Map<String, String> services = new ConcurrentHashMap<>();
    private volatile String scannerCredentials;
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    /** TTL in seconds of the scanner tokens issued from now on. */
    public volatile int tokenTtl = 3600;
    /** Scanner token requests received (granted or refused). */
    public final AtomicInteger tokenRequests = new AtomicInteger();

    public DoormanStandIn(CcrStandIn ccr) throws IOException {
        super();
        this.ccr = ccr;
    }

    public void setCredentials(String username, String password) {
        credentials = username + ":" + password;
    }

    /** The scanner's simple credentials: user name and SHA-1 of the password. */
    public void setScannerCredentials(String username, String passwordSha1) {
        scannerCredentials = username + ":" + passwordSha1;
    }

    public boolean isIssued(String token) {
        return token != null && issued.contains(token);
    }

    /** Drops every scanner token issued so far, as when they lapse on the server. */
    public void revokeTokens() {
        issued.clear();
    }

    public String tokensUrl() {
        return url() + "/doorman/v1/tokens";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/doorman/v1/tokens")) {
            reply(exchange, 404, null);
            return;
        }
        String body = body(exchange);
        if (body.contains("\"request_apis\"")) {
            issueScannerTokens(exchange, body);
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean basicOk = auth != null && auth.startsWith("Basic ") && credentials != null
                && credentials.equals(new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8));
        if (!basicOk && (ccr == null || !ccr.isValid(bearer(exchange)))) {
            reply(exchange, 401, null);
            return;
        }
        try {
            JSONObject requested = new JSONObject(body).getJSONObject("services");
            JSONObject allowed = new JSONObject();
            JSONArray denied = new JSONArray();
            for (Iterator<String> names = requested.keys(); names.hasNext(); ) {
                String name = names.next();
                String description = services.get(name);
                if (description != null) {
                    allowed.put(name, new JSONObject(description));
                } else {
                    denied.put(name);
                }
            }
            reply(exchange, 200, new JSONObject().put("allowed_apis", allowed).put("denies_apis", denied).toString());
        } catch (JSONException e) {
            reply(exchange, 400, null);
        }
    }

    private void issueScannerTokens(HttpExchange exchange, String body) throws IOException {
        tokenRequests.incrementAndGet();
        try {
            JSONObject request = new JSONObject(body);
            JSONObject given = request.optJSONObject("credentials");
            String presented = given == null ? null : given.optString("username") + ":" + given.optString("password_sha1");
            if (!"simple".equals(request.optString("auth_type")) || scannerCredentials == null
                    || !scannerCredentials.equals(presented)) {
                reply(exchange, 401, null);
                return;
            }
            JSONObject requested = request.getJSONObject("request_apis");
            JSONObject allowed = new JSONObject();
            for (Iterator<String> contexts = requested.keys(); contexts.hasNext(); ) {
                String context = contexts.next();
                String description = services.get(context);
                if (description == null) {
                    continue;
                }
                JSONObject apis = new JSONObject(description);
                for (Iterator<String> names = apis.keys(); names.hasNext(); ) {
                    JSONObject api = apis.getJSONObject(names.next());
                    String token = UUID.randomUUID().toString();
                    issued.add(token);
                    api.put("ttl", tokenTtl);
                    api.put("headers", new JSONObject().put("Authorization", "Bearer " + token));
                }
                allowed.put(context, apis);
            }
            reply(exchange, 200, new JSONObject().put("allowed_apis", allowed).toString());
        } catch (JSONException e) {
            reply(exchange, 400, null);
        }
    }
}
