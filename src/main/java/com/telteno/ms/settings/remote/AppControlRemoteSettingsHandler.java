/*
 * Applies remotely pushed app-control settings: an on/off value and a blacklist of per-app time
 * limits that can be deleted, added or replaced. Items are registered per path and element kind,
 * so the single "/Blacklist" path has a separate item for each operation. The overridden
 * applyNodeValue routes add, delete and replace nodes to the matching item. applyChanges then
 * toggles the feature and processes deletions, additions and replacements, in that order, against
 * the shared feature store.
 */
package com.telteno.ms.settings.remote;

import com.telteno.ms.settings.remote.RemoteSettingsWorker.NodeElement;

import app.core.AppControlSetting;
import app.core.AppControlSettings;
import app.core.ProtectionManager;

import org.w3c.dom.Node;

public class AppControlRemoteSettingsHandler extends FeatureRemoteSettingHandler {

    private final String blacklistPath = "/Blacklist";

    public AppControlRemoteSettingsHandler() {

        // registerItem stores replace-kind keys in the base class's path map and the other kinds
        // in its key map.
        registerItem(new SettingKey("/Value", NodeElement.NODE_REPLACE), new AppControlSetting.IntegerSetting());
        registerItem(new SettingKey(blacklistPath, NodeElement.NODE_DELETE), new AppControlSetting.TimeLimitSetting());
        registerItem(new SettingKey(blacklistPath, NodeElement.NODE_ADD), new AppControlSetting.TimeLimitSetting());
        registerItem(new SettingKey(blacklistPath, NodeElement.NODE_REPLACE), new AppControlSetting.TimeLimitSetting());
    }

    @Override
    final boolean applyChanges() {

        boolean changed = false;
        final AppControlSettings appSettings = ProtectionManager.getInstance().getFeatureStore();

        AppControlSetting.IntegerSetting intItem = (AppControlSetting.IntegerSetting)findItem("/Value", NodeElement.NODE_REPLACE);
        if (intItem != null && intItem.value != null) {

            boolean appControlEnabled = intItem.value == 1;

            // isLoaded is used as the current enabled state, and updateEnabled is called only when
            // the pushed state differs.
            if (appControlEnabled != appSettings.isLoaded()) {
                appSettings.updateEnabled(appControlEnabled);
                changed = true;
            }
        }

        // Deletions run before additions and replacements.
        AppControlSetting.TimeLimitSetting tlItem = (AppControlSetting.TimeLimitSetting)findItem(blacklistPath, NodeElement.NODE_DELETE);
        if (tlItem != null) {

            final AppControlSettings settings = ProtectionManager.getInstance().getFeatureStore();
            boolean deleteChanges = false;

            // Every key in the delete list is passed to deletePackage, and any entry marks a change.
            // The value list must be non-null here.
            for (int i = 0; i < tlItem.value.size(); ++i) {

                settings.deletePackage(tlItem.value.get(i).key);
                deleteChanges = true;
            }

            if (deleteChanges) {
                changed = true;
            }
        }

        tlItem = (AppControlSetting.TimeLimitSetting)findItem(blacklistPath, NodeElement.NODE_ADD);
        if (tlItem != null) {

            // applyTimeLimits reports whether it changed anything, and that result is OR-ed into
            // the return value.
            if (tlItem.applyTimeLimits()) {
                changed = true;
            }
        }

        tlItem = (AppControlSetting.TimeLimitSetting)findItem(blacklistPath, NodeElement.NODE_REPLACE);
        if (tlItem != null) {

            if (tlItem.applyTimeLimits()) {
                changed = true;
            }
        }

        return changed;
    }

    @Override
    final void applyNodeValue(String path, Node node, NodeElement element) {

        // Any other element kind is ignored entirely.
        if (element == NodeElement.NODE_ADD || element == NodeElement.NODE_DELETE || element == NodeElement.NODE_REPLACE) {

            // Normalizing strips the suffix, so "/Blacklist/Editable" finds the "/Blacklist" item
            // registered for the same element kind.
            final AppControlSetting item = (AppControlSetting)findItem(normalizePath(path), element);

            if (item == null) {
                // unsupported setting, ignore
                Object[] logArgs = {path, element.tagName};

            } else {
                // The check uses the raw path, before normalization, to choose between parsing the
                // editable flag and parsing the node.
                if (path.endsWith("/Editable")) {

                    String textValue = null;
                    // Only a replace element carries an Editable text. For add or delete,
                    // parseEditable gets null and leaves editable unchanged.
                    if (node != null && element == NodeElement.NODE_REPLACE) {
                        textValue = node.getTextContent().trim();
                    }
                    item.parseEditable(textValue);

                } else {
                    // A delete node is parsed with disable set to true, while add and replace
                    // nodes pass false.
                    boolean disable = false;
                    if (element == NodeElement.NODE_DELETE) {
                        disable = true;
                    }
                    item.parseNode(node, disable);
                }
            }
        }
    }
}
