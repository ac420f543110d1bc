/*
 * Stand-in for the analytics upload service (the data pipeline): POST
 * .../tenant/<tenant>/topic/analytics/contentformat/base-v2-client with a gzip-compressed JSON
 * array of events (one batch). It takes a request only with the API key that a test set (else
 * 401), unpacks the batch and keeps it if every event names the tenant of the path (else 400).
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class AnalyticsStandIn extends StandInServer {
    private static final Pattern PATH = Pattern.compile("/tenant/([^/]+)/topic/analytics/contentformat/base-v2-client");
    private final String apiKey;
    /** The batches received, in order. */
    public final List<JSONArray> batches = new CopyOnWriteArrayList<>();

    public AnalyticsStandIn(String apiKey) throws IOException {
        super();
        this.apiKey = apiKey;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
            reply(exchange, 404, null);
            return;
        }
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            reply(exchange, 401, null);
            return;
        }
        try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
            JSONArray batch = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < batch.length(); i++) {
                if (!path.group(1).equals(batch.getJSONObject(i).getString("tenant_id"))) {
                    reply(exchange, 400, null);
                    return;
                }
            }
            batches.add(batch);
            reply(exchange, 200, null);
        } catch (IOException | JSONException e) {
            reply(exchange, 400, null);
        }
    }
}
