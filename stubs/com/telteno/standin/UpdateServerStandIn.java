/*
 * Stand-in for the vendor's update / licence server (avs-web/AVS), which can't be had here. It
 * ALWAYS REFUSES a key: every request is answered 401 (invalid key), so no licence is ever granted
 * through it. It listens over TLS on 127.0.0.1 on a free port with the key that the build makes for
 * the tests (StandInServer.tls()), keeps every request it receives (path and form fields), and the
 * app reaches it only through its own settings (the server address in the stored info XML).
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UpdateServerStandIn {
    /**
     * One request as received: its path and query, and its form fields.
     */
    public static final class Request {
        public final String path;
        public final Map<String, String> fields;

        Request(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }
    }

    private final HttpsServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    public UpdateServerStandIn() throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandInServer.tls()));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(new Request(exchange.getRequestURI().toString(), readFields(exchange)));
                // every key is refused as invalid
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * The server's address as the info XML names it, e.g. "127.0.0.1:41234/avs-web/AVS".
     */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort() + "/avs-web/AVS";
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> readFields(HttpExchange exchange) throws IOException {
        String text = exchange.getRequestURI().getRawQuery();
        text = (text == null ? "" : text + "&") + StandInServer.body(exchange);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return fields;
    }
}
