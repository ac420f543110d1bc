/*
 * Immutable request description whose toJson builds the body; the user name and password are not
 * in it and are read by DoormanRequest for the Basic header.
 */
package app.core;

import android.util.Pair;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a doorman token request asks for: the auth type ("simple" sends the user name and password
 * as Basic credentials), the client name and the (context, api) pairs wanted, e.g. ("lorsp", "ur").
 */
public final class DoormanQuery {
    public final String authType;
    public final String clientName;
    public final String username;
    public final String password;
    public final List<Pair<String, String>> apis;

    public DoormanQuery(String authType, String clientName, String username, String password, List<Pair<String, String>> apis) {
        this.authType = authType;
        this.clientName = clientName;
        this.username = username;
        this.password = password;
        this.apis = apis;
    }

    /**
     * The request body: {"services": {"lorsp": ["ur"]}, "client_name": ..., "auth_type": ...}.
     */
    public final String toJson() throws JSONException {
        JSONObject services = new JSONObject();
        // Groups apis by context in list order, e.g. ("lorsp","ur") and ("lorsp","x") give
        // {"lorsp":["ur","x"]}; a repeated pair appears twice.
        for (Pair<String, String> api : this.apis) {
            JSONArray names = services.optJSONArray(api.first);
            if (names == null) {
                names = new JSONArray();
                services.put(api.first, names);
            }
            names.put(api.second);
        }
        JSONObject json = new JSONObject();
        json.put("services", services);
        // With org.json, putting a null value removes the key, so a null client name or auth type
        // is left out of the body.
        json.put("client_name", this.clientName);
        json.put("auth_type", this.authType);
        return json.toString();
    }
}
