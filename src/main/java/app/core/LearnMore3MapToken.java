/*
 * Gives Gson the full Map<String, LearnMoreLink> type for the third link set.
 */
package app.core;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class LearnMore3MapToken
        extends TypeToken<Map<String, LearnMoreConfig.LearnMoreLinks.LearnMoreLink>> {
}
