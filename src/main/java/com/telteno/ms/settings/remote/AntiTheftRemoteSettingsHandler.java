/*
 * Applies remotely pushed anti-theft settings. The constructor registers an on/off item and an
 * email-address item by path; the base class fills them from parsed XML nodes, and applyChanges
 * then acts on whatever arrived. Enabling anti-theft switches several protection features off and
 * locks the parental control setting. Disabling it clears the master password when parental
 * control is also off. The email address is synced into the cached application settings, and the
 * method returns true when stored state changed.
 */
package com.telteno.ms.settings.remote;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.RemoteAppSettingItem;
import com.telteno.parentalcontrol.ParentalControlSettings;

import app.core.AntiTheftController;
import app.core.AppControlSetting;
import app.core.DeviceAdminHelper;
import app.core.ExploitationProtectionController;
import app.core.FeatureSetting;
import app.core.FeatureSettings;
import app.core.HasId;
import app.core.SecureStore;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.RemoteParentalSetting;

public class AntiTheftRemoteSettingsHandler extends FeatureRemoteSettingHandler {

    public AntiTheftRemoteSettingsHandler() {

        // The "/Value" item carries the on/off value, plus a list of feature flags and an editable
        // flag used for the permission step further down.
        itemsByPath.put("/Value", new FeatureSetting.AntiTheftSetting());
        itemsByPath.put("/EmailAddress", new RemoteAppSettingItem.EmailAddressItem());
    }

    @Override
    final boolean applyChanges() {

        boolean changed = false;

        FeatureSetting.AntiTheftSetting valueItem = (FeatureSetting.AntiTheftSetting)itemsByPath.get("/Value");

        if (valueItem != null) {
            boolean pwdChanged = false;

            if (valueItem.value != null) {
                // Only the value 1 enables, so any other non-null value, such as 0 or 2, is
                // handled as a disable request.
                final boolean atEnabled = valueItem.value == 1;

                // A disable request is always acted on, but an enable request only when device
                // admin is active and a master password already exists. Otherwise the handler is
                // marked dirty and nothing is applied.
                if (atEnabled == false || (DeviceAdminHelper.getInstance().isAdminEnabled() == true && FSMSPasswordUtility.hasPassword() == true)) {

                    // if Anti-Theft is disabled and parental control is disabled,
                    // then remove the master password
                    Context context = MobileSecurityApplication.getAppContext();
                    if (atEnabled == false && ProtectionFeature.PARENTAL_CONTROL.isEnabled(context) == false && FSMSPasswordUtility.hasPassword() == true) {
                        FSMSPasswordUtility.setPassword(null, null);
                        // Clearing the password counts as a change for the return value.
                        pwdChanged = true;
                    }

                    if (atEnabled == true) {
                        // Turning anti-theft on switches off parental control, the app-control
                        // feature store and its notifications, and exploitation protection. None
                        // of these calls sets the result flag by itself.
                        ParentalControlSettings.getInstance().setParentalControlEnabled(false);

                        ProtectionManager.getInstance().getFeatureStore().updateEnabled(false);
                        ExploitationProtectionController.getInstance().setExploitationProtection(false);
                        ProtectionManager.getInstance().getFeatureStore().setNotify(false);

                        // lock the parental control setting to disabled
                        final RemoteParentalSetting enabledSetting = new RemoteParentalSetting(ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED);
                        // Each key in auxValues is marked with this editable value in the parental
                        // control store, but only when the list is non-empty.
                        enabledSetting.editable = false;

                        if (enabledSetting.auxValues != null && enabledSetting.auxValues.length != 0) {
                            final SecureStore settings = ParentalControlSettings.getInstance();

                            if (enabledSetting.editable != null) {
                                for (ParentalControlSettings.Key key : enabledSetting.auxValues) {
                                    settings.setEditable(key, enabledSetting.editable);
                                }
                            }
                        }

                        final AppControlSetting.IntegerSetting abSetting = new AppControlSetting.IntegerSetting();
                        abSetting.editable = false;
                    }
                } else {
                    // device admin is not active or no master password is set yet
                    dirty = true;
                }
            }

            boolean permChanged = false;

            // The permission step runs even when no value was pushed. It needs both a non-empty
            // feature list and an editable flag, and it records a change only when setEditable
            // reports one.
            if (valueItem.features != null && valueItem.features.length != 0) {
                final SecureStore settings = AntiTheftController.getInstance().getSettings();

                if (valueItem.editable != null) {

                    for (FeatureSettings.FeatureFlag key : valueItem.features) {
                        // mark the feature read-only with the pushed value
                        if (settings.setEditable(key, valueItem.editable)) {
                            permChanged = true;
                        }
                    }
                }
            }

            // Only a password removal or a permission change makes the anti-theft part report a
            // change.
            if (permChanged || pwdChanged) {
                changed = true;
            }
        }

        final RemoteAppSettingItem.EmailAddressItem addrItem = (RemoteAppSettingItem.EmailAddressItem)itemsByPath.get("/EmailAddress");
        if (addrItem != null) {

            if (addrItem.value != null) {
                final SecureStore appSettings = ApplicationSettings.loadCache();

                final String localAddr = appSettings.getString(ApplicationSettings.Key.EMAIL_ADDRESS);
                // The literal text "null" is the remote way to clear the address. It removes the
                // stored address only if one exists, so repeating the push reports no change.
                if ("null".equals(addrItem.value)) {
                    if (localAddr != null) {
                        appSettings.putRaw((HasId)ApplicationSettings.Key.EMAIL_ADDRESS, (String)null);
                        changed = true;
                    }

                } else if (addrItem.value.equals(localAddr) == false) {
                    // Any other value replaces the stored address only when it differs from it, so
                    // an identical push leaves the store and the result untouched.
                    appSettings.putRaw(ApplicationSettings.Key.EMAIL_ADDRESS, addrItem.value);
                    changed = true;
                }
            }

            // applySettings is always called for a present address item, even when nothing above
            // changed, and its result is OR-ed into the return value.
            if (addrItem.applySettings() || changed) {
                changed = true;
            }
        }

        return changed;
    }
}
