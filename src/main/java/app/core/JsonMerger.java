/*
 * Static helpers over org.json values. merge copies source into target recursively and reports
 * whether target changed, using equal to skip writes that would change nothing. equal compares
 * objects and arrays by content at any depth.
 */
package app.core;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deep merge and deep comparison of JSON values.
 */
final class JsonMerger {
    private JsonMerger() {
    }

    /**
     * Merges every key of source into target; nested objects are merged key by key. Without
     * overwrite, values that target already has are kept. Returns true if target changed.
     */
    static boolean merge(JSONObject source, JSONObject target, boolean overwrite) throws JSONException {
        boolean changed = false;
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            Object current = target.opt(key);
            // When both sides are objects, the merge recurses, so keys that only target has are
            // kept, and |= collects a change from any depth. Example: source {"a":{"b":1}} into
            // target {"a":{"c":2}} gives {"a":{"b":1,"c":2}} and returns true.
            if (value instanceof JSONObject && current instanceof JSONObject) {
                changed |= merge((JSONObject) value, (JSONObject) current, overwrite);
            } else if (current == null) {
                // A new nested object is copied through its text, so later changes to source do
                // not reach target. Arrays and plain values are stored as the same reference.
                target.put(key, value instanceof JSONObject ? new JSONObject(value.toString()) : value);
                changed = true;
            } else if (overwrite && !equal(value, current)) {
                target.put(key, value);
                changed = true;
            }
        }
        return changed;
    }

    static boolean equal(Object first, Object second) throws JSONException {
        if (first == null || second == null) {
            // Two nulls are equal. A null against any value is not.
            return first == second;
        }
        if (first instanceof JSONObject && second instanceof JSONObject) {
            JSONObject a = (JSONObject) first;
            JSONObject b = (JSONObject) second;
            // Equal sizes plus every key of a found and equal in b imply the same key set.
            if (a.length() != b.length()) {
                return false;
            }
            Iterator<String> keys = a.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!b.has(key) || !equal(a.get(key), b.get(key))) {
                    return false;
                }
            }
            return true;
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray a = (JSONArray) first;
            JSONArray b = (JSONArray) second;
            if (a.length() != b.length()) {
                return false;
            }
            for (int i = 0; i < a.length(); i++) {
                if (!equal(a.get(i), b.get(i))) {
                    return false;
                }
            }
            return true;
        }
        // Leaf values fall back to equals, so Integer 1 and Long 1 differ, as do 1 and 1.0.
        return first.equals(second);
    }
}
