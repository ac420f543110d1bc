/*
 * Holds counters for one group of queries plus a latency histogram and flattens them into a JSON
 * object, with the histogram nested under rtt_hist.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

final class QueryStats {
    long queries;
    long txBytes;
    long rxBytes;
    long errors;
    long timeouts;
    /**
     * Latency histogram, in ms.
     */
    RttHistogram rttHistogram = new RttHistogram();

    /**
     * Every counter is written, even when it is zero, and the histogram adds its own object keyed
     * by bucket lower bounds.
     */
    final JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("queries", queries);
        result.put("tx_bytes", txBytes);
        result.put("rx_bytes", rxBytes);
        result.put("errors", errors);
        result.put("timeouts", timeouts);
        result.put("rtt_hist", rttHistogram.toJson());
        return result;
    }
}
