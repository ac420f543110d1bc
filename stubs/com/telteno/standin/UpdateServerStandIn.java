/*
 * Stand-in for the vendor's update / licence server (avs-web/AVS), which can't be had here. It
 * ALWAYS REFUSES a key: every request is answered 401 (invalid key), so no licence is ever granted
 * through it. It listens over TLS on 127.0.0.1 on a free port with a certificate made for it at
 * start (keytool of the running JDK), keeps every request it receives (path and form fields), and
 * the app reaches it only through its own settings (the server address in the stored info XML).
 * trustStore() is a key store holding its certificate, for a test to trust
 * (javax.net.ssl.trustStore / trustStorePassword "standin").
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServerStandIn {
    public static final String PASSWORD = "standin";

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
    private final File trustStore;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    public UpdateServerStandIn() throws IOException, GeneralSecurityException, InterruptedException {
        File dir = Files.createTempDirectory("update-standin").toFile();
        File keyStore = new File(dir, "server.p12");
        File certificate = new File(dir, "server.cer");
        trustStore = new File(dir, "trust.p12");
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "standin", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                "-file", certificate.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", certificate.getPath(),
                "-storetype", "PKCS12", "-keystore", trustStore.getPath(), "-storepass", PASSWORD);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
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

    public File trustStore() {
        return trustStore;
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> readFields(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        String text = exchange.getRequestURI().getRawQuery();
        text = (text == null ? "" : text + "&") + body.toString("UTF-8");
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

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        Collections.addAll(command, args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = process.getInputStream()) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output.toString("UTF-8"));
        }
    }
}
