/*
 * Stand-in for the CCR login server (POST .../ccr-login/token with
 * {"client_uuid": ..., "client_password": ...}). It knows the clients a test adds, issues a new
 * access token to a known client ({"access_token": ...}) and refuses any other with 403. Other
 * stand-ins ask it whether a bearer token is one it issued; a test can revoke tokens.
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CcrStandIn extends StandInServer {
    private final Map<String, String> clients = Collections.synchronizedMap(new HashMap<String, String>());
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

    public CcrStandIn() throws IOException {
        super();
    }

    public void addClient(String uuid, String password) {
        clients.put(uuid, password);
    }

    public boolean isValid(String token) {
        return token != null && tokens.contains(token);
    }

    public void revokeTokens() {
        tokens.clear();
    }

    /** The token URL the app's settings point at. */
    public String tokenUrl() {
        return url() + "/ccr-login/token";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/ccr-login/token")) {
            reply(exchange, 404, null);
            return;
        }
        try {
            JSONObject request = new JSONObject(body(exchange));
            String password = clients.get(request.optString("client_uuid"));
            if (password == null || !password.equals(request.optString("client_password"))) {
                reply(exchange, 403, "{\"error\": \"unknown client\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply(exchange, 200, new JSONObject().put("access_token", token).toString());
        } catch (JSONException e) {
            reply(exchange, 400, null);
        }
    }
}
