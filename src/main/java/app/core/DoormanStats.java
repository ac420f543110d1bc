/*
 * Holds package-visible counters, all starting at 0; toJson writes them as one object with the
 * totals at top level and the return codes and exceptions in nested objects.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Doorman token requests for the telemetry: totals, return codes and exceptions per kind.
 */
public final class DoormanStats {
    long queries;
    long timeouts;
    long errors;
    long code200;
    long code400;
    long code401;
    long code403;
    long code429;
    long code5xx;
    long codeOther;
    long socketTimeoutExceptions;
    long socketExceptions;
    long endOfFileExceptions;
    long keyManagementExceptions;
    long noSuchAlgorithmExceptions;
    long certificateExceptions;
    long nullPointerExceptions;
    long otherExceptions;

    /**
     * Builds, e.g.,
     * {"queries":3,"timeouts":0,"errors":1,"return_codes":{"200":2,...,"other":0},"query_exceptions":{...}};
     * a new object each call, so later counts do not change it.
     */
    final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("queries", queries);
        json.put("timeouts", timeouts);
        json.put("errors", errors);
        // Codes are keyed by their number as text, with the 500 range under "5xx".
        JSONObject codes = new JSONObject();
        codes.put("200", code200);
        codes.put("400", code400);
        codes.put("401", code401);
        codes.put("403", code403);
        codes.put("429", code429);
        codes.put("5xx", code5xx);
        codes.put("other", codeOther);
        json.put("return_codes", codes);
        // Keys here are snake-case names of the exception kinds, with null pointer written as
        // "nullpointer".
        JSONObject exceptions = new JSONObject();
        exceptions.put("socket_timeout_exceptions", socketTimeoutExceptions);
        exceptions.put("socket_exceptions", socketExceptions);
        exceptions.put("end_of_file_exceptions", endOfFileExceptions);
        exceptions.put("key_management_exceptions", keyManagementExceptions);
        exceptions.put("no_such_algorithm_exceptions", noSuchAlgorithmExceptions);
        exceptions.put("certificate_exceptions", certificateExceptions);
        exceptions.put("nullpointer_exceptions", nullPointerExceptions);
        exceptions.put("other_exceptions", otherExceptions);
        json.put("query_exceptions", exceptions);
        return json;
    }
}
