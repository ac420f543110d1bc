package app.core;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQL helpers for the migrations of the older stores.
 */
public final class SqlUtils {

    private SqlUtils() {
    }

    public static void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }
}
