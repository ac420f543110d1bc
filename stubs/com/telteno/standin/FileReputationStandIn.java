/*
 * Stand-in for the file reputation service (lorsp "fr") that the scanner asks about the SHA-1s of
 * files its engine doesn't know: POST of SHA-1s, one a line, with a bearer token the doorman
 * stand-in issued (else 401). It answers from the SHA-1s it holds as data (the EICAR test file and
 * what a test adds): {"<sha1>": {"fso_r": state, "gen_r": state, "ttls": seconds, "infname2": name}}
 * (state 100 malware, 0 clean); a SHA-1 it doesn't know gets state -1 and no TTL.
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileReputationStandIn extends StandInServer {
    public static final int MALWARE = 100;
    public static final int CLEAN = 0;

    private final DoormanStandIn doorman;
    /** sha1 -> {state, name} */
    private final Map<String, Object[]> known = new ConcurrentHashMap<>();
    /** TTL in seconds that the answers give for known files. */
    public volatile int ttl = 3600;
    /** Every SHA-1 asked about, in order. */
    public final List<String> asked = new CopyOnWriteArrayList<>();

    public FileReputationStandIn(DoormanStandIn doorman) throws IOException {
        super();
        this.doorman = doorman;
        know("3395856ce81f2b7382dee72602f798b642f14140", MALWARE, "EICAR-Test-File");
    }

    public void know(String sha1, int state, String name) {
        known.put(sha1.toLowerCase(), new Object[] {state, name});
    }

    public String serviceUrl() {
        return url() + "/lorsp/fr";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/lorsp/fr")) {
            reply(exchange, 404, null);
            return;
        }
        if (!doorman.isIssued(bearer(exchange))) {
            reply(exchange, 401, null);
            return;
        }
        try {
            JSONObject answer = new JSONObject();
            for (String line : body(exchange).split("\n")) {
                String sha1 = line.trim();
                if (sha1.isEmpty()) {
                    continue;
                }
                asked.add(sha1.toLowerCase());
                Object[] entry = known.get(sha1.toLowerCase());
                JSONObject file = new JSONObject();
                if (entry == null) {
                    file.put("fso_r", -1).put("gen_r", -1);
                } else {
                    file.put("fso_r", entry[0]).put("gen_r", entry[0]).put("ttls", ttl);
                    if (entry[1] != null) {
                        file.put("infname2", entry[1]);
                    }
                }
                answer.put(sha1, file);
            }
            reply(exchange, 200, answer.toString());
        } catch (JSONException e) {
            reply(exchange, 400, null);
        }
    }
}
