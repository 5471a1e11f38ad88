/*
 * Adapts remote setting items to ApplicationSettings keys: each item parses a remote string into
 * its typed value field, then writes it to every key it was built with. applyToSettings uses the
 * inherited readOnly flag to set each key's editability. The typed apply methods store value only
 * where a key already holds a different stored value. parseValue must run first, because the apply
 * methods read the value it sets or clears. Each apply method returns true when any key changed.
 */
package com.telteno.ms.settings;

import android.util.Patterns;

import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;

import app.scan.ReadOnlyKeyStore;
import app.scan.SecureStorage;

/**
 * An implementation of {@link FeatureRemoteSettingHandler.RemoteSettingItem} for {@link ApplicationSettings}
 */
public abstract class RemoteAppSettingItem<E> extends FeatureRemoteSettingHandler.RemoteSettingItem<E> {
    /**
     * All keys share one remote value; a null or empty array turns every apply method into a
     * no-op.
     */
    protected final ApplicationSettings.Key[] keys;

    public RemoteAppSettingItem(final ApplicationSettings.Key... keys) {
        this.keys = keys;
    }

    /**
     * Returns true if any of the keys was updated
     */
    public final boolean applyToSettings() {
        boolean update = false;
        if (keys != null && keys.length != 0) {
            final ReadOnlyKeyStore store = ApplicationSettings.isBatchEditing();
            // When readOnly is null no editability changes; otherwise each key is made editable
            // exactly when readOnly is false.
            if (readOnly != null) {
                for (final ApplicationSettings.Key key : keys) {
                    // Every key is visited even after one succeeds; update records whether any
                    // setEditable call returned true.
                    final boolean ok = store.setEditable(key, !readOnly);
                    if (ok) {
                        update = true;
                    }
                }
            }
        }
        return update;
    }

    /**
     * Remote integer setting
     */
    public static class RemoteAppSettingIntegerItem extends RemoteAppSettingItem<Integer> {
        /**
         * Both bounds are inclusive.
         */
        private final int min, max;

        public RemoteAppSettingIntegerItem(final int min, final int max, final ApplicationSettings.Key... keys) {
            super(keys);
            this.min = min;
            this.max = max;
        }

        /**
         * Parses value for set settings key
         */
        @Override
        public final boolean parseValue(final String s) {
            value = null;
            boolean ret = false;
            if (s != null && s.length() > 0) {
                try {
                    // With min 1 and max 10: "5" keeps 5 and returns true, "11" resets to null and
                    // returns false, and "abc" throws, leaving null and returning false.
                    value = Integer.parseInt(s);
                    if ((value >= min) && (value <= max)) {
                        ret = true;
                    } else {
                        value = null;
                    }
                } catch (NumberFormatException e) {
                }
            }
            return ret;
        }

        /**
         * Returns true if change has to be persisted in applysettings
         */
        public final boolean applyIntegerToSettings() {
            boolean update = false;
            if (keys != null && keys.length != 0) {
                final SecureStorage store = ApplicationSettings.isBatchEditing();
                if (value != null) {
                    for (final ApplicationSettings.Key key : keys) {
                        final Number current = store.getInt(key);
                        // Keys with no stored value are skipped rather than created, and intValue
                        // compares numbers rather than boxed objects.
                        if (current != null && current.intValue() != value.intValue()) {
                            // The int is written as its JSON text through the store's Gson, so 5
                            // is stored as "5".
                            store.storeValue(key, store.gson.toJson(value, int.class));
                            update = true;
                        }
                    }
                }
            }
            return update;
        }
    }

    /**
     * Remote boolean setting
     */
    public static class RemoteAppSettingBooleanItem extends RemoteAppSettingItem<Boolean> {
        public RemoteAppSettingBooleanItem(final ApplicationSettings.Key... keys) {
            super(keys);
        }

        /**
         * Parses value for set settings key
         */
        @Override
        public final boolean parseValue(final String s) {
            value = null;
            boolean ret = false;
            if (s != null && s.length() > 0) {
                // "0" and "1" map to false and true; any other non-empty text goes through
                // parseBoolean, so "yes" becomes false yet the method still returns true.
                if (s.equals("0")) {
                    value = false;
                } else if (s.equals("1")) {
                    value = true;
                } else {
                    value = Boolean.parseBoolean(s);
                }
                ret = true;
            }
            return ret;
        }

        /**
         * Returns true if change has to be persisted in applysettings
         */
        public final boolean applyBooleanToSettings() {
            boolean update = false;
            if (keys != null && keys.length != 0) {
                final SecureStorage store = ApplicationSettings.isBatchEditing();
                if (value != null) {
                    for (final ApplicationSettings.Key key : keys) {
                        // As with integers, keys with no stored Boolean are left untouched.
                        final Boolean current = store.getBoolean(key);
                        if (current != null && current != value) {
                            store.storeValue(key, store.gson.toJson(value, boolean.class));
                            update = true;
                        }
                    }
                }
            }
            return update;
        }
    }

    /**
     * Remote string setting
     */
    public static class RemoteAppSettingStringItem extends RemoteAppSettingItem<String> {
        public RemoteAppSettingStringItem(final ApplicationSettings.Key key) {
            super(key);
        }

        /**
         * Parses value for set settings key
         */
        @Override
        public boolean parseValue(final String s) {
            boolean ret = false;
            // An empty or null string clears value and returns false.
            if (s != null && s.length() != 0) {
                value = s;
                ret = true;
            } else
                value = null;
            return ret;
        }
    }

    /**
     * Remote e-mail address setting with validation.
     */
    public static class EmailAddressItem extends RemoteAppSettingStringItem {

        public EmailAddressItem() {
            super(ApplicationSettings.Key.EMAIL_ADDRESS);
        }

        @Override
        public final boolean parseValue(final String s) {
            boolean ret = false;
            // Accepts at most 120 characters; the literal "null" and the empty string pass
            // unchanged, unlike the base class, and anything else must match
            // Patterns.EMAIL_ADDRESS. A null argument fails.
            if (s != null && s.length() <= 120 && (("null".equals(s)) ||
                    (s.equals("") || Patterns.EMAIL_ADDRESS.matcher(s).matches()))) {
                value = s;
                ret = true;
            } else {
                value = null;
            }

            return ret;
        }
    }
}
