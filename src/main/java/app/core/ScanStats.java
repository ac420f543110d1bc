/*
 * Holds counters for scan results, grouped by where the result came from: the cache, orsp, or the
 * scanbox. The counts are only emitted as a flat JSON object, with each counter under its own
 * snake_case key. The cache and orsp groups count clean, 101 and detection results, the scanbox
 * counts detections and size limits, and only the cache also has a no-detection count.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

final class ScanStats {
    long cacheClean;
    long cache101;
    long cacheDetection;
    long cacheNoDetection;
    long orspClean;
    long orsp101;
    long orspDetection;
    long scanboxDetection;
    long scanboxNoDetection;
    long scanboxTooLarge;
    long scanboxIdleSizeExceeded;

    /**
     * Every counter is written even when it is zero, so the output always has all eleven keys.
     */
    final JSONObject toJson() throws JSONException {
        JSONObject scanstats = new JSONObject();
        scanstats.put("cache_clean", cacheClean);
        scanstats.put("cache_101", cache101);
        scanstats.put("cache_no_detection", cacheNoDetection);
        scanstats.put("cache_detection", cacheDetection);

        scanstats.put("orsp_clean", orspClean);
        scanstats.put("orsp_101", orsp101);
        scanstats.put("orsp_detection", orspDetection);

        scanstats.put("scanbox_detection", scanboxDetection);
        scanstats.put("scanbox_no_detection", scanboxNoDetection);
        scanstats.put("scanbox_too_large", scanboxTooLarge);
        scanstats.put("scanbox_idle_size_exceeded", scanboxIdleSizeExceeded);
        return scanstats;
    }
}
