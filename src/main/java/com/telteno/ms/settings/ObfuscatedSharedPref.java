/*
 * Wraps one private SharedPreferences file for reading and records its name in a static set.
 * clearPreferences later uses that set to empty every file opened through this class in the
 * process. Reads return the stored value or the given default.
 */
package com.telteno.ms.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Read access to a preference file of older app versions, kept only to move its values into the
 * settings store. clearPreferences empties the files opened here afterwards.
 */
final class ObfuscatedSharedPref {
    /** Names of the legacy files opened in this process. */
    private static final Set<String> openedNames = new HashSet<String>();

    private final SharedPreferences preferences;

    ObfuscatedSharedPref(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        synchronized (openedNames) {
            openedNames.add(name);
        }
    }

    String getString(String key, String defaultValue) {
        return this.preferences.getString(key, defaultValue);
    }

    Boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.valueOf(this.preferences.getBoolean(key, defaultValue));
    }

    /** Empties the legacy preference files read so far. */
    static void clearPreferences(Context context) {
        synchronized (openedNames) {
            for (String name : openedNames) {
                // commit writes synchronously and its result is ignored. The files are emptied,
                // not deleted.
                context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
            }
        }
    }
}
