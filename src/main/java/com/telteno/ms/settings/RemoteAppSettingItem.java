/*
 * Binds remote setting items from FeatureRemoteSettingHandler to ApplicationSettings keys; the
 * value and editable fields come from the base class. Each item kind's parseValue turns the pushed
 * text into its value field and returns whether a usable value was found. The integer and boolean
 * items then write that value through pushIntegerValue and pushBooleanValue. Every kind passes its
 * editable flag to applyEditable, which sets the flag on each bound key in the cached
 * ApplicationSettings. Each of these methods returns whether anything changed.
 */
package com.telteno.ms.settings;

import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;

/**
 * Remote setting items bound to ApplicationSettings keys. The pushed value is parsed by kind;
 * applySettings() applies the pushed "Editable" flag to the keys (read-only when 0), and the
 * push*Value() methods write a pushed value that differs from the stored one.
 */
public final class RemoteAppSettingItem {
    private RemoteAppSettingItem() {
    }

    /**
     * Without a pushed Editable flag nothing changes.
     */
    static boolean applyEditable(Boolean enabled, ApplicationSettings.Key... keys) {
        boolean changed = false;
        if (enabled != null) {
            ApplicationSettings settings = ApplicationSettings.loadCache();
            for (ApplicationSettings.Key key : keys) {
                if (key != null && settings.setEditable(key, enabled)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    public static class RemoteAppSettingStringItem extends FeatureRemoteSettingHandler.RemoteSettingItem<String> {
        private final ApplicationSettings.Key key;

        public RemoteAppSettingStringItem(ApplicationSettings.Key key) {
            this.key = key;
        }

        @Override
        protected boolean parseValue(String textValue) {
            // Any non-null text, including empty text, is accepted unchanged.
            this.value = textValue;
            return this.value != null;
        }

        public final boolean applySettings() {
            return applyEditable(this.editable, this.key);
        }
    }

    /**
     * Bound to EMAIL_ADDRESS; parsing and applySettings come from the string item.
     */
    public static final class EmailAddressItem extends RemoteAppSettingStringItem {
        public EmailAddressItem() {
            super(ApplicationSettings.Key.EMAIL_ADDRESS);
        }
    }

    public static final class RemoteAppSettingIntegerItem extends FeatureRemoteSettingHandler.RemoteSettingItem<Integer> {
        private final int min;
        private final int max;
        private final ApplicationSettings.Key key;

        public RemoteAppSettingIntegerItem(int min, int max, ApplicationSettings.Key key) {
            this.min = min;
            this.max = max;
            this.key = key;
        }

        /**
         * Values outside min..max, and text that is no number, give null.
         */
        @Override
        protected final boolean parseValue(String textValue) {
            // Cleared first, so a failed parse never leaves an earlier value behind. For example,
            // with min 1 and max 30, "15" gives 15, while "31" and "abc" give null. Null text
            // makes parseInt throw NumberFormatException, so it also gives null.
            this.value = null;
            try {
                int parsed = Integer.parseInt(textValue);
                if (parsed >= this.min && parsed <= this.max) {
                    this.value = parsed;
                }
            } catch (NumberFormatException e) {
                // the value stays null
            }
            return this.value != null;
        }

        public final boolean pushIntegerValue() {
            ApplicationSettings settings = ApplicationSettings.loadCache();
            // value is unboxed for the comparison with the stored int, so numbers compare by
            // value. The write and the true result happen only when the two differ.
            if (this.value != null && this.value != settings.getInt(this.key)) {
                settings.putInt(this.key, this.value);
                return true;
            }
            return false;
        }

        public final boolean applySettings() {
            return applyEditable(this.editable, this.key);
        }
    }

    public static final class RemoteAppSettingBooleanItem extends FeatureRemoteSettingHandler.RemoteSettingItem<Boolean> {
        private final ApplicationSettings.Key[] keys;

        public RemoteAppSettingBooleanItem(ApplicationSettings.Key... keys) {
            this.keys = keys;
        }

        @Override
        protected final boolean parseValue(String textValue) {
            // Only exactly 1 gives true; any other number from parseBinaryValue gives false. A
            // null result leaves value null and rejects the text.
            Integer binary = FeatureRemoteSettingHandler.parseBinaryValue(textValue);
            this.value = binary == null ? null : binary == 1;
            return this.value != null;
        }

        /**
         * Writes the pushed value to every key that holds another one.
         */
        public final boolean pushBooleanValue() {
            boolean changed = false;
            if (this.value != null) {
                ApplicationSettings settings = ApplicationSettings.loadCache();
                for (ApplicationSettings.Key key : this.keys) {
                    // Each key is checked on its own, so some keys may be rewritten while others
                    // already held the value and are left alone.
                    if (!this.value.equals(settings.getBoolean(key))) {
                        settings.putBoolean(key, this.value);
                        changed = true;
                    }
                }
            }
            return changed;
        }

        public final boolean applySettings() {
            return applyEditable(this.editable, this.keys);
        }
    }
}
