/*
 * Stand-in for the UPS profile service of a tenant (PUT .../ups/v1/tenants/<tenant>/pns_registrations
 * with {"pns_id": ...}). With a bearer token the CCR stand-in issued it stores the push id and
 * answers the name of the Safe profile a test set ({"safe_profile_name": ...}); otherwise 401.
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UpsStandIn extends StandInServer {
    private final CcrStandIn ccr;
    public volatile String profileName;
    public final List<String> pnsIds = Collections.synchronizedList(new ArrayList<String>());

    public UpsStandIn(CcrStandIn ccr) throws IOException {
        super();
        this.ccr = ccr;
    }

    /** The service URL of a tenant, as the app builds it. */
    public String tenantUrl(String tenant) {
        return url() + "/ups/v1/tenants/" + tenant + "/";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"PUT".equals(exchange.getRequestMethod()) || !path.startsWith("/ups/v1/tenants/") || !path.endsWith("/pns_registrations")) {
            reply(exchange, 404, null);
            return;
        }
        String body = body(exchange);
        if (!ccr.isValid(bearer(exchange))) {
            reply(exchange, 401, null);
            return;
        }
        try {
            pnsIds.add(new JSONObject(body).getString("pns_id"));
            reply(exchange, 200, new JSONObject().put("safe_profile_name", profileName).toString());
        } catch (JSONException e) {
            reply(exchange, 400, null);
        }
    }
}
