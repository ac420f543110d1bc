/*
 * Counters of waits sorted into six ranges, which toJson writes with each key the lower bound of
 * its range in hours: "0" for under1h up to "16" for over16h. The package-private fields are
 * filled by the code that measures the waits.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Waits before an idle scan could run, in buckets keyed by their lower bound in hours.
 */
public final class IntervalHistogram {
    long under1h;
    long under2h;
    long under4h;
    long under8h;
    long under16h;
    long over16h;

    final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("0", under1h);
        json.put("1", under2h);
        json.put("2", under4h);
        json.put("4", under8h);
        json.put("8", under16h);
        json.put("16", over16h);
        return json;
    }
}
