/*
 * Base for the per-feature remote setting handlers. Subclasses register items by path in
 * settingItems. handleItem parses each command of the document into those items, and applyValue
 * afterwards pushes the parsed values into the feature. The refused flag is shared across all
 * handleItem calls on one handler and is never reset, so a single bad item marks the whole
 * handler.
 */
package com.telteno.ms.settings.remote;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Takes the remote-settings items of one feature (the part of the LocURI after
 * ".../Settings/&lt;Feature&gt;") and applies them to the feature's settings in applyValue. An item
 * path ending in "/ReadOnly" sets whether the user may change the item at the path before it.
 */
public abstract class FeatureRemoteSettingHandler {

    /**
     * One setting the remote document may carry. value stays null until a valid value arrives;
     * readOnly stays null until the document says whether the user may change the setting.
     */
    public abstract static class RemoteSettingItem<E> {
        public E value;
        public Boolean readOnly;

        /**
         * Sets value from the text, or null with false when the text is not valid.
         */
        public abstract boolean parseValue(String s);

        /**
         * Items whose data is more than text override this.
         */
        public boolean parseNode(Node node, boolean validate) {
            // A missing data node reaches parseValue as null; otherwise the text is trimmed first.
            return parseValue(node != null ? node.getTextContent().trim() : null);
        }
    }

    /**
     * Items by path below the feature, for example "/Value".
     */
    protected final HashMap<String, RemoteSettingItem> settingItems = new HashMap<>();

    /**
     * Only ever set to true, and isHandled reports it.
     */
    private boolean refused;

    /**
     * Null for null or non-numeric text.
     */
    public static Integer parseInteger(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Whitespace around the number is allowed: " 7 " gives 7, while "7a" or an empty
            // string gives null.
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Applies the parsed values; true when a setting changed.
     */
    public abstract boolean applyValue();

    /**
     * True when the document had an item for this feature that was unknown or not valid. The
     * service then neither records the file as applied nor reports success.
     */
    public boolean isHandled() {
        return refused;
    }

    /**
     * Replace and Add set the value (or the read-only flag) from the data; Delete drops the value,
     * or makes the setting changeable again.
     */
    final void handleItem(String path, Node dataNode, RemoteSettingsWorker.NodeElement element) {
        final boolean readOnlyPath = path.endsWith("/ReadOnly");
        final RemoteSettingItem item =
                settingItems.get(readOnlyPath ? path.substring(0, path.length() - "/ReadOnly".length()) : path);
        if (item == null) {
            refused = true;
        } else if (element == RemoteSettingsWorker.NodeElement.NODE_DELETE) {
            if (readOnlyPath) {
                // Deleting the read-only flag sets it to false rather than null, so the setting
                // becomes explicitly changeable.
                item.readOnly = false;
            } else {
                item.value = null;
            }
        } else if (readOnlyPath) {
            final Integer flag = parseInteger(dataNode != null ? dataNode.getTextContent() : null);
            // Only 0 or 1 is valid. "2", non-numeric text or a missing node refuses and leaves
            // readOnly as it was.
            if (flag != null && (flag == 0 || flag == 1)) {
                item.readOnly = flag == 1;
            } else {
                refused = true;
            }
        } else if (!item.parseNode(dataNode, false)) {
            refused = true;
        }
    }
}
