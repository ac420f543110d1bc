/*
 * Accepts any non-empty push Bundle and passes each String value to the feature helper's filters.
 * It reports the message as handled when at least one value matched, which makes the base class
 * abort the ordered broadcast.
 */
package app.core;

import android.os.Bundle;

/**
 * Receiver of the anti-theft finder slot: hands each text of a push message to the push filter
 * list (ProtectionManager's feature helper), where MspPushReceivedHandler and the other filters
 * check for a signed command. The message is consumed when a filter took it.
 */
public final class FinderFeatureReceiver extends FeatureReceiver {

    @Override
    public final boolean accepts(Bundle data) {
        return !data.isEmpty();
    }

    @Override
    public final boolean process(Bundle data) {
        UserAgentFilters filters = ProtectionManager.getInstance().getFeatureHelper();
        boolean handled = false;
        // Every value is tried even after a match, so the filters see all the texts. Values that
        // are not Strings are skipped.
        for (String key : data.keySet()) {
            Object value = data.get(key);
            if (value instanceof String && filters.matchesAnyFilter((String) value)) {
                handled = true;
            }
        }
        return handled;
    }
}
