/*
 * Maps the remote "/Value" item onto the browsing-protection feature: a received 1 turns the
 * feature on and 0 turns it off, and the item then applies its own setting.
 */
package com.telteno.ms.settings.remote;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.RemoteAppSettingItem;

import app.core.ProtectionFeature;
import app.core.ProtectionManager;

public class SafeBrowsingRemoteSettingHandler extends FeatureRemoteSettingHandler {
    public SafeBrowsingRemoteSettingHandler()
    {
        // The "/Value" key matches the relative path the worker extracts from a LocURI ending in
        // SafeBrowsing/Value.
        itemsByPath.put("/Value", new RemoteAppSettingItem.RemoteAppSettingIntegerItem(0, 1, ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION));
    }

    @Override
    public final boolean applyChanges() {
        boolean result = false;
        Context context = MobileSecurityApplication.getAppContext();

        RemoteAppSettingItem.RemoteAppSettingIntegerItem value = (RemoteAppSettingItem.RemoteAppSettingIntegerItem) itemsByPath.get("/Value");
        if (value != null) {
            if (value.value != null) {
                boolean state = value.value == 1;
                // A feature change is posted only when the requested state differs from the
                // current one, so a repeated value does not toggle it; the result is true if this
                // change or the item's own update happened.
                if (ProtectionFeature.BROWSING_PROTECTION.isEnabled(context) != state) {
                    result = true;
                    ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.BROWSING_PROTECTION.ordinal(), state);
                }
            }
            // properly apply some value to settings
            if( value.applySettings() ) {
                // Properties updated
                result = true;
            }
        }

        return result;
    }
}
