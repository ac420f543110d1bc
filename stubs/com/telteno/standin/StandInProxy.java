/*
 * Stand-in for the network path to the maker's servers (they can't be had here): an HTTPS proxy
 * on 127.0.0.1 on a free port. The app keeps its own server addresses; the device's proxy setting
 * (https.proxyHost/https.proxyPort, which HttpURLConnection follows) points it at this machine, and
 * each request that the app tunnels to a host is answered by the stand-in server routed to its
 * host and path. TLS ends here with the key that the build makes for the tests
 * (target/standin.p12), which the test JVM trusts.
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInProxy {
    private final ServerSocket proxy;
    private final HttpsServer gateway;
    private final Map<String, StandInServer> routes = new ConcurrentHashMap<>();

    public StandInProxy() throws Exception {
        gateway = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        gateway.setHttpsConfigurator(new HttpsConfigurator(StandInServer.tls()));
        gateway.createContext("/", exchange -> {
            try {
                String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
                StandInServer standIn = find(host + exchange.getRequestURI());
                if (standIn == null) {
                    StandInServer.reply(exchange, 404, null);
                } else {
                    standIn.handle(exchange);
                }
            } finally {
                exchange.close();
            }
        });
        gateway.start();
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        start(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    start(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** Answers the requests to the given host whose path starts as given, e.g. "a.gateway.example/ccr-login". */
    public StandInProxy route(String hostAndPath, StandInServer standIn) {
        routes.put(hostAndPath, standIn);
        return this;
    }

    public void stop() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        proxy.close();
        gateway.stop(0);
    }

    private StandInServer find(String hostAndPath) {
        String best = null;
        for (String route : routes.keySet()) {
            if (hostAndPath.startsWith(route) && (best == null || route.length() > best.length())) {
                best = route;
            }
        }
        return best == null ? null : routes.get(best);
    }

    private static void start(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /** CONNECT host:443, then the bytes go to and from the gateway, which ends the TLS. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket upstream = new Socket("127.0.0.1", gateway.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            int b;
            while (!head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1) {
                head.append((char) b);
            }
            String[] request = head.toString().split(" ");
            String host = request.length > 1 ? request[1].split(":")[0] : "";
            OutputStream out = c.getOutputStream();
            // Only CONNECT is served, and only for a host that some route names; a plain-HTTP
            // request gets 502 here, whereas an ordinary HTTP proxy would forward it.
            if (!"CONNECT".equals(request[0]) || !hasHost(host)) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            // The port in the CONNECT line is ignored, so every tunnel goes to the one local
            // gateway, whereas a real HTTPS proxy connects to the host and port that CONNECT
            // names.
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            start(() -> {
                copy(c, upstream);
                try {
                    upstream.shutdownOutput();
                } catch (IOException ignored) {
                }
            });
            copy(upstream, c);
        } catch (IOException ignored) {
            // the app closed the connection
        }
    }

    private boolean hasHost(String host) {
        for (String route : routes.keySet()) {
            if (route.startsWith(host + "/")) {
                return true;
            }
        }
        return false;
    }

    private static void copy(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // either side closed
        }
    }
}
