/*
 * Carries one pass over a parsed settings document. It checks fixed protocol headers, walks the
 * Replace, Add and Delete items, routes each item by the feature segment of its LocURI to a
 * per-feature handler, and then asks every handler to apply what it collected. Handlers are
 * registered once in the constructor: Password always, the others only when their protection
 * feature is enabled, so items for other features are dropped. The service reads and writes the
 * changed and noUpdateNeeded fields around these calls; noUpdateNeeded starts true so an aborted
 * pass reports no update.
 */
package com.telteno.ms.settings.remote;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.core.ProtectionFeature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class RemoteSettingsWorker {

    /**
     * These are the tag names looked up by processNodes and processItem; the constant is also
     * passed to the handler so it knows whether the item replaces, adds or deletes.
     */
    public enum NodeElement {
        NODE_REPLACE("Replace"),
        NODE_ADD("Add"),
        NODE_DELETE("Delete"),
        NODE_LOCURI("LocURI"),
        NODE_DATA("Data");

        final String tagName;

        NodeElement(String tagName) {
            this.tagName = tagName;
        }
    };

    private final int limit = 5;

    private final String settingsPath = "./TelteNo/SafeAnyWhere/Settings/";
    /**
     * Each key is a tag name that must occur exactly once in the document, with trimmed text equal
     * to its value.
     */
    private final HashMap<String,String> protocolHeaders = new HashMap<>(4);

    final Context context = MobileSecurityApplication.getAppContext();
    final boolean showNotification;
    boolean changed;
    boolean noUpdateNeeded;

    /**
     * LinkedHashMap keeps registration order, so applyChanges runs the Password handler first and
     * the others in the order they were added.
     */
    private final LinkedHashMap<String, FeatureRemoteSettingHandler> handlers;

    RemoteSettingsWorker(boolean showNotify) {
        showNotification = showNotify;
        noUpdateNeeded = true;

        // Accepted protocol headers
        protocolHeaders.put("VerDTD", "1.2");
        protocolHeaders.put("VerProto", "DM/1.2");
        protocolHeaders.put("SessionID", "1");
        protocolHeaders.put("MsgID", "1");

        // Init handles for client and common settings according to enabled features for current product
        handlers = new LinkedHashMap<>(5);
        handlers.put("Password", new MasterPwdRemoteHandler());
        if (ProtectionFeature.BROWSING_PROTECTION.isResourceEnabled(context)) {
            handlers.put("SafeBrowsing", new SafeBrowsingRemoteSettingHandler());
        }
        ProtectionFeature.BANKING_PROTECTION.isResourceEnabled(context);
        if (ProtectionFeature.ANTI_VIRUS.isResourceEnabled(context)) {
            handlers.put("AntiVirus", new AntiVirusRemoteSettingsHandler());
        }
        if (ProtectionFeature.PARENTAL_CONTROL.isResourceEnabled(context)) {
            handlers.put("ApplicationControl", new AppControlRemoteSettingsHandler());
        }
        if (ProtectionFeature.FINDER.isResourceEnabled(context)) {
            handlers.put("AntiTheft", new AntiTheftRemoteSettingsHandler());
        }
    }

    /**
     * Returns false on a null document or when any header tag is missing, repeated or holds other
     * text; two MsgID elements, or VerDTD "1.1", rejects the whole document.
     */
    final boolean verifyHeaders(Document document) {
        if (document == null) {
            return false;
        }

        NodeList nodes;
        for (String key : protocolHeaders.keySet()) {
            nodes = document.getElementsByTagName(key);
            if (nodes == null || nodes.getLength() != 1
                    || !nodes.item(0).getTextContent().trim().equals(protocolHeaders.get(key)))
                return false;
        }

        return true;
    }

    static boolean hasXmlHeader(BufferedInputStream bis) {
        try {

            // Marks the current position
            bis.mark(     "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".length() - 1);

            byte[] b = new byte[ "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".length() ];
            int totalB = 0;
            // A single read may return fewer bytes than asked, so this loops until the declaration
            // length is filled.
            while (totalB < b.length) {
                int currentB = bis.read(b, totalB, b.length - totalB);
                if (currentB == -1) {
                    // stream ended before the whole header was read
                    return false;
                }
                totalB += currentB;
            }
            String headStr = new String(b, "UTF-8");

            // The comparison ignores case, so encoding="utf-8" passes, but other spacing, another
            // quote style or a leading byte-order mark fails.
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".equalsIgnoreCase(headStr);

        } catch (IOException ex) {
            // Reading the header failed
            return false;
        }
        finally {
            // ensure that original position in stream is reset
            try {
                bis.reset();
            } catch (IOException ex) {}
        }
    }

    final boolean applyDocument(Document document) {
        if (document != null) {
            // All Replace items are routed first, then Add, then Delete, so a handler sees
            // operations on one path in that order wherever they sit in the document.
            processNodes(document, NodeElement.NODE_REPLACE);
            processNodes(document, NodeElement.NODE_ADD);
            processNodes(document, NodeElement.NODE_DELETE);

            // Apply settings on each feature settings handler
            boolean hasChangesForNotification = false;
            // Every handler is asked to apply, even after one has reported a change;
            // noUpdateNeeded becomes true if any handler is dirty and otherwise keeps the value
            // the service set.
            for (FeatureRemoteSettingHandler handler : handlers.values()) {
                if (handler.applyChanges()) {
                    hasChangesForNotification = true;
                }
                noUpdateNeeded = handler.isDirty() ? true : noUpdateNeeded;
            }

            return hasChangesForNotification;
        }

        return false;
    }

    private void processNodes(Document document, NodeElement nodeItem) {
        // getElementsByTagName matches at any depth in document order, so nested items are found
        // too.
        NodeList replaceNodeList = document.getElementsByTagName(nodeItem.tagName);
        for (int i = 0; i < replaceNodeList.getLength(); i++) {
            Node itemNode = replaceNodeList.item(i);
            if (itemNode != null && itemNode.getNodeType() == Node.ELEMENT_NODE) {
                processItem((Element) itemNode, nodeItem);
            }
        }
    }

    private void processItem(Element itemNode, NodeElement nodeElement) {
        NodeList locUriList = itemNode.getElementsByTagName(NodeElement.NODE_LOCURI.tagName);
        // An item needs exactly one LocURI; with none or several it is skipped silently.
        Node locUriNode = locUriList != null && locUriList.getLength() == 1
                ? locUriList.item(0) : null;
        if (locUriNode != null) {
            String value = locUriNode.getTextContent();
            if (value != null) {
                // Line breaks inside the LocURI text are dropped before parsing, so a path wrapped
                // across lines still resolves.
                String pathToSet = value.replaceAll("\\r|\\n", "");
                String feature = extractHandlerName(pathToSet);
                if (feature == null) {
                    // Can't find handler for feature id, skip item
                    return;
                }
                FeatureRemoteSettingHandler handler = handlers.get(feature);
                if (handler == null) {
                    // Handler is inactive or not initialized, skip item
                    return;
                }

                String relativePath = extractSettingPath(pathToSet);
                if (relativePath == null) {
                    // Can't parse path to item, skip item
                    return;
                }
                // <Data></Data> may contain value if <LocURI> is valid
                NodeList dataList = itemNode.getElementsByTagName(NodeElement.NODE_DATA.tagName);
                // Missing or repeated Data gives null, which is passed to the handler as is.
                Node dataNode = dataList != null && dataList.getLength() == 1
                        ? dataList.item(0) : null;
                // Pass raw data to handler
                handler.applyNodeValue(relativePath, dataNode, nodeElement);
            }
        }
    }

    private static String extractHandlerName(String expression) {
        // Parse <LocURI> region
        StringBuilder params = new StringBuilder(expression);

        // The LocURI must start with the settings prefix, and the segment up to the next slash
        // names the handler. For example, "./TelteNo/SafeAnyWhere/Settings/SafeBrowsing/Value"
        // yields "SafeBrowsing". A path with no further slash, or with an empty segment such as
        // "Settings//Value", yields null.
        if ((params.indexOf("./TelteNo/SafeAnyWhere/Settings/", 0)) == 0) {
            params.delete(0, "./TelteNo/SafeAnyWhere/Settings/".length());

            int slash = params.indexOf("/");
            if (slash > 0 && slash < params.length()) {
                String handlerId = params.substring(0, slash);
                return handlerId;
            }
        }

        return null;
    }

    private static String extractSettingPath(String expression) {
        // Parse <LocURI> region
        StringBuilder params = new StringBuilder(expression);

        if ((params.indexOf("./TelteNo/SafeAnyWhere/Settings/", 0)) == 0) {
            params.delete(0, "./TelteNo/SafeAnyWhere/Settings/".length());

            int slash = params.indexOf("/");
            if (slash > 0 && slash < params.length()) {
                // The leading slash is kept, so the same example gives "/Value", the key handlers
                // use for their items.
                String relativePath = params.substring(slash);
                return relativePath;
            }
        }

        return null;
    }
}
