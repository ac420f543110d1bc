/*
 * Stand-in for the remote settings server (the maker's server can't be had here; the info XML of
 * the update answer names its two addresses). GET .../file?KEY=...&FILE_ID=... answers the SyncML
 * settings file that a test handed it under that file id (404 for another id); POST
 * .../response?KEY=...&FILE_ID=...&APPLY_STATUS=... is an acknowledgement, which it keeps.
 */
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RemoteSettingsStandIn extends StandInServer {
    /** file id -> SyncML settings file */
    public final Map<String, String> files = new ConcurrentHashMap<>();
    /** the file ids asked for, in order */
    public final List<String> downloads = new CopyOnWriteArrayList<>();
    /** the parameters of each acknowledgement received */
    public final List<Map<String, String>> acknowledgements = new CopyOnWriteArrayList<>();

    public RemoteSettingsStandIn() throws IOException {
        super();
    }

    public String fileUrl() {
        return url() + "/remotesettings/file";
    }

    public String responseUrl() {
        return url() + "/remotesettings/response";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = UpdateServerStandIn.readFields(exchange);
        if ("GET".equals(exchange.getRequestMethod()) && path.equals("/remotesettings/file")) {
            downloads.add(String.valueOf(fields.get("FILE_ID")));
            String file = files.get(String.valueOf(fields.get("FILE_ID")));
            reply(exchange, file == null ? 404 : 200, file);
        } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/remotesettings/response")) {
            acknowledgements.add(fields);
            reply(exchange, 200, null);
        } else {
            reply(exchange, 404, null);
        }
    }
}
