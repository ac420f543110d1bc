/*
 * Builds the JSON rule-set string for the reputation backend from a collection of category names.
 * It remembers which categories were activated and maps lookup results and flag bits to integer
 * actions. buildRuleSets clears and refills the shared activeCategories set and multipleCategories
 * flag, and matchesActiveCategories, resolveAction and isMultipleCategories read them, so all
 * three answer for the most recent build. The sign-in setting is read again on every call and
 * chooses whether names are translated through the cosmos key map or the category-code map.
 * Instance methods synchronize on the single instance, so a build never interleaves with a lookup.
 */
package com.telteno.ms.reputation;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.core.AppEnvironment;
import app.core.ProtectionFeature;
import app.core.SafeSearch;

/*
 * A helper to build ORSP rule sets for single and multiple categories
 * and to map reputation results to actions.
 * 
 * Instance methods are synchronized on the class instance.
 */
final class OrspRuleHelper {

    /**
     * The single instance is built when the class loads; the category maps do not depend on the
     * sign-in setting, so signing in or out later needs no rebuild.
     */
    private static OrspRuleHelper ___instance = new OrspRuleHelper();
    
    /**
     * The prefix and suffix wrap the comma-joined rule sets and give the whole document a default
     * action of NONE.
     */
    private final String ruleSetsPrefix = "{\"rule_sets\":[";
    private final String ruleSetsSuffix = "],\"default_action\":\"NONE\"}";
    /**
     * Maps each OrspCategory code to its constant; only the signed-out branches use it, so callers
     * there must pass codes, not labels.
     */
    private final HashMap<String, OrspCommon.OrspCategory> categoriesByName;
    /**
     * Maps a cosmos category key to its display name; only the signed-in branches use it.
     */
    private final HashMap<String, String> cosmosCategories;
    /**
     * Holds display labels, never raw codes or keys, for the categories accepted by the last
     * buildRuleSets; being a set, duplicate inputs count once.
     */
    private Set<String> activeCategories;
    /**
     * Signed out, this is true as soon as any recognised category other than SAFEBROWSING is
     * accepted, so a lone non-safe-browsing category also sets it; signed in, it is true only when
     * more than one distinct display name is active.
     */
    private boolean multipleCategories;
    
    public static final OrspRuleHelper getInstance() {
        return ___instance;
    }
    
    private OrspRuleHelper() {
        categoriesByName = new HashMap<String, OrspCommon.OrspCategory>(OrspCommon.OrspCategory.values().length);
        cosmosCategories = new HashMap<String, String>(OrspCommon.CosmosCategory.values().length);
        activeCategories = new HashSet<String>(OrspCommon.OrspCategory.values().length);
        
        // This map is filled in every state; the signed-in branches never read it.
        for (OrspCommon.OrspCategory category : OrspCommon.OrspCategory.values()) {
            categoriesByName.put(category.code, category);
        }
        
        AppEnvironment.getInstance();
        boolean cosmosReady = !"https://%1$s.safe.gateway.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty();
        
        // The cosmos keys are loaded only when the gateway endpoint template is non-empty;
        // otherwise signed-in builds recognise no names.
        if (cosmosReady) {
            for (OrspCommon.CosmosCategory category : OrspCommon.CosmosCategory.values()) {
                cosmosCategories.put(category.key, category.displayName);
            }
        }
    }

    /**
     * Returns null, not an empty wrapper, when the input is null or no name is recognised.
     * Example, signed out with [SAFEBROWSING code, X code]: active becomes {SB label, X label},
     * and the result is {"rule_sets":[<safe-browsing sets>,<X block
     * set>],"default_action":"NONE"}. Rule order follows HashSet iteration, not input order.
     */
    final synchronized String buildRuleSets(Collection<String> newCategories) {
        // The state is reset before the null check, so passing null leaves nothing active and
        // resolveAction then answers 5 for every request.
        activeCategories.clear();
        multipleCategories = false;
        if (newCategories == null) return null;
        StringBuilder result = new StringBuilder();
        
        if(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            for (String newCategory : newCategories) {
                // Unknown keys are dropped silently. Two keys sharing one display name collapse
                // into one entry, so they do not set multipleCategories.
                if(cosmosCategories.containsKey(newCategory)) {
                    activeCategories.add(cosmosCategories.get(newCategory));
                }
            }
            multipleCategories = activeCategories.size() > 1;
        } else {
            for (String newCategory : newCategories) {
                OrspCommon.OrspCategory category = categoriesByName.get(newCategory);
                if (category != null) {
                    activeCategories.add(category.getLabel());
                    // Once set, the flag stays true for the rest of the loop; a later SAFEBROWSING
                    // entry cannot clear it.
                    if (!multipleCategories) multipleCategories = category != OrspCommon.OrspCategory.SAFEBROWSING;
                }
            }
        }
        
        for (String category : activeCategories) {
            if (result.length() > 0) result.append(",");
            // Any active label equal to the SAFEBROWSING label gets the fixed safe-browsing sets,
            // including a signed-in display name that happens to match it.
            if (category.equals(OrspCommon.OrspCategory.SAFEBROWSING.getLabel())) {
                /*
                 * Safe browsing rules:
                 * 1. block red websites ("safe" <= -20);
                 * 2. with banking protection, show banking sites ("fso_safe" >= 80 and "fso_banking" = 100).
                 */
                StringBuilder builder = new StringBuilder("{\"rules\":[{\"id\":\"safe\",\"op\":\"<=\",\"value\":-20}],\"action\":\"BLOCK\"}");
                MobileSecurityApplication.getAppContext();
                // Banking protection is read at build time, so toggling it only changes the rules
                // at the next build.
                if (ProtectionFeature.BANKING_PROTECTION.isEnabled(MobileSecurityApplication.getAppContext())) {
                    builder.append(",{\"rules\":[{\"id\": \"fso_safe\",\"op\": \">=\",\"value\": 80},{\"id\": \"fso_banking\",\"op\": \"=\",\"value\": 100}],\"action\": \"SHOW\"}");
                }
                result.append(builder);
            } else {
                // Each other category becomes one BLOCK set whose rule id is the label and which
                // fires when that score is above 50.
                result.append("{\"rules\":[{\"id\":\"" + category + "\",\"op\":\">\",\"value\":50}],\"action\":\"BLOCK\"}");
            }
        }
        
        if (result.length() > 0) {
            result.insert(0, ruleSetsPrefix).append(ruleSetsSuffix);
        }
        
        return result.length() > 0 ? result.toString() : null;
    }
    
