/*
 * Holds a fixed table from integer setting keys to a setting name and a default string value,
 * filled once when the class is initialized. Callers walk the table by position, using getKeyAt
 * for indices 0 to InfoXmlKey.count - 1, then look up the name or default by key. getNameToKeyMap
 * inverts the table so a name can be turned back into its key. All state is static and nothing
 * writes to the table after initialization, so the only ordering need is class loading, which
 * InfoXmlKey triggers.
 */
package com.telteno.ms.settings;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Names and default values of the info.xml settings, by setting key.
 */
public class InfoXmlData {

    /**
     * SparseArray keeps its keys sorted whatever the insertion order, so positions follow
     * ascending key and not the order of the put calls. The keys have gaps (3, 4, 6 to 8 are
     * absent). There are 26 entries, and index 3, for example, holds key 5.
     */
    private static final SparseArray<InfoXmlDataItem> settingItems =
            new SparseArray<InfoXmlDataItem>() {
                {
                    put(0, new InfoXmlDataItem("avupdate_product_license_information_servicestate", "5"));
                    put(1, new InfoXmlDataItem("avupdate_product_license_information_servicewarningnotification", "6"));
                    put(2, new InfoXmlDataItem("avupdate_product_license_information_servicecriticalwarningnotification", "3"));
                    put(5, new InfoXmlDataItem("avupdate_product_license_information_ticketnumber", ""));
                    put(9, new InfoXmlDataItem("avupdate_product_software_version", ""));
                    put(10, new InfoXmlDataItem("avupdate_product_software_size", "0"));
                    put(11, new InfoXmlDataItem("avupdate_product_license_information_smsact", ""));
                    put(12, new InfoXmlDataItem("avupdate_product_license_information_actnbr", ""));
                    put(13, new InfoXmlDataItem("avupdate_product_license_information_key", ""));
                    put(18, new InfoXmlDataItem("avupdate_product_license_information_acceptance", ""));
                    put(19, new InfoXmlDataItem("avupdate_product_subscriptionexpires", ""));
                    put(21, new InfoXmlDataItem("avupdate_product_software_forced", "0"));
                    put(22, new InfoXmlDataItem("avupdate_services_promotionmessaging_version", ""));
                    put(24, new InfoXmlDataItem("avupdate_services_anti-theft_response_keyword", ""));
                    put(26, new InfoXmlDataItem("avupdate_services_anti-theft_response_responseurl", ""));
                    put(27, new InfoXmlDataItem("avupdate_services_remote_settings_download_url", ""));
                    put(28, new InfoXmlDataItem("avupdate_services_remote_settings_response_url", ""));
                    put(29, new InfoXmlDataItem("avupdate_services_remote_settings_file_version", ""));
                    put(30, new InfoXmlDataItem("avupdate_services_gc_messaging_gcm_register_url", ""));
                    put(31, new InfoXmlDataItem("avupdate_services_gc_messaging_gcm_sender_id", ""));
                    put(33, new InfoXmlDataItem("avupdate_services_gc_messaging_gcm_key_registered", "1"));
                    // Although put after key 33, key 32 sorts before it, so key 32 sits at index
                    // 20 and key 33 at index 21.
                    put(32, new InfoXmlDataItem("avupdate_services_anti-theft_response_reseturl", ""));
                    put(34, new InfoXmlDataItem("avupdate_services_safe_settings_tenant_id", ""));
                    put(35, new InfoXmlDataItem("avupdate_services_safe_settings_extra_config", ""));
                    put(36, new InfoXmlDataItem("avupdate_services_safe_settings_ccr_uuid", ""));
                    put(37, new InfoXmlDataItem("avupdate_services_safe_settings_ccr_password", ""));
                }
            };

    /**
     * Pairs a setting name with its default value; the outer class reads both fields directly.
     */
    static class InfoXmlDataItem {
        private final String name;
        private final String value;

        public InfoXmlDataItem(final String name, final String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * count is computed once, on first use of this nested class, and reading settingItems there
     * forces the outer table to exist first; it stays 26 because the table is never changed.
     */
    public static class InfoXmlKey {
        // number of known settings
        public static final int count;
        static {count=settingItems.size();};
    }

    /**
     * Returns the setting key at the given index; used for example from a for-loop
     */
    public static int getKeyAt(int index) {
        // The argument is a position, not a key: getKeyAt(3) returns 5.
        return settingItems.keyAt(index);
    }

    /**
     * Returns setting name
     */
    public static String getName(int key) {
        // A key with no entry, such as 3, makes get return null, and this dereference then throws
        // NullPointerException; getValue behaves the same way.
        return settingItems.get(key).name;
    }

    public static Map<String, Integer> getNameToKeyMap() {
        // A new map is built on every call; the names are distinct, so no entry overwrites
        // another.
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < settingItems.size(); i++) {
            int key = settingItems.keyAt(i);
            map.put(settingItems.get(key).name, key);
        }
        return map;
    }

    /**
     * Returns setting default value
     */
    public static String getValue(int key) {
        // Defaults are strings even for numeric settings: key 10 gives "0" and key 33 gives "1".
        return settingItems.get(key).value;
    }
}
