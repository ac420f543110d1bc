/*
 * Holds query counters in four groups that package code updates directly through the fields;
 * toJson flattens them into a report object with fixed snake_case keys, nesting the latency
 * histogram, an error summary and a table of HTTP return codes.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aggregate of totals, latencies, error categories and return codes; the constructor makes each
 * part non-null.
 */
final class ScanboxStats {
    QueryTotals totals;
    RttHistogram rttHistogram;
    ErrorStats errors;
    ReturnCodeStats returnCodes;

    /**
     * Every group is created here so toJson never meets a null group; replacing a field with null
     * would make toJson throw NullPointerException.
     */
    public ScanboxStats() {
        totals = new QueryTotals();
        rttHistogram = new RttHistogram();
        errors = new ErrorStats();
        returnCodes = new ReturnCodeStats();
    }

    /**
     * The keys are the report's format and are chosen independently of the Java field names;
     * renaming one changes what the reader of the report gets.
     */
    final JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("total_queries", totals.totalQueries);
        result.put("tx_bytes", totals.txBytes);
        result.put("rx_bytes", totals.rxBytes);
        result.put("total_errors", totals.totalErrors);
        result.put("timeouts", totals.timeouts);
        result.put("skeleton_queries", totals.skeletonQueries);
        // The histogram serializes itself, so its layout is decided by RttHistogram.toJson.
        result.put("rtt_hist", rttHistogram.toJson());
        {
            // This local shadows the errors field, which is why the counts inside the block are
            // read through this.errors.
            JSONObject errors = new JSONObject();
            errors.put("cancelled", this.errors.cancelled);
            errors.put("cant_connect", this.errors.cantConnect);
            errors.put("server_not_trusted", this.errors.serverNotTrusted);
            errors.put("no_content", this.errors.noContent);
            errors.put("unexpected_100", this.errors.unexpected100);
            errors.put("unexpected_close", this.errors.unexpectedClose);
            errors.put("malformed_reply", this.errors.malformedReplies);
            errors.put("read_timeout", this.errors.readTimeouts);
            // httpErrors is exported under "scan_returned_error", not under a name matching the
            // field.
            errors.put("scan_returned_error", this.errors.httpErrors);
            result.put("error_summary", errors);
        }
        {
            // Return code keys are the code as text, with "5xx" and "unknown" for grouped buckets.
            JSONObject codes = new JSONObject();
            codes.put("100", returnCodes.code100);
            codes.put("200", returnCodes.code200);
            codes.put("202", returnCodes.code202);
            codes.put("204", returnCodes.code204);
            codes.put("399", returnCodes.code399);
            codes.put("400", returnCodes.code400);
            codes.put("401", returnCodes.code401);
            codes.put("408", returnCodes.code408);
            codes.put("413", returnCodes.code413);
            codes.put("429", returnCodes.code429);
            codes.put("503", returnCodes.code503);
            codes.put("5xx", returnCodes.code5xx);
            codes.put("unknown", returnCodes.codeUnknown);
            result.put("return_codes", codes);
        }
        return result;
    }
}