    /**
     * Answers whether the collection names exactly the active set. Null matches only when nothing
     * is active. Sizes are compared first, so [a, a] against {a} fails by size. Signed in, names
     * are looked up directly in the active set; signed out, each code is first translated to its
     * label.
     */
    final synchronized boolean matchesActiveCategories(Collection<String> categories) {
        if (categories == null) return activeCategories.isEmpty();
        if (categories.size() != activeCategories.size()) return false;
        
        if(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            for (String category : categories) {
                if (!activeCategories.contains(category)) return false;
            }
        } else {
            for (String category : categories) {
                // Any name missing from the map cannot be active, so it does not match.
                OrspCommon.OrspCategory known = categoriesByName.get(category);
                if (known == null || !activeCategories.contains(known.getLabel())) return false;
            }
        }
        
        return true;
    }
    
    /**
     * A null request gives 1. Otherwise: empty active set or status -8/-7 gives 5; category -1
     * gives 2 when several categories are active, 4 for status 0 or 5, else 1; category 1 gives 4
     * for non-https URLs and 7 for https; category 2 gives 3 when single and 2 when several; any
     * other category gives 4. Example: category 7, several active, a search URL and null
     * categoryNames gives 4, then 6.
     */
    final synchronized int resolveAction(OrspRequest request) {
        int action = 1;
        if (null != request) {
            int statusCode = request.status;
            int category = request.category;
            
            if (activeCategories.isEmpty() || (-8 == statusCode) || (-7 == statusCode)) {
                action = 5;
            } else if (-1 == category) {
                if (multipleCategories) {
                    action = 2;
                } else {
                    if ((0 == statusCode) || (5 == statusCode)) {
                        action = 4;
                    } else {
                        action = 1;
                    }
                }
            } else if (1 == category) {
                if (!request.url.startsWith("https")) {
                    action = 4;
                } else {
                    action = 7;
                }
            } else if (2 == category) {
                if (!multipleCategories) {
                    action = 3;
                } else {
                    action = 2;
                }
            } else {
                action = 4;
            }
            
            // Only a result of 4 under several active categories is reconsidered; the webmail
            // check uses the request's own category names.
            if ((4 == action) && multipleCategories) {
                Set<String> extraCategories = request.categoryNames;
                /*
                 * Search URLs outside the 'Web mail' category get
                 * their own action when several categories are active.
                 */
                 if (   ((null == extraCategories) || !extraCategories.contains(OrspCommon.OrspCategory.WEBMAIL.getLabel()))
                     && SafeSearch.matchesSearch(request.url)
                    ) {
                    action = 6;
                }
            } // multipleCategories
        }
        return action;
    }
    
    final synchronized boolean isMultipleCategories() {
        return multipleCategories;
    }
    
    /**
     * Zero flags give 3. Otherwise the tests run in order and the last match wins: bit 8 clear
     * gives 0, then bit 32 gives 4, then bit 16 gives 7. Examples: 8 stays 3, 40 gives 4, 48 gives
     * 0 then 4 then 7.
     */
    static int flagsToAction(int flags) {
        int action = 3;
        if (0 != flags) {
            if (0 == (8 & flags)) {
                action = 0;
            }
            if (0 != (32 & flags)) {
                action = 4;
            }
            if (0 != (16 & flags)) {
                action = 7;
            }
        }
        return action;
    }
    
}
