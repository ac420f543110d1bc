/*
 * Reads per-api settings from the allowed_apis JSON through a shared two-level lookup by context
 * and api; every getter returns a default instead of throwing when a level is missing.
 */
package app.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The "allowed_apis" of a doorman answer: per context and api its ttl in seconds, service_url,
 * headers and params, e.g. {"lorsp": {"ur": {"ttl": 3600, "service_url": ..., "params": {...}}}}.
 */
public final class DoormanConfig {
    private final JSONObject allowedApis;

    public DoormanConfig(JSONObject allowedApis) {
        this.allowedApis = allowedApis;
    }

    /**
     * Null when either the context or the api under it is absent or not an object.
     */
    private JSONObject api(String context, String api) {
        JSONObject apis = this.allowedApis.optJSONObject(context);
        return apis == null ? null : apis.optJSONObject(api);
    }

    /**
     * The ttl of the api in seconds, 0 when the api was not granted.
     */
    public final long getRefreshInterval(String context, String api) {
        JSONObject description = api(context, api);
        // optLong also gives 0 for a missing or non-numeric ttl, so that reads the same as an api
        // not granted.
        return description == null ? 0 : description.optLong("ttl");
    }

    public final String getEndpoint(String context, String api) {
        JSONObject description = api(context, api);
        // Null when the api or its service_url is absent.
        return description == null ? null : description.optString("service_url", null);
    }

    /**
     * The named object of the api as a map ("headers", "params"); empty when absent.
     */
    public final Map<String, String> getMap(String context, String api, String name) {
        // A new map on every call, so changes to it do not touch the JSON.
        Map<String, String> map = new HashMap<>();
        JSONObject description = api(context, api);
        JSONObject values = description == null ? null : description.optJSONObject(name);
        if (values != null) {
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns numbers and booleans into text.
                map.put(key, values.optString(key));
            }
        }
        return map;
    }
}
