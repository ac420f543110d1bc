/*
 * Counts latency samples in fifteen millisecond buckets, where each bucket after the first two is
 * twice as wide as the one before. Samples come in through addSamples, per-group histograms are
 * combined with merge, and the counts are written to JSON with toJson and read back with fromJson.
 * Both JSON methods use the same keys, the lower bound of each bucket as a string, so a histogram
 * written by toJson can be loaded again by fromJson.
 */
package app.core;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Histogram of latencies in ms, in buckets whose bounds double.
 */
public final class RttHistogram {

    /**
     * Each range includes its lower bound and excludes its upper bound, so a 20 ms sample counts
     * in bucket20, not bucket0.
     */
    private long bucket0; // 0 - 20 ms
    private long bucket20; // 20 - 40 ms
    private long bucket40; // 40 - 80 ms
    private long bucket80; // 80 - 160 ms
    private long bucket160; // 160 - 320 ms
    private long bucket320; // 320 - 640 ms
    private long bucket640; // 640 - 1280 ms
    private long bucket1280; // 1280 - 2560 ms
    private long bucket2560; // 2560 - 5120 ms
    private long bucket5120; // 5120 - 10240 ms
    private long bucket10240; // 10240 - 20480 ms
    private long bucket20480; // 20480 - 40960 ms
    private long bucket40960; // 40960 - 81920 ms
    private long bucket81920; // 81920 - 163840 ms
    /**
     * This bucket has no upper bound; it takes every sample of 163840 ms (640 * 256) or more.
     */
    private long bucketOverflow; // 163840+ ms

    /**
     * Replaces the current counts rather than adding to them, and getLong throws JSONException if
     * any of the fifteen keys is absent.
     */
    public final void fromJson(JSONObject obj) throws JSONException {
        bucket0 = obj.getLong("0");
        bucket20 = obj.getLong("20");
        bucket40 = obj.getLong("40");
        bucket80 = obj.getLong("80");
        bucket160 = obj.getLong("160");
        bucket320 = obj.getLong("320");
        bucket640 = obj.getLong("640");
        bucket1280 = obj.getLong("1280");
        bucket2560 = obj.getLong("2560");
        bucket5120 = obj.getLong("5120");
        bucket10240 = obj.getLong("10240");
        bucket20480 = obj.getLong("20480");
        bucket40960 = obj.getLong("40960");
        bucket81920 = obj.getLong("81920");
        // The overflow count uses its lower bound 163840 as its key, matching toJson.
        bucketOverflow = obj.getLong("163840");
    }

    /**
     * The first sample bound that exceeds the latency picks the bucket; for example, 700 fails <
     * 640 but passes < 1280, so it goes to bucket640. Negative values land in bucket0.
     */
    final void addSamples(List<Long> latencies) {
        for (long latency : latencies) {
            if (latency < 20) {
                bucket0++;
            } else if (latency < 40) {
                bucket20++;
            } else if (latency < 80) {
                bucket40++;
            } else if (latency < 160) {
                bucket80++;
            } else if (latency < 320) {
                bucket160++;
            } else if (latency < 640) {
                bucket320++;
            } else if (latency < 640 * 2) {
                bucket640++;
            } else if (latency < 640 * 4) {
                bucket1280++;
            } else if (latency < 640 * 8) {
                bucket2560++;
            } else if (latency < 640 * 16) {
                bucket5120++;
            } else if (latency < 640 * 32) {
                bucket10240++;
            } else if (latency < 640 * 64) {
                bucket20480++;
            } else if (latency < 640 * 128) {
                bucket40960++;
            } else if (latency < 640 * 256) {
                bucket81920++;
            } else {
                bucketOverflow++;
            }
        }
    }

    /**
     * Adds the child's counts bucket by bucket and leaves the child unchanged, so per-group
     * histograms can be summed into a total.
     */
    final void merge(RttHistogram child) {
        bucket0 += child.bucket0;
        bucket20 += child.bucket20;
        bucket40 += child.bucket40;
        bucket80 += child.bucket80;
        bucket160 += child.bucket160;
        bucket320 += child.bucket320;
        bucket640 += child.bucket640;
        bucket1280 += child.bucket1280;
        bucket2560 += child.bucket2560;
        bucket5120 += child.bucket5120;
        bucket10240 += child.bucket10240;
        bucket20480 += child.bucket20480;
        bucket40960 += child.bucket40960;
        bucket81920 += child.bucket81920;
        bucketOverflow += child.bucketOverflow;
    }

    /**
     * The keys are the same lower-bound strings that fromJson reads.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("0", bucket0);
        result.put("20", bucket20);
        result.put("40", bucket40);
        result.put("80", bucket80);
        result.put("160", bucket160);
        result.put("320", bucket320);
        result.put("640", bucket640);
        result.put("1280", bucket1280);
        result.put("2560", bucket2560);
        result.put("5120", bucket5120);
        result.put("10240", bucket10240);
        result.put("20480", bucket20480);
        result.put("40960", bucket40960);
        result.put("81920", bucket81920);
        result.put("163840", bucketOverflow);
        return result;
    }
}
