/*
 * Stores parental-control switches and per-category allow or block flags in a SecureStore keyed by
 * the Key enum, with values written through Gson. On first use the single instance is built with
 * defaults, migrates a legacy settings database and stamps a settings version. Category flags are
 * CategorySettings maps from category code to Boolean under two keys. CATEGORY_SETTINGS is edited
 * through setCategoryAllowed, and DIGI_PARENTING_CATEGORY_SETTINGS is written by
 * applyDigiParentingSettings. getBlockedCategories reads the latter when the
 * HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING flag is set. Accessors synchronize on the instance, except
 * the batch apply, which calls ThreadChecker.check instead.
 */
package com.telteno.parentalcontrol;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.core.CategorySettingsProvider;
import app.core.LegacySettingsDatabase;
import app.core.SecureStore;
import app.core.HasId;
import app.core.ThreadChecker;

public final class ParentalControlSettings extends SecureStore<ParentalControlSettings.Key> implements CategorySettingsProvider
{
    /**
     * The code of each entry becomes a key of the default status map built in createDefaults.
     */
    public static final OrspCommon.OrspCategory[] CATEGORIES = {OrspCommon.OrspCategory.ADULT, OrspCommon.OrspCategory.DRUGS,
            OrspCommon.OrspCategory.ALCOHOL_AND_TOBACCO, OrspCommon.OrspCategory.ABORTION,
            OrspCommon.OrspCategory.CULTS, OrspCommon.OrspCategory.DISTURBING, OrspCommon.OrspCategory.OCCULTS,
            OrspCommon.OrspCategory.SELFHARM, OrspCommon.OrspCategory.GAMBLING, OrspCommon.OrspCategory.HACKING,
            OrspCommon.OrspCategory.ILLEGAL, OrspCommon.OrspCategory.WAREZ, OrspCommon.OrspCategory.VIOLENCE,
            OrspCommon.OrspCategory.HATE, OrspCommon.OrspCategory.DATING, OrspCommon.OrspCategory.SHOPPING,
            OrspCommon.OrspCategory.AUCTIONS, OrspCommon.OrspCategory.WEAPONS, OrspCommon.OrspCategory.MILITARY,
            OrspCommon.OrspCategory.NEWS, OrspCommon.OrspCategory.BLOGS, OrspCommon.OrspCategory.CHAT,
            OrspCommon.OrspCategory.FORUM, OrspCommon.OrspCategory.SOCIAL_NETWORKING, OrspCommon.OrspCategory.UNKNOWN};

    private static ParentalControlSettings instance = null;

    public static synchronized ParentalControlSettings getInstance()
    {
        if (null == instance) {
            instance = new ParentalControlSettings();
            // Move the settings out of the old database and delete it
            if (Arrays.asList(MobileSecurityApplication.getAppContext().databaseList()).contains("ParentalControlSettings.db")) {
                LegacySettingsDatabase legacyDatabase = LegacySettingsDatabase.getInstance();
                legacyDatabase.migrate();
                legacyDatabase.close();
                MobileSecurityApplication.getAppContext().deleteDatabase("ParentalControlSettings.db");
            }
            // A version of zero or below is overwritten with 1, stored as the Gson text of the
            // int, so later startups read 1 and skip this.
            if (instance != null && instance.getInt(Key.SETTINGS_VERSION) <= 0) {
                SecureStore store = instance;
                store.putString(Key.SETTINGS_VERSION, store.gson.toJson(Integer.valueOf(1), int.class));
            }
        }
        return instance;
    }

    private ParentalControlSettings()
    {
        super(MobileSecurityApplication.getAppContext(), "7ae370e7-31f1-40cf-9a17-d70c92243ef9", createDefaults());
        hasUniqueKeys(Key.values());
    }

    public final synchronized boolean isParentalControlEnabled()
    {
        return getBoolean(Key.PARENTAL_CONTROL_ENABLED);
    }

    public final synchronized void setParentalControlEnabled(boolean enabled)
    {
        super.putString(Key.PARENTAL_CONTROL_ENABLED, gson.toJson(Boolean.valueOf(enabled), boolean.class));
    }

    /**
     * Returns 1 if the category is allowed, 0 if it is blocked and -1 if it is not known.
     */
    @Override
    public final synchronized int getCategoryStatus(String category)
    {
        // A missing settings object, a null map or an absent code all give -1. For example, a
        // stored false for a code gives 0 and a stored true gives 1.
        CategorySettings settings = getObject(Key.CATEGORY_SETTINGS, CategorySettings.class);
        int status;
        if (settings != null && settings.CategoryStatuses != null) {
            Boolean allowed = settings.CategoryStatuses.get(category);
            status = allowed == null ? -1 : allowed.booleanValue() ? 1 : 0;
        } else {
            status = -1;
        }
        return status;
    }

    @Override
    public final synchronized void setCategoryAllowed(String category, boolean allowed)
    {
        CategorySettings settings = getObject(Key.CATEGORY_SETTINGS, CategorySettings.class);
        if (settings == null) {
            settings = new CategorySettings();
        }
        Boolean current = settings.CategoryStatuses.get(category);
        // Writes back only on a change: storing true for a code already true skips putObject,
        // while a new code or a flipped value saves the whole map.
        if (current == null || current.booleanValue() != allowed) {
            settings.CategoryStatuses.put(category, allowed);
            putObject(Key.CATEGORY_SETTINGS, settings, CategorySettings.class);
        }
    }

