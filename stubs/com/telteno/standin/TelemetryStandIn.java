/*
 * Stand-in for the telemetry service (obus) that the scanner sends its statistics to: POST of a
 * JSON report to /obus/<api> with a bearer token the doorman stand-in issued (else 401). It keeps
 * every report it receives, by API name, for a test to read.
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TelemetryStandIn extends StandInServer {
    private final DoormanStandIn doorman;
    /** The reports received, each with its API name under "api". */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public TelemetryStandIn(DoormanStandIn doorman) throws IOException {
        super();
        this.doorman = doorman;
    }

    public String serviceUrl(String api) {
        return url() + "/obus/" + api;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/obus/")) {
            reply(exchange, 404, null);
            return;
        }
        if (!doorman.isIssued(bearer(exchange))) {
            reply(exchange, 401, null);
            return;
        }
        try {
            JSONObject report = new JSONObject(body(exchange));
            received.add(new JSONObject().put("api", path.substring(6)).put("report", report));
            reply(exchange, 200, "{}");
        } catch (JSONException e) {
            reply(exchange, 400, null);
        }
    }
}
