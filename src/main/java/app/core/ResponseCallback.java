/*
 * Callback for a successful body; a JSONException thrown while handling it propagates to the
 * caller.
 */
package app.core;

import org.json.JSONException;

/**
 * Receives the body of a successful cloud response.
 */
public interface ResponseCallback {
    void onResponse(String response) throws JSONException;
}
