package app.core;

import android.os.Bundle;

public final class MessageToUserHandler extends PushMessageHandler
{
    @Override
    public final boolean canHandle(final Bundle bundle)
    {
        // Handles any bundle that contains the message_to_user key.
        return bundle.containsKey("message_to_user");
    }

    @Override
    public final boolean handle(final Bundle bundle)
    {
        ProtectionManager.getInstance().getFeatureHelper().showMessage(bundle.getString("message_to_user"));
        return true;
    }
}
