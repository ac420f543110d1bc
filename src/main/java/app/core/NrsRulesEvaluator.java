/*
 * Turns a JSON category lookup for a domain into an OrspNrsTuple of categories and an action. It
 * sends the tuple to the OrspNrsCallback and returns an NrsEntry that holds the action and an
 * expiry. computeAction scores the categories against JSON rule sets, and the highest action among
 * the default and the matching sets wins. Empty or unparsable input goes to reportEmpty instead.
 */
package app.core;

import android.os.RemoteException;
import android.text.TextUtils;

import com.telteno.spapi.OrspNrsCategory;
import com.telteno.spapi.OrspNrsTuple;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NrsRulesEvaluator {
    public String url;
    public OrspNrsCallback nrsService;

    public NrsRulesEvaluator(String url, OrspNrsCallback service) {
        this.url = url;
        nrsService = service;
    }

    /**
     * This constructor leaves url and nrsService null, so nrsService must be assigned before
     * queryNrs or reportEmpty is called.
     */
    public NrsRulesEvaluator() {

    }

    public final NrsEntry queryNrs(String domain, String command, String jsonCategories, String rulesJson) {
        if (TextUtils.isEmpty(jsonCategories)) {
            reportEmpty(null);
            return null;
        }

        try {
            // Expects a "c" object of category names mapped to integers under "u1". A missing key
            // throws JSONException, which leads to reportEmpty with the raw JSON and a null
            // return.
            JSONObject nrs = new JSONObject(jsonCategories).getJSONObject("u1");
            JSONObject categories = nrs.getJSONObject("c");

            OrspNrsTuple result = new OrspNrsTuple();
            result.flags |= 1;
            // Categories are read before computeAction, which may add an "unknown" entry to the
            // same object, so result.cats never contains that added entry.
            result.cats = parseCategories(categories);
            result.action = computeAction(rulesJson, categories);
            result.domain = domain;
            long expirationTime = 0;
            // ttl is added to the current time in milliseconds; for example, "60000" gives now
            // plus one minute. Without ttl the expiry stays 0. A non-numeric ttl throws
            // NumberFormatException, which the JSONException handler does not catch.
            if (nrs.has("ttl")) {
                String ttl = nrs.getString("ttl");
                expirationTime = System.currentTimeMillis() + Long.parseLong(ttl.trim());
            }
            NrsEntry entry = new NrsEntry(command, result.action, expirationTime);

            // A RemoteException from the callback is only printed, and the entry is still
            // returned.
            try {
                nrsService.QueryNrsResponseReceived(result, new String[]{jsonCategories});
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return entry;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reportEmpty(jsonCategories);
        return null;
    }

    private static OrspNrsCategory[] parseCategories(JSONObject categories) throws JSONException {
        OrspNrsCategory[] nrsCategories = null;
        // An empty object yields null rather than an empty array. Entries follow the object's key
        // iteration order, and a non-integer value throws JSONException.
        if (categories.length() != 0) {
            int index = 0;
            nrsCategories = new OrspNrsCategory[categories.length()];
            Iterator keys = categories.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                OrspNrsCategory category = new OrspNrsCategory();
                category.name = key;
                category.value = categories.getInt(key);
                int i = index + 1;
                nrsCategories[index] = category;
                index = i;
            }
        }
        return nrsCategories;
    }

    private static int computeAction(String rulesJson, JSONObject categories) throws JSONException {
        int action = 0; // 0 unknown, 1 show, 2 block, 3 stop
        // With no rules the action stays 0. Otherwise the default action is the starting point,
        // and only a higher-ranked matching set replaces it, so a default of BLOCK can never drop
        // to SHOW.
        if (rulesJson != null) {
            JSONObject rules = new JSONObject(rulesJson);
            action = parseAction(rules.getString("default_action"));
            JSONArray ruleSets = rules.getJSONArray("rule_sets");
            if (ruleSets != null) {
                addUnknownCategory(categories);
                int setIndex = 0;
                // Scanning stops once the action reaches 3, since no set can rank higher.
                while (setIndex < ruleSets.length() && action != 3) {
                    JSONObject ruleSet = ruleSets.getJSONObject(setIndex);
                    JSONArray allRules = ruleSet.getJSONArray("rules");
                    if (allRules != null) {
                        boolean isMatch = true;
                        int ruleIndex = 0;
                        // Rules in a set must all match, and the first failing rule ends the loop.
                        // An empty rules array counts as a match. For example, categories
                        // {"adult":70} and the rule {"id":"adult","op":">=","value":50} match, so
                        // a set with action BLOCK raises SHOW (1) to 2.
                        while (ruleIndex < allRules.length() && isMatch) {
                            JSONObject rule = allRules.getJSONObject(ruleIndex);
                            String categoryId = rule.getString("id");
                            boolean doesMatch = false;
                            if (categories.has(categoryId)) {
                                int categoryValue = categories.getInt(categoryId);
                                String operator = rule.getString("op").trim();
                                int ruleValue = rule.getInt("value");
                                // An operator other than =, >=, >, <= or < never matches.
                                if ("=".equals(operator)) {
                                    if (categoryValue == ruleValue) {
                                        doesMatch = true;
                                    }
                                } else if (">=".equals(operator)) {
                                    if (categoryValue >= ruleValue) {
                                        doesMatch = true;
                                    }
                                } else if (">".equals(operator)) {
                                    if (categoryValue > ruleValue) {
                                        doesMatch = true;
                                    }
                                } else if ("<=".equals(operator)) {
                                    if (categoryValue <= ruleValue) {
                                        doesMatch = true;
                                    }
                                } else if ("<".equals(operator)) {
                                    if (categoryValue < ruleValue) {
                                        doesMatch = true;
                                    }
                                }
                                isMatch = doesMatch && isMatch;
                                (new Object[1])[0] = categoryId;
                                (new Object[1])[0] = Boolean.valueOf(doesMatch);
                            } else {
                                (new Object[1])[0] = categoryId;
                                // A rule that names a category missing from the object fails the
                                // whole set.
                                isMatch = false;
                            }
                            ruleIndex++;
                        }
                        if (isMatch) {
                            int newAction = parseAction(ruleSet.getString("action"));
                            if (newAction > action) {
                                action = newAction;
                            }
                        }
                    }
                    setIndex++;
                }
                (new Object[1])[0] = Integer.valueOf(action);
            }
        }
        return action;
    }

    // Adds an "unknown" category when every category key is a "safe" one.
    private static void addUnknownCategory(JSONObject categories) {
        // The check is a substring test, so a key such as "unsafe" also counts as safe. An empty
        // object also gets "unknown", because the loop finds no other key.
        Iterator keys = categories.keys();
        while (keys.hasNext()) {
            String k = (String) keys.next();
            if (!k.contains("safe")) {
                (new Object[1])[0] = k;
                return;
            }
        }
        try {
            // Rule sets can test the added "unknown" category against the value 100. A
            // JSONException from put is ignored.
            categories.put("unknown", 100);
        } catch (JSONException e) {
        }
    }

    public final void reportEmpty(String jsonCategories) {
        OrspNrsTuple result = new OrspNrsTuple();
        // Only flag 16 is set here. The raw JSON is passed along when there is some; otherwise the
        // string array itself is null.
        result.flags |= 16;
        try {
            nrsService.QueryNrsResponseReceived(result, jsonCategories == null ? null : new String[]{jsonCategories});
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The match ignores case, and null or any other text maps to 0.
     */
    private static int parseAction(String action) {
        int act2 = 0;
        if ("SHOW".equalsIgnoreCase(action)) {
            act2 = 1;
        } else if ("BLOCK".equalsIgnoreCase(action)) {
            act2 = 2;
        } else if ("STOP".equalsIgnoreCase(action)) {
            act2 = 3;
        }
        return act2;
    }
}
