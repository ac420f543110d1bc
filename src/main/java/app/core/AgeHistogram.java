/*
 * Counts idle-scan intervals in six hour ranges and writes them as JSON keyed by each range's
 * lower bound in hours. The fields are package-private counters for other code in the package to
 * increase; toJson only reads them.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intervals between idle scans, in buckets keyed by their lower bound in hours.
 */
public final class AgeHistogram {
    long under28h;
    long under52h;
    long under76h;
    long under124h;
    long under172h;
    long over172h;

    final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Each key is the lower bound of the field written under it: a 30 hour interval counted in
        // under52h appears under "28".
        json.put("0", under28h);
        json.put("28", under52h);
        json.put("52", under76h);
        json.put("76", under124h);
        json.put("124", under172h);
        json.put("172", over172h);
        return json;
    }
}
