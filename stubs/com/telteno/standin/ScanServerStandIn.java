/*
 * Stand-in for the cloud scan service (scan "fso_rest") that gets the files the reputation service
 * doesn't know: multipart POST with a bearer token the doorman stand-in issued (else 401). A post
 * that carries only the "metadata" part gets the verdict it already has for that SHA-1, else the
 * request to upload the sample; a post with the "sample" part is scanned for the signatures it holds
 * (the EICAR test string and what a test adds), in the file itself and in each entry of a zip (APK),
 * and answered {"scan_result": "infected"|"clean", "infection_name", "caching_info": {"ttl"}}.
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ScanServerStandIn extends StandInServer {
    private final DoormanStandIn doorman;
    /** signature -> infection name */
    private final Map<String, String> signatures = new ConcurrentHashMap<>();
    /** sha1 -> infection name, or "" for clean: the verdicts given so far */
    private final Map<String, String> verdicts = new ConcurrentHashMap<>();
    /** TTL in seconds that the verdicts give. */
    public volatile int ttl = 3600;
    /** SHA-1 of every sample uploaded, in order. */
    public final List<String> uploads = new CopyOnWriteArrayList<>();

    public ScanServerStandIn(DoormanStandIn doorman) throws IOException {
        super();
        this.doorman = doorman;
        addSignature("X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*", "EICAR-Test-File");
    }

    public void addSignature(String signature, String infectionName) {
        signatures.put(signature, infectionName);
    }

    public String serviceUrl() {
        return url() + "/scan/fso_rest";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/scan/fso_rest")) {
            reply(exchange, 404, null);
            return;
        }
        if (!doorman.isIssued(bearer(exchange))) {
            reply(exchange, 401, null);
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            reply(exchange, 400, null);
            return;
        }
        Map<String, byte[]> parts = parts(exchange.getRequestBody().readAllBytes(), type.substring(at + 9));
        try {
            JSONObject metadata = new JSONObject(new String(parts.get("metadata"), StandardCharsets.UTF_8));
            byte[] sample = parts.get("sample");
            String name;
            if (sample != null) {
                String sha1 = sha1(sample);
                uploads.add(sha1);
                name = scan(sample);
                verdicts.put(sha1, name == null ? "" : name);
            } else {
                name = verdicts.get(metadata.optString("sha1").toLowerCase());
                if (name == null) {
                    reply(exchange, 200, new JSONObject().put("request_actions",
                            new JSONArray().put(new JSONObject().put("action", "upload_sample"))).toString());
                    return;
                }
                name = name.isEmpty() ? null : name;
            }
            JSONObject answer = new JSONObject().put("scan_result", name == null ? "clean" : "infected")
                    .put("caching_info", new JSONObject().put("ttl", ttl));
            if (name != null) {
                answer.put("infection_name", name);
            }
            reply(exchange, 200, answer.toString());
        } catch (JSONException | NullPointerException e) {
            reply(exchange, 400, null);
        }
    }

    /** The infection name of the first signature found in the bytes or in a zip entry, or null. */
    private String scan(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        for (Map.Entry<String, String> signature : signatures.entrySet()) {
            if (text.contains(signature.getKey())) {
                return signature.getValue();
            }
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    String found = scan(readAll(zip));
                    if (found != null) {
                        return found;
                    }
                }
            }
        } catch (IOException e) {
            // not a zip, or a broken one: only its bytes were scanned
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The parts of a multipart/form-data body by their name. */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length();
            if (text.startsWith("--", headersStart)) {
                break;
            }
            int contentStart = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            if (contentStart < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headersStart, contentStart);
            int name = headers.indexOf("name=\"");
            if (name >= 0) {
                String key = headers.substring(name + 6, headers.indexOf('"', name + 6));
                parts.put(key, text.substring(contentStart + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            start = next + 2;
        }
        return parts;
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
