/*
 * Reads the older parental control database and copies its values into ParentalControlSettings.
 * getInstance lazily creates the single instance, whose helper is set by initHelper. migrate reads
 * the switches and then each category row, each query in its own try so that a missing table skips
 * only that part. close closes and drops the helper, releases the base session and clears the
 * singleton, so a later getInstance builds a new one.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.parentalcontrol.ParentalControlSettings;

/**
 * The parental control settings of older versions, kept in ParentalControlSettings.db: one row of
 * switches in table "settings" (c0 parental control on, c1 category control on) and one row per
 * web category in table "category_settings" (c0 category key, c1 allowed). migrate moves them into
 * ParentalControlSettings; the caller deletes the database afterwards.
 */
public final class LegacySettingsDatabase extends DbHelperBase {

    /**
     * Cleared by close.
     */
    private static LegacySettingsDatabase instance = null;

    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized LegacySettingsDatabase getInstance() {
        if (instance == null) {
            instance = new LegacySettingsDatabase();
        }
        return instance;
    }

    private LegacySettingsDatabase() {
    }

    @Override
    public final void initHelper() {
        dbHelper = new SettingsDbHelper(MobileSecurityApplication.getAppContext(), "ParentalControlSettings.db");
    }

    /**
     * Copies the stored switches and category choices into the new store. A table that cannot be
     * read leaves the defaults of the new store in place.
     */
    public final synchronized void migrate() {
        ParentalControlSettings settings = ParentalControlSettings.getInstance();
        // dbHelper must already be set by initHelper. If the file is missing, SQLiteOpenHelper
        // creates it through onCreate, and the queries then find empty tables.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("settings", new String[]{"c0", "c1"}, null, null, null, null, null);
            // Only the first row is used. An empty table leaves both switches at their current
            // values.
            if (cursor.moveToFirst()) {
                settings.setParentalControlEnabled(cursor.getInt(0) != 0);
                // The category switch is stored as the JSON text of a boolean, produced by the
                // settings' gson field, through putString.
                settings.putString(ParentalControlSettings.Key.CATEGORY_CONTROL_ENABLED,
                        settings.gson.toJson(Boolean.valueOf(cursor.getInt(1) != 0), boolean.class));
            }
        } catch (SQLException e) {
            // No settings table: the defaults stay
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reset so that if the next query throws, the finally below does not close the first
        // cursor again.
        cursor = null;
        try {
            cursor = db.query("category_settings", new String[]{"c0", "c1"}, null, null, null, null, null);
            // Rows are applied in table order, so a category key listed twice ends with the value
            // of its last row.
            for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                settings.setCategoryAllowed(cursor.getString(0), cursor.getInt(1) != 0);
            }
        } catch (SQLException e) {
            // No category table: the default categories stay
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The helper is closed and cleared, like the other legacy stores.
     */
    public final synchronized void close() {
        // The null check makes a second close leave the helper alone.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        releaseSession();
        instance = null;
    }

    static final class SettingsDbHelper extends SQLiteOpenHelper {

        SettingsDbHelper(Context context, String dbFileName) {
            // Version 1 with an empty onUpgrade: an existing file's schema is read as it is.
            super(context, dbFileName, null, 1);
        }

        /**
         * Only an existing database is read; a new one gets empty tables, so nothing is migrated.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS keeps these statements from failing if the tables are already there.
            db.execSQL("CREATE TABLE IF NOT EXISTS settings (c0 INTEGER NOT NULL DEFAULT 0, c1 INTEGER NOT NULL DEFAULT 0);");
            db.execSQL("CREATE TABLE IF NOT EXISTS category_settings (c0 TEXT NOT NULL, c1 INTEGER NOT NULL);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
