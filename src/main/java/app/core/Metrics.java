/*
 * Converts NTP timestamp bytes to epoch milliseconds and defines the Gauge and Counter values that
 * Tracker.trackMetrics turns into JSON arrays.
 */
package app.core;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Metrics {
    public NetworkTime payload = null;

    // Reads four bytes as an unsigned big-endian value.
    private static long readUInt32(byte[] data, int offset) {
        // Masking with 255 drops the sign extension of Java's signed bytes, so 0xFF reads as 255
        // rather than -1.
        long b0 = (long)(data[offset]&255);
        long b1 = (long)(data[offset + 1]&255);
        long b2 = (long)(data[offset + 2]&255);
        long b3 = (long)(data[offset + 3]&255);
        return b0 << 24 | b1 << 16 | b2 << 8 | b3;
    }

    // Converts an NTP timestamp (seconds since 1900 plus fraction) to epoch milliseconds.
    public static long readNtpTimestamp(byte[] data, int offset) {
        // 2208988800 is the number of seconds from 1900 to 1970, so this moves the NTP era to the
        // Unix epoch before scaling to milliseconds.
        long seconds = (readUInt32(data, offset) - 2208988800L) * 1000L;
        // The fraction counts units of 1/2^32 second, so 2147483648 gives 2147483648 * 1000 /
        // 4294967296 = 500 ms. Multiplying first keeps the precision and still fits in a long.
        long fraction = readUInt32(data, offset + 4) * 1000L / 4294967296L;
        return seconds + fraction;
    }

    public Metrics() {
    }

    public Metrics(NetworkTime payload) {
        this.payload = payload;
    }

    public static final class Gauge {
        private final String name;
        private final JSONObject value;
        private final long timestamp;

        public Gauge(String name, Map value) {
            this(name, value, System.currentTimeMillis());
        }
        private Gauge(String name, Map value, long timestamp) {
            this.name = name;
            // The map is copied into a JSONObject when the gauge is built, so later changes to the
            // map do not show in the gauge.
            this.value = new JSONObject(value);
            this.timestamp = timestamp;
        }
        public final JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put("name", this.name);
                json.put("value", this.value);
                json.put("timestamp", this.timestamp);
            } catch (JSONException e) {
                DiagnosticLog.error("Upstream.UpstreamMetric.Gauge", e.toString());
                DiagnosticLog.error("Upstream.UpstreamMetric.Gauge", Log.getStackTraceString(e));
            }

            return json;
        }
    }

    public static final class Counter {
        private long periodStart;
        private long periodEnd;
        private String name;
        private double value;

        public final JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put("name", this.name);
                // org.json rejects NaN and infinite doubles with a JSONException, which is caught
                // below and leaves the object without the later keys.
                json.put("value", this.value);
                json.put("period_start", this.periodStart);
                json.put("period_end", this.periodEnd);
            } catch (JSONException e) {
                DiagnosticLog.error("Upstream.UpstreamMetric.Counter", e.toString());
                DiagnosticLog.error("Upstream.UpstreamMetric.Counter", Log.getStackTraceString(e));
            }

            return json;
        }
    }
}
