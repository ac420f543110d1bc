/*
 * Base for per-feature handlers of remotely pushed settings. Subclasses register items either by
 * path, for replace elements, or by path plus element kind. applyNodeValue is called for each XML
 * node: it normalizes the path, finds the item, and parses either its editable flag or its value.
 * applyChanges, supplied by each subclass, then applies the collected values and reports whether
 * anything changed. isDirty exposes the flag that subclasses set when a push could not be applied.
 */
package com.telteno.ms.settings.remote;

import java.util.HashMap;

import com.telteno.ms.settings.remote.RemoteSettingsWorker.NodeElement;

import org.w3c.dom.Node;

public abstract class FeatureRemoteSettingHandler {

    private String valuePath = "/Value";
    private String editablePath = "/Editable";

    private int defaultMode = 1;

    protected boolean dirty = false;

    protected final HashMap<String, RemoteSettingItem<?>> itemsByPath = new HashMap<String, RemoteSettingItem<?>>();
    private HashMap<SettingKey, RemoteSettingItem<?>> itemsByKey = new HashMap<FeatureRemoteSettingHandler.SettingKey, RemoteSettingItem<?>>();

    protected FeatureRemoteSettingHandler() {
    }

    /**
     * Lookup follows the same split as registerItem: replace elements are found by path alone,
     * other elements by path and kind.
     */
    protected final RemoteSettingItem<?> findItem(String path, NodeElement element) {

        if (element == NodeElement.NODE_REPLACE) {
            return itemsByPath.get(path);
        }

        return itemsByKey.get(new SettingKey(path, element));
    }

    protected final void registerItem(SettingKey key, RemoteSettingItem<?> item) {

        if (key.element == NodeElement.NODE_REPLACE) {
            itemsByPath.put(key.path, item);
        } else {
            itemsByKey.put(key, item);
        }
    }

    public abstract static class RemoteSettingItem<E> {

        public E value = null;
        public Boolean editable;

        protected RemoteSettingItem() {
        }

        protected final void parseEditable(String textValue) {

            // Only the single characters "0" or "1" are accepted. Anything else leaves editable as
            // it was, possibly null.
            if (textValue != null && textValue.length() == 1) {

                try {
                    int editable = Integer.parseInt(textValue);
                    if (editable == 0 || editable == 1) {

                        this.editable = editable == 1;
                    }

                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        }

        // parses a setting value
        protected abstract boolean parseValue(String textValue);
    }

    /**
     * Returns 0 or 1 for the texts "0" and "1", and null for null, empty, non-numeric or
     * out-of-range text. For example, "2" gives null and "01" gives 1.
     */
    public static final Integer parseBinaryValue(String textValue) {

        Integer value = null;
        if (textValue != null && textValue.length() > 0) {

            try {
                value = Integer.parseInt(textValue);

                if (value < 0 || value > 1) {
                    value = null;
                }

            } catch (NumberFormatException e) {
                value = null;
            }
        }

        return value;
    }

    /**
     * Examples: "/Editable" becomes "/Value", "/Scheduled/Value" becomes "/Scheduled", and
     * "/Blacklist/Editable" becomes "/Blacklist". "/Value" is checked first, so a path containing
     * both parts loses only "/Value".
     */
    protected static String normalizePath(String path) {

        if ("/Value".equals(path) || "/Editable".equals(path)) {
            path = "/Value";

        } else {
            // strip away /Value or /Editable parts if needed
            if (path.contains("/Value")) {
                path = path.replaceAll("/Value", "");

            } else if (path.contains("/Editable")){
                path = path.replaceAll("/Editable", "");
            }
        }

        return path;
    }

    /**
     * @param node DOM node value, may be null
     * @param path source path, normalized before lookup
     * @param element xml node element type
     */
    void applyNodeValue(String path, Node node, NodeElement element) {

        String textValue = null;
        if (node != null) {
            // Trimming keeps surrounding whitespace from failing the numeric parsing of
            // single-character values.
            textValue = node.getTextContent().trim();
        }

        final RemoteSettingItem item = findItem(normalizePath(path), element);

        if (item == null) {
            // unsupported setting, ignore
            Object[] logArgs = {path, element.tagName};

        } else {
            // The choice is made on the raw path, because after normalization the "/Editable"
            // suffix is gone.
            if (path.endsWith("/Editable")) {
                item.parseEditable(textValue);
            } else {
                // The boolean result of parseValue is not used here.
                item.parseValue(textValue);
            }
        }
    }

    final boolean isDirty() {

        return this.dirty;
    }

    abstract boolean applyChanges();

    public class SettingKey {

        String path;
        NodeElement element;

        public SettingKey(String path, NodeElement element) {

            this.path = path;
            this.element = element;
        }

        @Override
        public String toString() {

            // The key text is the path followed by the element's tag name. hashCode derives from
            // this text, so keys with the same path and kind land in the same map slot.
            return this.path + this.element.tagName;
        }

        @Override
        public int hashCode() {

            return toString().hashCode();
        }

        @Override
        public boolean equals(Object that) {

            if (that instanceof SettingKey) {
                return hashCode() == that.hashCode();
            }

            return super.equals(that);
        }
    }
}
