/*
 * Stand-in for the DIS upload server (POST .../dis/v1/topic/<topic>/contentformat/<format>).
 * It takes an upload only with a bearer token the CCR stand-in issued (else 401) and stores the
 * uploaded JSON per topic path for the test to read.
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DisStandIn extends StandInServer {
    private final CcrStandIn ccr;
    public final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> paths = Collections.synchronizedList(new ArrayList<String>());

    public DisStandIn(CcrStandIn ccr) throws IOException {
        super();
        this.ccr = ccr;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        // the request target as sent: DisService's base URL ends in "/" and its topic path starts
        // with one, so the app asks for "//dis/v1/...", which getPath() would read as a host "dis"
        String path = exchange.getRequestURI().toString();
        if (!"POST".equals(exchange.getRequestMethod()) || !path.contains("/dis/v1/topic/")) {
            reply(exchange, 404, null);
            return;
        }
        String body = body(exchange);
        if (!ccr.isValid(bearer(exchange))) {
            reply(exchange, 401, "{\"error\": \"invalid token\"}");
            return;
        }
        paths.add(path);
        uploads.add(body);
        reply(exchange, 200, "{}");
    }
}
