/*
 * Wraps application data and marketing data as JSONObjects ready to be attached to upstream
 * events. Both constructors fill a public json field at once and send a JSONException to
 * DiagnosticLog instead of throwing, so construction never fails and the object keeps whatever
 * keys were put before the error.
 */
package app.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application data that the upstream pipeline attaches to every event added after it is set
 * (versioned payload under "app_data").
 */
public final class AppData {
    /**
     * The reference is final, but any holder can still change the object's contents.
     */
    public final JSONObject json = new JSONObject();

    public AppData(String version, JSONObject data) {
        try {
            json.put("version", version);
            // With a null data the "data" key is left out, since JSONObject.put with a null value
            // removes the name.
            json.put("data", data);
        } catch (JSONException e) {
            DiagnosticLog.error("Upstream.AppData", e.toString());
            DiagnosticLog.error("Upstream.AppData", Log.getStackTraceString(e));
        }
    }

    /**
     * Marketing data of a marketing event; the latest one is kept by the queue and added to the
     * events that follow.
     */
    public static final class MarketingData {
        public final JSONObject json = new JSONObject();

        public MarketingData(String type, String referrer) {
            try {
                json.put("type", type);
                // A null referrer leaves the key out.
                json.put("referrer", referrer);
            } catch (JSONException e) {
                DiagnosticLog.error("Upstream.AppData", e.toString());
                DiagnosticLog.error("Upstream.AppData", Log.getStackTraceString(e));
            }
        }
    }
}
