/*
 * Stand-in for the push registrar (POST .../api/pns/client/register/v1/<tenant>/subscribe and
 * /unsubscribe, JSON bodies as the app sends them). Subscribing stores the device token under a
 * push client id (pns_id) and answers {"pns_id": ...}; a device that subscribes with its old token
 * keeps its id. Unsubscribing removes the token.
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PushRegistrarStandIn extends StandInServer {
    /** device token -> pns_id */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();

    public PushRegistrarStandIn() throws IOException {
        super();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/api/pns/client/register/v1/")) {
            reply(exchange, 404, null);
            return;
        }
        try {
            JSONObject request = new JSONObject(body(exchange));
            String token = request.optString("device_token");
            if (token.isEmpty()) {
                reply(exchange, 400, null);
            } else if (path.endsWith("/subscribe")) {
                String pnsId = registrations.remove(request.optString("old_device_token"));
                if (pnsId == null) {
                    pnsId = registrations.get(token);
                }
                if (pnsId == null) {
                    pnsId = UUID.randomUUID().toString();
                }
                registrations.put(token, pnsId);
                reply(exchange, 200, new JSONObject().put("pns_id", pnsId).toString());
            } else if (path.endsWith("/unsubscribe")) {
                reply(exchange, registrations.remove(token) != null ? 200 : 404, "{}");
            } else {
                reply(exchange, 404, null);
            }
        } catch (JSONException e) {
            reply(exchange, 400, null);
        }
    }
}
