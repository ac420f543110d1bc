/*
 * Stand-in for the doorman service-discovery server (POST .../doorman/v1/tokens with
 * {"services": {"<name>": <version>}}). It takes the app's simple credentials (Basic) that a test
 * set, or a bearer token the CCR stand-in issued, else 401. For each requested service it answers
 * the description a test set under "allowed_apis", and lists unknown services in "denies_apis".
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
import java.util.concurrent.ConcurrentHashMap;

public final class DoormanStandIn extends StandInServer {
    private final CcrStandIn ccr;
    private volatile String credentials;
    /** service name -> its description (JSON) */
    public final Map<String, String> services = new ConcurrentHashMap<>();

    public DoormanStandIn(CcrStandIn ccr) throws IOException {
        super();
        this.ccr = ccr;
    }

    public void setCredentials(String username, String password) {
        credentials = username + ":" + password;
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
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean basicOk = auth != null && auth.startsWith("Basic ") && credentials != null
                && credentials.equals(new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8));
        if (!basicOk && !ccr.isValid(bearer(exchange))) {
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
}
