/*
 * Stores and reads string values in the private preferences file for the EventSender interface.
 * Writes use apply, which updates the in-memory values at once and reaches the disk in the
 * background, so getString sees a value put just before even if it is not yet on disk.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * EventSender over the app's shared preferences file "upstream".
 */
final class AndroidEventSender implements EventSender {
    private final SharedPreferences preferences;

    AndroidEventSender(Context context) {
        this.preferences = context.getSharedPreferences("upstream", Context.MODE_PRIVATE);
    }

    @Override
    public void putString(String key, String value) {
        this.preferences.edit().putString(key, value).apply();
    }

    @Override
    public String getString(String key, String defaultValue) {
        return this.preferences.getString(key, defaultValue);
    }
}
