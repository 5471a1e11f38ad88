/*
 * Validates and applies a remote configuration document. The service first checks the stream's XML
 * declaration with startsWithXmlDeclaration, parses the document, then checks the protocol header
 * tags with hasValidHeaders. applyDocument then routes each Replace, Add and Delete item by its
 * LocURI path to a feature handler and finally lets every handler apply the values it collected.
 * settingsChanged and allHandled are written here and by the service, and the service reads them
 * back after the run.
 */
package com.telteno.ms.settings.remote;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.scan.FeatureFlag;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class RemoteSettingsWorker {

    /**
     * Every header tag must occur exactly once in the document with exactly this trimmed text; the
     * map's iteration order does not matter because all four must match.
     */
    private final HashMap<String, String> protocolParams;
    // Tells if change of settings should show up user notification
    final boolean showNotification;
    // Application context, set during object init.
    final Context context;
    // Tells if changes in settings had occurred
    boolean settingsChanged;
    // Set when nothing was applied, cleared before a valid document is applied and set again by handlers reporting handled items
    boolean allHandled;

    /**
     * All feature handlers that can handle items from RSS notifications.
     */
    private final LinkedHashMap<String, FeatureRemoteSettingHandler> handlers;

    /**
     * Password is always registered; the other handlers are added only if their feature flag is
     * enabled when the worker is built, so items for disabled features are dropped in processNode.
     * The LinkedHashMap keeps this insertion order for the applyValue calls.
     */
    RemoteSettingsWorker(boolean showNotification) {
        // assume that everything will be handled
        this.showNotification = showNotification;
        allHandled = true;

        // Create a map with protocol version numbers that is used to validate the received config file
        protocolParams = new HashMap<>(4);
        protocolParams.put("VerDTD", "1.2");
        protocolParams.put("VerProto", "DM/1.2");
        protocolParams.put("SessionID", "1");
        protocolParams.put("MsgID", "1");
        // Create a List of settings handlers
        context = MobileSecurityApplication.getInstance();
        LinkedHashMap<String, FeatureRemoteSettingHandler> map = new LinkedHashMap<>(5);
        map.put("Password", new MasterPwdRemoteHandler());
        if (FeatureFlag.BROWSING_PROTECTION.isEnabled(context)) {
            map.put("SafeBrowsing", new SafeBrowsingRemoteSettingHandler());
        }
        FeatureFlag.BANKING_PROTECTION.isEnabled(context);
        if (FeatureFlag.ANTI_VIRUS.isEnabled(context)) {
            map.put("AntiVirus", new AntiVirusRemoteSettingsHandler());
        }
        if (FeatureFlag.PARENTAL_CONTROL.isEnabled(context)) {
            map.put("ApplicationControl", new AppControlRemoteSettingsHandler());
        }
        handlers = map;
    }

    /**
     * Compare headers in the supplied configuration document and return <code>true</code> if they match predefined patterns.
     *
     * @param document Configuration document received from the server
     * @return <code>true</code> if headers inside configuration document consist of expected parameters
     */
    final boolean hasValidHeaders(Document document) {
        if (document == null) {
            return false;
        }
        // check headers
        for (String key : protocolParams.keySet()) {
            // getElementsByTagName searches the whole document, so a second VerDTD anywhere, even
            // inside an item, fails the check.
            NodeList nodeList = document.getElementsByTagName(key);
            if (nodeList == null || nodeList.getLength() != 1
                || !nodeList.item(0).getTextContent().trim().equals(protocolParams.get(key))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tells if the configuration document has normal prefix and XML declaration.
     *
     * @param bin Configuration document
     * @return <b>True</b> if file has prefix, <b>False</b> otherwise
     */
    static boolean startsWithXmlDeclaration(BufferedInputStream bin) {
        boolean isXml = false;
        // The declaration is 38 characters long. Exactly that many bytes are read and compared
        // ignoring case, so a leading byte-order mark, whitespace, single quotes or another
        // encoding value all return false.
        int len = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".length();
        byte[] b = new byte[len];
        try {
            // The stream is marked before reading so that the reset in finally rewinds it and the
            // parser gets the document from its first byte, even after the early false return.
            bin.mark(len - 1);
            int offset = 0;
            // read may return fewer bytes than requested, hence the loop; -1 before all 38 bytes
            // arrive means the stream is too short.
            while (offset < len) {
                int count = bin.read(b, offset, len - offset);
                if (count == -1) {
                    return false;
                }
                offset += count;
            }
            if ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".equalsIgnoreCase(new String(b, "UTF-8"))) {
                isXml = true;
            }
        } catch (IOException wtf) {
            isXml = false;
        } finally {
            try {
                bin.reset();
            } catch (IOException ignore) {
            }
        }
        return isXml;
    }


    /**
     * Process document and add/replace settings if needed.
     *
     * @param document Document, already validated
     * @return Boolean value that says if change of setting value occurred
     */
    final boolean applyDocument(Document document) {
        boolean changeStatus = false;
        if (document == null) {
            return changeStatus;
        }

        // parsing items for "Replace" tag
        processNodes(document, NodeElement.NODE_REPLACE);

        // parsing items for "Add" tag
        processNodes(document, NodeElement.NODE_ADD);

        // parsing items for "Delete" tag
        processNodes(document, NodeElement.NODE_DELETE);

        // Let all features apply the new values.
        for (FeatureRemoteSettingHandler handler : handlers.values()) {
            // Every handler's applyValue runs even after an earlier one has reported a change; one
            // change is enough for true.
            if (handler.applyValue()) {
                changeStatus = true;
            }
            // A single handler reporting handled sets allHandled for the whole document.
            if (handler.isHandled()) {
                allHandled = true;
            }
        }
        return changeStatus;
    }

    /**
     * Acquire all transaction nodes with given name and process them one by one.
     *
     * @param document Configuration document, already validated
     * @param element  Name of the requested transaction item
     */
    private void processNodes(Document document, NodeElement element) {
        NodeList nodeList;
        nodeList = document.getElementsByTagName(element.tagName);
        for (int ii = 0; ii < nodeList.getLength(); ii++) {
            Node node = nodeList.item(ii);
            if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                processNode((Element) node, element);
            }
        }
    }

    /**
     * Parse given item. Try to find key and value and call handlers.
     *
     * @param root    Processed XML node
     * @param element Requested transaction that processed item relates to
     */
    private void processNode(Element root, NodeElement element) {
        Node keyNode = null;
        // The LocURI element may sit anywhere below the item, but there must be exactly one; an
        // item with none or several is skipped.
        NodeList keyNodeList = root.getElementsByTagName(NodeElement.NODE_LOCURI.tagName);
        if (keyNodeList != null && keyNodeList.getLength() == 1) {
            keyNode = keyNodeList.item(0);
        }
        // Skip nodes that are not full key-value pairs
        if (keyNode == null) {
            return;
        }

        // Skip nodes that are not strings
        String key = keyNode.getTextContent();
        if (key == null) {
            return;
        }

        // Remove carriage returns and line terminations
        key = key.replaceAll("\\r|\\n", "");

        // Get the feature name
        String featureHandlerKey = extractFeatureName(key);
        if (featureHandlerKey == null) {
            return;
        }

        // Find handler for the feature
        FeatureRemoteSettingHandler handler = handlers.get(featureHandlerKey);
        // Features without a registered handler, including those whose flag was off, are ignored.
        if (handler == null) {
            return;
        }

        // Extract remaining part of the name
        String itemName = extractFeaturePath(key);
        if (itemName == null) {
            return;
        }
        Node dataNode = null;
        NodeList dataNodeList = root.getElementsByTagName(NodeElement.NODE_DATA.tagName);
        // A missing or repeated Data element passes null, as for a Delete item that carries only a
        // LocURI.
        if (dataNodeList != null && dataNodeList.getLength() == 1) {
            dataNode = dataNodeList.item(0);
        }

        // Update handler.
        handler.handleItem(itemName, dataNode, element);
    }

    /**
     * Extract feature handler name from the given URL.
     *
     * @param url Requested URL below the settings root, for example .../Settings/Password/...
     * @return Name of the feature handler or <code>null</code> on error
     */
    private static String extractFeatureName(String url) {

        // Strip the settings root prefix
        StringBuilder keyValue = new StringBuilder(url);
        // Example: "./Example/SafeAnyWhere/Settings/Password/Value" becomes "Password/Value",
        // whose first "/" is at index 8, so "Password" is returned. "Password" without a further
        // slash gives -1 and "/Value" gives 0, both null.
        String root = "./Example/SafeAnyWhere/Settings/";
        int index = keyValue.indexOf(root, 0);
        if (index != 0) {
            return null;
        }
        keyValue.delete(0, root.length());
        index = keyValue.indexOf("/");
        if (index <= 0 || index >= keyValue.length()) {
            return null;
        }

        return keyValue.substring(0, index);
    }


    /**
     * Extract the feature item path from the given URL.
     *
     * @param url Requested URL
     * @return Path to the requested feature or <code>null</code> on error
     */
    private static String extractFeaturePath(String url) {

        // Strip the settings root prefix
        StringBuilder keyValue = new StringBuilder(url);
        String root = "./Example/SafeAnyWhere/Settings/";
        int index = keyValue.indexOf(root, 0);
        if (index != 0) {
            return null;
        }
        keyValue.delete(0, root.length());
        index = keyValue.indexOf("/");
        if (index <= 0 || index >= keyValue.length()) {
            return null;
        }

        // The same example returns "/Value" with its leading slash, the form handlers use as item
        // keys.
        return keyValue.substring(index);
    }

    /**
     * Node names in the remote configuration file.
     * Used when parsing the new configuration to determine the type of configuration option to be parsed.
     */
    public enum NodeElement {
        /**
         * <Replace> - Replaces old setting with new configuration.
         */
        NODE_REPLACE("Replace"),
        /**
         * <Add> - Add new setting
         */
        NODE_ADD("Add"),
        /**
         * <Delete> - Delete setting.
         */
        NODE_DELETE("Delete"),
        /**
         * <LocURI> - address of one of the settings available in the config file
         */
        NODE_LOCURI("LocURI"),
        /**
         * The value of the setting.
         */
        NODE_DATA("Data");

        /**
         * The name of the tag. Used to parse the configuration data.
         * @see #NODE_REPLACE
         * @see #NODE_ADD
         * @see #NODE_DELETE
         * @see #NODE_LOCURI
         * @see #NODE_DATA
         */
        final String tagName;

        NodeElement(String tagname) {
            this.tagName = tagname;
        }
    }
}
