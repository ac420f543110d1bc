/*
 * Applies a remotely pushed shared master password and its salt. The password item registered at
 * "/Value" owns the salt item registered at "/Salt", so both XML nodes fill one object. The value
 * "0" clears an existing password, but only when editable is true. Any other value, together with
 * a salt, is stored through FSMSPasswordUtility unless both match what is stored. A missing
 * editable flag or a disable request with editable false marks the handler dirty and returns false
 * before applySettings; a missing salt marks it dirty but continues.
 */
package com.telteno.ms.settings.remote;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.RemoteAppSettingItem.RemoteAppSettingStringItem;

import app.core.SecureStore;

public class MasterPwdRemoteHandler extends FeatureRemoteSettingHandler {

    class RemoteMasterPasswordItem extends RemoteAppSettingStringItem {

        /**
         * The salt item is bound to no settings key and serves only to hold the pushed salt.
         */
        private final RemoteAppSettingStringItem saltItem = new RemoteAppSettingStringItem(null);

        public RemoteMasterPasswordItem() {
            super(ApplicationSettings.Key.SHARED_MASTER_PASSWORD);
        }
    }

    private final String saltPath = "/Salt";
    private final String disableValue = "0";

    public MasterPwdRemoteHandler() {

        final RemoteMasterPasswordItem masterPwdItem = new RemoteMasterPasswordItem();

        itemsByPath.put("/Value", masterPwdItem);
        // Registering the inner item under "/Salt" lets the base class's node parsing fill it.
        itemsByPath.put(saltPath, masterPwdItem.saltItem);
    }

    @Override
    final boolean applyChanges() {

        boolean changed = false;

        RemoteMasterPasswordItem stringItem = (RemoteMasterPasswordItem)itemsByPath.get("/Value");
        if (stringItem != null) {

            if (stringItem.value != null) {
                // A pushed value without an Editable flag is not applied at all, and applySettings
                // is skipped.
                if (stringItem.editable == null) {
                    // missing Editable attribute
                    dirty = true;
                    return false;

                } else {
                    if (disableValue.equals(stringItem.value)) {
                        // disable master password
                        if (stringItem.editable == false) {
                            dirty = true;
                            return false;

                        } else {
                            final boolean hasPassword = FSMSPasswordUtility.hasPassword();
                            if (hasPassword) {
                                FSMSPasswordUtility.setPassword(null, null);
                                changed = true;
                            }
                        }

                    } else {
                        // try to update password
                        if (stringItem.saltItem.value != null) {
                            final SecureStore appSettings = ApplicationSettings.loadCache();

                            final String localSalt = appSettings.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_SALT);
                            final String localPass = appSettings.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD);

                            // The password is reset when either part differs. For example, the
                            // same password with a new salt still calls setPassword.
                            if (stringItem.value.equals(localPass) && ((String)stringItem.saltItem.value).equals(localSalt)) {

                                // nothing has changed with password options
                            } else {
                                FSMSPasswordUtility.setPassword(stringItem.value, (String)stringItem.saltItem.value);
                                changed = true;
                            }

                        } else {
                            // missing salt
                            dirty = true;
                        }
                    }
                }
            }

            // applySettings also runs when the salt was missing or nothing changed.
            if (stringItem.applySettings()) {
                changed = true;
            }
        }

        return changed;
    }
}
