/*
 * Keeps typed app settings in a private SharedPreferences file, shared through a lazily created
 * singleton. The defaults map fixes which keys exist and their types. Each typed getter throws
 * SettingException for a key missing from that map or declared with another type, and falls back
 * to the default when the stored value has the wrong type. String values are stored encrypted with
 * AesCipher and decrypted on read. The constructor first encrypts plain values left from an older
 * layout, then wipes the string settings if any fails to decrypt, and setters commit synchronously
 * before notifying listeners registered for that key.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.telteno.ufo.SettingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UltralightSettings {
    private static UltralightSettings instance = null;
    private AesCipher crypto = null;
    final Map<String, Object> defaults;
    final SharedPreferences prefs;
    /**
     * Lists exactly the keys whose default is a String, that is, the encrypted settings that
     * migration, validation and clearing walk over.
     */
    private static final String[] SETTING_KEYS = new String[]{"ULSETT_z13", "ULSETT_z14", "ULSETT_z16", "ULSETT_z18", "ULSETT_z19", "ULSETT_z23", "ULSETT_z26", "ULSETT_z28", "ULSETT_z36", "ULSETT_z37", "ULSETT_z39"};
    private final Map<String, List<SettingListener>> listeners;

    public interface SettingListener {
        void onSettingChanged(String str, Object obj);
    }

    /**
     * Variant for callers without a Context; on first use the instance is built from
     * ScannerService's context.
     */
    public static synchronized UltralightSettings getInstance() {
        UltralightSettings instance;
        synchronized (UltralightSettings.class) {
            instance = getInstance(ScannerService.getContext());
        }
        return instance;
    }

    /**
     * The context only matters on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized UltralightSettings getInstance(Context context) {
        UltralightSettings ultralightSettings;
        synchronized (UltralightSettings.class) {
            if (instance == null) {
                instance = new UltralightSettings(context);
            }
            ultralightSettings = instance;
        }
        return ultralightSettings;
    }

    private UltralightSettings(Context context) {
        this.prefs = context.getSharedPreferences("UltralightPrefs", 0);
        // The cipher is built from the device's Settings.Secure android_id and the package name.
        this.crypto = new AesCipher(Settings.Secure.getString(context.getContentResolver(), "android_id"), context.getPackageName());
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("ULSETT_a1", Boolean.valueOf(false));
        hashMap.put("ULSETT_a2", Boolean.valueOf(false));
        hashMap.put("ULSETT_a3", Boolean.valueOf(true));
        hashMap.put("ULSETT_a4", Boolean.valueOf(false));
        hashMap.put("ULSETT_a10", Boolean.valueOf(true));
        hashMap.put("ULSETT_a8", Boolean.valueOf(false));
        hashMap.put("ULSETT_a7", Boolean.valueOf(true));
        hashMap.put("ULSETT_a9", Boolean.valueOf(true));
        hashMap.put("ULSETT_a5", Boolean.valueOf(true));
        hashMap.put("ULSETT_a6", Boolean.valueOf(true));
        hashMap.put("ULSETT_a11", Boolean.valueOf(false));
        hashMap.put("ULSETT_a12", Boolean.valueOf(false));
        hashMap.put("ULSETT_a13", Boolean.valueOf(false));
        hashMap.put("ULSETT_a14", Boolean.valueOf(true));
        hashMap.put("ULSETT_a15", Boolean.valueOf(false));
        hashMap.put("ULSETT_a16", Boolean.valueOf(false));
        hashMap.put("ULSETT_a17", Boolean.valueOf(true));
        hashMap.put("ULSETT_a18", Boolean.valueOf(true));
        hashMap.put("ULSETT_z1", Boolean.valueOf(true));
        hashMap.put("ULSETT_z2", Boolean.valueOf(true));
        hashMap.put("ULSETT_z13", "");
        hashMap.put("ULSETT_z14", "");
        hashMap.put("ULSETT_z16", "");
        hashMap.put("ULSETT_z17", Long.valueOf(0));
        hashMap.put("ULSETT_z20", Long.valueOf(0));
        hashMap.put("ULSETT_z18", "{ }");
        hashMap.put("ULSETT_z19", "");
        hashMap.put("ULSETT_z21", Boolean.valueOf(true));
        hashMap.put("ULSETT_z22", Long.valueOf(0));
        hashMap.put("ULSETT_z23", "{ }");
        hashMap.put("ULSETT_z26", "");
        hashMap.put("ULSETT_z27", Long.valueOf(0));
        hashMap.put("ULSETT_z28", "");
        hashMap.put("ULSETT_z29", Long.valueOf(0));
        hashMap.put("ULSETT_z30", Long.valueOf(0));
        hashMap.put("ULSETT_z31", Long.valueOf(0));
        hashMap.put("ULSETT_z32", Long.valueOf(5));
        hashMap.put("ULSETT_z33", Boolean.valueOf(false));
        hashMap.put("ULSETT_z36", "");
        hashMap.put("ULSETT_z37", "");
        hashMap.put("ULSETT_z38", Integer.valueOf(0));
        hashMap.put("ULSETT_z39", "");
        this.defaults = hashMap;
        this.listeners = new HashMap<>();
        // ULSETT_z24 marks the storage layout. Any value other than 2, including -1 when the key
        // is missing, runs the migration, which then writes 2.
        if (this.prefs.getLong("ULSETT_z24", -1) != 2) {
            migrateLegacyValues();
        }
        // Validation runs after migration, so it decrypts values in the current layout. If any key
        // fails, all eleven string settings are removed and read back as their defaults.
        if (!checkStoredValues()) {
            clearStoredValues();
        }
    }

    /**
     * Returns false when decrypting any stored string setting throws. getStringSafe absorbs only
     * ClassCastException, so cipher errors reach this catch.
     */
    private boolean checkStoredValues() {
        try {
            for (String key : SETTING_KEYS) {
                getStringSafe(key, "");
            }
            return true;
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    private void clearStoredValues() {
        SharedPreferences.Editor edit = this.prefs.edit();
        for (String key : SETTING_KEYS) {
            edit.remove(key);
        }
        // commit writes synchronously, and its result is not checked here.
        edit.commit();
    }

    // encrypts plain values stored by older versions
    private void migrateLegacyValues() {
        // Each present value is read as plain text and rewritten encrypted in its own commit; the
        // marker is written only after the loop.
        for (String str : SETTING_KEYS) {
            if (this.prefs.contains(str)) {
                String string = this.prefs.getString(str, (String) this.defaults.get(str));
                if (string != null) {
                    SharedPreferences.Editor edit = this.prefs.edit();
                    edit.putString(str, this.crypto.encrypt(string));
                    edit.commit();
                }
            }
        }
        SharedPreferences.Editor edit2 = this.prefs.edit();
        edit2.putLong("ULSETT_z24", 2);
        edit2.commit();
    }

    /**
     * A stored value of another type makes getBoolean throw ClassCastException, and that case
     * returns the default instead; getLongSafe and getIntSafe behave the same way.
     */
    private boolean getBooleanSafe(String str, boolean z) {
        try {
            return this.prefs.getBoolean(str, z);
        } catch (ClassCastException e) {
            return z;
        }
    }

    /**
     * For example, getBoolean("ULSETT_a3") returns true until something else is stored, while
     * getBoolean("ULSETT_z13") throws because that default is a String.
     */
    public final boolean getBoolean(String str) {
        if (!this.defaults.containsKey(str) || !(this.defaults.get(str) instanceof Boolean)) {
            throw new SettingException("Unknown setting ".concat(String.valueOf(str)));
        }
        return getBooleanSafe(str, ((Boolean) this.defaults.get(str)).booleanValue());
    }

    /**
     * Returns false for a null or unknown key and when commit fails; an unchanged value returns
     * true with no write or notification. A known key whose default is not a Boolean makes
     * getBoolean throw SettingException.
     */
    public final boolean setBoolean(String str, boolean z) {
        if (str == null) {
            return false;
        }
        if (!this.defaults.containsKey(str)) {
            return false;
        }
        if (getBoolean(str) != z) {
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putBoolean(str, z);
            if (!edit.commit()) {
                return false;
            }
            notifyListeners(str, Boolean.valueOf(z));
        }
        return true;
    }

    /**
     * A present key is decrypted, and if the stored value is not a String the default is returned
     * undecrypted. Exceptions from decrypt propagate to the caller.
     */
    private String getStringSafe(String str, String str2) {
        String str3 = str2;
        try {
            if (this.prefs.contains(str)) {
                String string = this.prefs.getString(str, str2);
                str3 = string != str2 ? this.crypto.decrypt(string) : str2;
            }
        } catch (ClassCastException e) {
        }
        return str3;
    }

    public final String getString(String str) {
        if (!this.defaults.containsKey(str) || !(this.defaults.get(str) instanceof String)) {
            throw new SettingException("Unknown setting ".concat(String.valueOf(str)));
        }
        return getStringSafe(str, (String) this.defaults.get(str));
    }

    /**
     * Change detection compares ciphertexts, and listeners receive the plain str2.
     */
    public final boolean setString(String str, String str2) {
        if (!this.defaults.containsKey(str)) {
            return false;
        }
        String encrypted = this.crypto.encrypt(str2);
        if (!encrypted.equals(this.prefs.getString(str, null))) {
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putString(str, encrypted);
            if (!edit.commit()) {
                return false;
            }
            notifyListeners(str, str2);
        }
        return true;
    }

    private long getLongSafe(String str, long j) {
        try {
            return this.prefs.getLong(str, j);
        } catch (ClassCastException e) {
            return j;
        }
    }

    public final long getLong(String str) {
        if (!this.defaults.containsKey(str) || !(this.defaults.get(str) instanceof Long)) {
            throw new SettingException("Unknown setting ".concat(String.valueOf(str)));
        }
        return getLongSafe(str, ((Long) this.defaults.get(str)).longValue());
    }

    /**
     * Follows the same flow as setBoolean: no write when the value is unchanged and false when
     * commit fails. A key with a non-Long default throws from getLong.
     */
    public final boolean setLong(String str, long j) {
        if (!this.defaults.containsKey(str)) {
            return false;
        }
        if (getLong(str) != j) {
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putLong(str, j);
            if (!edit.commit()) {
                return false;
            }
            notifyListeners(str, Long.valueOf(j));
        }
        return true;
    }

    private int getIntSafe(String str, int i) {
        try {
            return this.prefs.getInt(str, i);
        } catch (ClassCastException e) {
            return i;
        }
    }

    /**
     * Among the defaults only ULSETT_z38 is an Integer, and no setter here writes ints.
     */
    public final int getInt(String str) {
        if (!this.defaults.containsKey(str) || !(this.defaults.get(str) instanceof Integer)) {
            throw new SettingException("Unknown setting ".concat(String.valueOf(str)));
        }
        return getIntSafe(str, ((Integer) this.defaults.get(str)).intValue());
    }

    /**
     * Listeners run synchronously on the thread that changed the value, after its commit
     * succeeded.
     */
    final void notifyListeners(String str, Object obj) {
        if (this.listeners.containsKey(str)) {
            for (SettingListener listener : this.listeners.get(str)) {
                listener.onSettingChanged(str, obj);
            }
        }
    }

    /**
     * Listeners for a key accumulate in registration order, so a listener added twice is notified
     * twice.
     */
    public final synchronized void addListener(String str, SettingListener settingListener) {
        if (this.listeners.containsKey(str)) {
            this.listeners.get(str).add(settingListener);
        } else {
            List<SettingListener> arrayList = new ArrayList<>();
            arrayList.add(settingListener);
            this.listeners.put(str, arrayList);
        }
    }
}
