/*
 * Supplies a fixed service location per context with no network session: authenticate maps the
 * context identifier to one of two DbConstants values and returns null for any other, ignoring
 * apiLevel. Header and parameter lookups always return new empty maps, and both session calls do
 * nothing.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides fixed service URLs for the known contexts, with no headers or parameters.
 */
public final class FallbackConfig extends Credentials {

    public FallbackConfig() {
        super(UltralightSettings.getInstance());
    }

    @Override
    public final String authenticate(final String contextId, final String apiLevel) {
        String serviceUrl;
        if ("lorsp".equals(contextId)) {
            serviceUrl = DbConstants.KEY_FIRST;
        } else if ("scan".equals(contextId)) {
            serviceUrl = DbConstants.KEY_SECOND;
        } else {
            serviceUrl = null;
        }
        return serviceUrl;
    }

    @Override
    public final Map<String, String> fetchHeaders(final String contextId, final String apiLevel) {
        // A fresh map is created on each call, so a caller that adds entries never affects later
        // lookups.
        return new HashMap<String, String>();
    }

    @Override
    public final Map<String, String> fetchParams(final String contextId, final String apiLevel) {
        return new HashMap<String, String>();
    }

    @Override
    public final void clearSession() {
        // no op
    }

    @Override
    public final void disconnect() {
        // no op
    }
}
