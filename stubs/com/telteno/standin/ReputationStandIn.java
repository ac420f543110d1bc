/*
 * Stand-in for the URL reputation server (the "lorsp"/"ur" api that the doorman grants; the
 * maker's server can't be had here). It answers POST {"apikey": ..., "u1": "<url>"} with
 * {"u1": {"c": {<category>: <score>, ...}, "ttl": "<ms>"}} from the list of URLs, scores and
 * categories it holds below (matched on the URL as the client sends it: scheme, host, port and
 * path). A URL not on the list gets no categories; a wrong api key gets 403.
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

public final class ReputationStandIn extends StandInServer {
    /** url -> its categories and scores ("safe" -100 harmful .. 100 safe; others 0..100) */
    public final Map<String, String> urls = new ConcurrentHashMap<>();
    /** the URLs asked for, in order */
    public final List<String> lookups = new CopyOnWriteArrayList<>();
    private final String apiKey;

    public ReputationStandIn(String apiKey) throws IOException {
        super();
        this.apiKey = apiKey;
        urls.put("http://harmful.example/", "{\"safe\": -80}");
        urls.put("http://harmful.example/login", "{\"safe\": -100}");
        urls.put("https://bank.example/", "{\"safe\": 90, \"fso_safe\": 90, \"fso_banking\": 100}");
        urls.put("http://safe.example/", "{\"safe\": 80, \"news\": 60}");
        urls.put("http://adult.example/", "{\"safe\": 40, \"adult\": 100}");
        urls.put("http://casino.example/", "{\"safe\": 20, \"gambling\": 90}");
    }

    /** The granted description of the api, as the doorman stand-in hands it out. */
    public String doormanDescription() {
        return "{\"ur\": {\"ttl\": 3600, \"service_url\": \"" + url() + "/lorsp/ur\", \"params\": {\"apikey\": \"" + apiKey + "\"}}}";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/lorsp/ur")) {
            reply(exchange, 404, null);
            return;
        }
        try {
            JSONObject request = new JSONObject(body(exchange));
            if (!apiKey.equals(request.optString("apikey"))) {
                reply(exchange, 403, null);
                return;
            }
            String url = request.getString("u1");
            lookups.add(url);
            String categories = urls.get(url);
            JSONObject answer = new JSONObject()
                    .put("c", categories == null ? new JSONObject() : new JSONObject(categories))
                    .put("ttl", "600000");
            reply(exchange, 200, new JSONObject().put("u1", answer).toString());
        } catch (JSONException e) {
            reply(exchange, 400, null);
        }
    }
}
