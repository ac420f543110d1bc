/*
 * Builds the JSON "error" object of an upstream event in the public json field, filled once in the
 * constructor. A JSONException while filling is logged through DiagnosticLog and leaves the object
 * with only the keys put so far.
 */
package app.core;

import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "error" part of an upstream event: a message with either a category or the stack trace of
 * the throwable that caused it.
 */
public final class ErrorInfo {
    public final JSONObject json = new JSONObject();

    public enum Category {
        OTHER
    }

    public ErrorInfo(String message, Category category) {
        try {
            json.put("message", message);
            // Category names are lower-cased with a fixed locale, so OTHER becomes "other"
            // whatever the device language. category must be non-null.
            json.put("category", category.toString().toLowerCase(Locale.US));
        } catch (JSONException e) {
            DiagnosticLog.error("Upstream.ErrorInfo", e.toString());
        }
    }

    public ErrorInfo(String message, Throwable throwable) {
        try {
            json.put("message", message);
            // throwable must be non-null, since its class name is read here. The key "exception"
            // holds the fully qualified class name.
            json.put("exception", throwable.getClass().getName());
            json.put("stack_trace", Log.getStackTraceString(throwable));
        } catch (JSONException e) {
            DiagnosticLog.error("Upstream.ErrorInfo", e.toString());
        }
    }
}
