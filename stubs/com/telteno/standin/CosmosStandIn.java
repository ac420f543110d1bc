/*
 * Stand-in for the Cosmos family-rules gateway (.../cosmos/client-api/v3/clients/me/products/safe).
 * GET answers the rules JSON a test set, with an ETag; a request whose If-None-Match is the current
 * ETag gets 304. PUT {"pns_id": ...} stores the client's push id. Every request needs a bearer
 * token the CCR stand-in issued (else 401).
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public final class CosmosStandIn extends StandInServer {
    private final CcrStandIn ccr;
    private String rules;
    private int version;
    public volatile String pnsId;
    public volatile int settingsRequests;

    public CosmosStandIn(CcrStandIn ccr) throws IOException {
        super();
        this.ccr = ccr;
    }

    /** Sets the rules the server holds; each change gets a new ETag. */
    public synchronized void setRules(String json) {
        rules = json;
        version++;
    }

    public String settingsUrl() {
        return url() + "/cosmos/client-api/v3/clients/me/products/safe";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/cosmos/client-api/v3/clients/me/products/safe")) {
            reply(exchange, 404, null);
            return;
        }
        String body = body(exchange);
        if (!ccr.isValid(bearer(exchange))) {
            reply(exchange, 401, null);
            return;
        }
        if ("PUT".equals(exchange.getRequestMethod())) {
            try {
                pnsId = new JSONObject(body).getString("pns_id");
                reply(exchange, 200, "{}");
            } catch (JSONException e) {
                reply(exchange, 400, null);
            }
            return;
        }
        String current;
        String etag;
        synchronized (this) {
            current = rules;
            etag = "\"v" + version + "\"";
        }
        settingsRequests++;
        if (current == null) {
            reply(exchange, 404, null);
        } else if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            // A 304 comes only when the If-None-Match header equals the current ETag exactly. A
            // list of tags, a weak W/ tag or "*" gets the full 200 answer here, whereas HTTP
            // counts any matching tag in the list, or "*", as a match for a GET and answers 304.
            reply(exchange, 304, null);
        } else {
            exchange.getResponseHeaders().set("ETag", etag);
            reply(exchange, 200, current);
        }
    }
}