    public final synchronized Vector<String> getBlockedCategories()
    {
        // Reads DIGI_PARENTING_CATEGORY_SETTINGS when the HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING
        // flag is true, otherwise CATEGORY_SETTINGS.
        return ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING).booleanValue()
                ? getBlockedCategoriesFor(Key.DIGI_PARENTING_CATEGORY_SETTINGS)
                : getBlockedCategoriesFor(Key.CATEGORY_SETTINGS);
    }

    /**
     * Collects the codes whose flag is false, and a missing object or null map yields an empty
     * vector. With the default map that is the 17 categories outside the allowed-by-default list.
     */
    private Vector<String> getBlockedCategoriesFor(Key key)
    {
        Vector<String> blocked = new Vector<>();
        CategorySettings settings = getObject(key, CategorySettings.class);
        if (settings != null && settings.CategoryStatuses != null) {
            for (Map.Entry<String, Boolean> entry : settings.CategoryStatuses.entrySet()) {
                if (!entry.getValue()) {
                    blocked.add(entry.getKey());
                }
            }
        }
        return blocked;
    }

    public final synchronized Map<String, Boolean> getCategoryStatuses()
    {
        return getObject(Key.CATEGORY_SETTINGS, CategorySettings.class).CategoryStatuses;
    }

    @Override
    public final boolean applyDigiParentingSettings(boolean categoryControlEnabled, Map<String, Boolean> categoryStatuses)
    {
        boolean applied = false;
        ThreadChecker.check();
        if (!"https://%1$s.safe.prd.gateway.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()) {
            // The writes form one batch. The received flag and map are stored, CATEGORY_SETTINGS
            // is replaced by an empty map, and flushPending commits them. Any Throwable cancels
            // the batch and is rethrown, so a return of false happens only when the endpoint
            // template is empty.
            beginBatchEdit();
            try {
                super.putString(Key.CATEGORY_CONTROL_ENABLED, gson.toJson(Boolean.valueOf(categoryControlEnabled), boolean.class));
                CategorySettings settings = new CategorySettings();
                settings.CategoryStatuses = categoryStatuses;
                putObject(Key.DIGI_PARENTING_CATEGORY_SETTINGS, settings, CategorySettings.class);
                putObject(Key.CATEGORY_SETTINGS, new CategorySettings(), CategorySettings.class);
                flushPending();
                applied = true;
            } catch (Throwable e) {
                cancelBatchEdit();
                throw e;
            }
        }
        return applied;
    }

    /**
     * Builds the defaults handed to the SecureStore constructor: both switches off and a
     * CATEGORY_SETTINGS map over all 25 CATEGORIES, with 8 codes true and 17 false. For example,
     * AUCTIONS maps to true and ADULT to false. DIGI_PARENTING_CATEGORY_SETTINGS and
     * SETTINGS_VERSION get no default here.
     */
    private static final Map<Key, Object> createDefaults()
    {
        MobileSecurityApplication.getAppContext();
        // Categories that are allowed by default
        List<OrspCommon.OrspCategory> allowedByDefault = new ArrayList<OrspCommon.OrspCategory>() {
            {
                add(OrspCommon.OrspCategory.AUCTIONS);
                add(OrspCommon.OrspCategory.SHOPPING);
                add(OrspCommon.OrspCategory.BLOGS);
                add(OrspCommon.OrspCategory.NEWS);
                add(OrspCommon.OrspCategory.CHAT);
                add(OrspCommon.OrspCategory.FORUM);
                add(OrspCommon.OrspCategory.SOCIAL_NETWORKING);
                add(OrspCommon.OrspCategory.UNKNOWN);
            }
        };
        final CategorySettings settings = new CategorySettings();
        for (OrspCommon.OrspCategory category : CATEGORIES) {
            settings.CategoryStatuses.put(category.code, allowedByDefault.contains(category));
        }
        return new HashMap<Key, Object>() {
            {
                put(Key.PARENTAL_CONTROL_ENABLED, Boolean.FALSE);
                put(Key.CATEGORY_CONTROL_ENABLED, Boolean.FALSE);
                put(Key.CATEGORY_SETTINGS, settings);
            }
        };
    }

    public static final class CategorySettings
    {
        /**
         * Maps a category code to true for allowed and false for blocked, and a new instance
         * starts with no codes.
         */
        public Map<String, Boolean> CategoryStatuses = new HashMap<>();
    }

    public enum Key implements HasId
    {
        PARENTAL_CONTROL_ENABLED(0),
        CATEGORY_CONTROL_ENABLED(1),
        CATEGORY_SETTINGS(2),
        DIGI_PARENTING_CATEGORY_SETTINGS(3),
        SETTINGS_VERSION(4);

        /**
         * Ids are given explicitly, so getValue does not depend on the order in which the
         * constants are declared.
         */
        private final int id;

        Key(int id)
        {
            this.id = id;
        }

        @Override
        public final int getValue()
        {
            return id;
        }
    }
}
