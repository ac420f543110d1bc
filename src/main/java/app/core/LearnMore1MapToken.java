/*
 * Gives Gson the full Map<String, LearnMoreLink> type for the first link set.
 */
package app.core;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class LearnMore1MapToken
        extends TypeToken<Map<String, LearnMoreConfig.LearnMoreLinks.LearnMoreLink>> {
}
