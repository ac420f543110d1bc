/*
 * Declares the two settings writes of the pipeline. UserIdTask uses putExtra, and both methods may
 * throw JSONException.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings side of the upstream pipeline: values merged into every queued and future event.
 */
interface Upstream {
    void mergeSettings(JSONObject settings) throws JSONException;

    void putExtra(String name, JSONObject value) throws JSONException;
}
