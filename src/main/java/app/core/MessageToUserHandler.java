/*
 * Accepts bundles that carry a "message_to_user" entry, passes that string to the feature helper's
 * matchesAnyFilter, and always reports the bundle as processed.
 */
package app.core;

import android.os.Bundle;

public final class MessageToUserHandler extends FeatureReceiver
{
    @Override
    public final boolean accepts(final Bundle bundle)
    {
        return bundle.containsKey("message_to_user");
    }

    @Override
    public final boolean process(final Bundle bundle)
    {
        ProtectionManager.getInstance().getFeatureHelper().matchesAnyFilter(bundle.getString("message_to_user"));
        return true;
    }
}
