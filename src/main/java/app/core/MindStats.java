/*
 * Holds the scan service's telemetry counters and converts them to a JSON object and back. toJson
 * writes the request totals at the top level, the round-trip histogram under rtt_hist, the outcome
 * counts under error_summary, the malformed-reply breakdown under malformed_replies and the HTTP
 * code counts under return_codes. fromJson reads exactly those keys back into the same objects.
 * The four counter objects are created once with the instance and are only mutated, never
 * replaced, so code holding a reference to one keeps seeing current values.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Telemetry of the mind (REST "fso_rest") scan service: request totals, latencies, the outcome
 * and malformed-reply counts kept in scanStats, and the HTTP codes.
 */
public final class MindStats {
    /**
     * Request, byte, timeout, error and success totals, all written at the top level of the JSON.
     */
    final Counters2 counters2 = new Counters2();
    final Stats scanStats = new Stats();
    final RttHistogram rttHistogram = new RttHistogram();
    final CodeCounter codeCounter = new CodeCounter();

    /**
     * Builds a new JSONObject on every call and leaves the counters unchanged, so it can be called
     * repeatedly to take snapshots.
     */
    final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("queries", counters2.requestCount);
        json.put("tx_bytes", counters2.txBytes);
        json.put("rx_bytes", counters2.rxBytes);
        json.put("timeouts", counters2.timeoutCount);
        json.put("errors", counters2.errorCount);
        json.put("successes", counters2.successCount);
        json.put("rtt_hist", rttHistogram.toJson());
        // The outcome names that TelemetryManager.recordScan counts into each field
        JSONObject outcomes = new JSONObject();
        outcomes.put("cancelled", scanStats.cancelled);
        outcomes.put("cant_connect", scanStats.cantConnect);
        outcomes.put("server_not_trusted", scanStats.serverNotTrusted);
        outcomes.put("no_content", scanStats.noContent);
        outcomes.put("expired", scanStats.expired);
        outcomes.put("unexpected_close", scanStats.unexpectedClose);
        outcomes.put("malformed_reply", scanStats.malformedReplies);
        outcomes.put("read_timeout", scanStats.readTimeouts);
        outcomes.put("scan_returned_error", scanStats.httpErrors);
        json.put("error_summary", outcomes);
        // The per-kind malformed counts live in scanStats.counters, while their total,
        // malformed_reply, comes from scanStats.malformedReplies above.
        Counters c = scanStats.counters;
        JSONObject malformed = new JSONObject();
        malformed.put("preview_response_empty", c.previewResponseEmpty);
        malformed.put("preview_no_action_or_result", c.previewNoActionOrResult);
        malformed.put("preview_response_not_json", c.previewResponseNotJson);
        malformed.put("final_no_result", c.finalNoResult);
        malformed.put("final_has_action_no_result", c.finalHasActionNoResult);
        malformed.put("final_has_action_with_result", c.finalHasActionWithResult);
        malformed.put("final_response_empty", c.finalResponseEmpty);
        malformed.put("final_response_not_json", c.finalResponseNotJson);
        json.put("malformed_replies", malformed);
        JSONObject codes = new JSONObject();
        // JSON object keys are strings, so each HTTP code is written as its decimal text. For
        // example, code 503 counted 4 times becomes "503": 4.
        for (Map.Entry<Integer, Long> entry : codeCounter.counts.entrySet()) {
            codes.put(String.valueOf(entry.getKey()), entry.getValue().longValue());
        }
        json.put("return_codes", codes);
        return json;
    }

    /**
     * Every key is read with a getter that throws JSONException when the key is missing, so the
     * input must have the full layout that toJson writes. Fields assigned before a missing key
     * keep their new values.
     */
    final void fromJson(JSONObject json) throws JSONException {
        counters2.requestCount = json.getLong("queries");
        counters2.txBytes = json.getLong("tx_bytes");
        counters2.rxBytes = json.getLong("rx_bytes");
        counters2.timeoutCount = json.getLong("timeouts");
        counters2.errorCount = json.getLong("errors");
        counters2.successCount = json.getLong("successes");
        // The histogram restores itself from the sub-object that its own toJson produced.
        rttHistogram.fromJson(json.getJSONObject("rtt_hist"));
        JSONObject outcomes = json.getJSONObject("error_summary");
        scanStats.cancelled = outcomes.getLong("cancelled");
        scanStats.cantConnect = outcomes.getLong("cant_connect");
        scanStats.serverNotTrusted = outcomes.getLong("server_not_trusted");
        scanStats.noContent = outcomes.getLong("no_content");
        scanStats.expired = outcomes.getLong("expired");
        scanStats.unexpectedClose = outcomes.getLong("unexpected_close");
        scanStats.malformedReplies = outcomes.getLong("malformed_reply");
        scanStats.readTimeouts = outcomes.getLong("read_timeout");
        scanStats.httpErrors = outcomes.getLong("scan_returned_error");
        Counters c = scanStats.counters;
        JSONObject malformed = json.getJSONObject("malformed_replies");
        c.previewResponseEmpty = malformed.getLong("preview_response_empty");
        c.previewNoActionOrResult = malformed.getLong("preview_no_action_or_result");
        c.previewResponseNotJson = malformed.getLong("preview_response_not_json");
        c.finalNoResult = malformed.getLong("final_no_result");
        c.finalHasActionNoResult = malformed.getLong("final_has_action_no_result");
        c.finalHasActionWithResult = malformed.getLong("final_has_action_with_result");
        c.finalResponseEmpty = malformed.getLong("final_response_empty");
        c.finalResponseNotJson = malformed.getLong("final_response_not_json");
        JSONObject codes = json.getJSONObject("return_codes");
        // Cleared first so that codes counted before the restore, but absent from the JSON, don't
        // survive. The other counters need no clearing because each one is overwritten.
        codeCounter.counts.clear();
        for (Iterator<String> keys = codes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Keys are parsed back to Integer, so a non-numeric key throws NumberFormatException
            // rather than JSONException.
            codeCounter.counts.put(Integer.valueOf(key), codes.getLong(key));
        }
    }
}
