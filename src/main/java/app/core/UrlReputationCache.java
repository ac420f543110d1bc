/*
 * A process-wide singleton wraps one SQLiteOpenHelper. findEntry reads one row by its primary key,
 * and deleteEntries trims rows in rowid order. A change of schema version discards the cached
 * verdicts instead of migrating them.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite cache of URL verdicts that LorspClient keeps: table t1 with c1 the URL hash, c2 the
 * action and c3 the time the verdict expires at (0: never).
 */
public final class UrlReputationCache {
    private static UrlReputationCache instance;
    public final CacheDbHelper dbHelper;

    private UrlReputationCache(Context context) {
        this.dbHelper = new CacheDbHelper(context);
    }

    public static synchronized UrlReputationCache getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept in the static instance, so no activity passed
            // in is held past its life.
            instance = new UrlReputationCache(context.getApplicationContext());
        }
        return instance;
    }

    public static final class CacheDbHelper extends SQLiteOpenHelper {
        public static final int MAX_ENTRIES = 1000;

        CacheDbHelper(Context context) {
            super(context, "lorsp_cache.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE t1 (c1 TEXT PRIMARY KEY, c2 INTEGER, c3 INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every cached verdict is dropped and an empty table is recreated.
            db.execSQL("DROP TABLE IF EXISTS t1");
            onCreate(db);
        }

        /**
         * The cached verdict for the URL hash, or null.
         */
        public final NrsEntry findEntry(String key) {
            // c1 is the primary key, so at most one row matches. The cursor is closed in finally
            // even when building the entry throws.
            Cursor cursor = getReadableDatabase().query("t1", new String[]{"c1", "c2", "c3"}, "c1 = ?", new String[]{key}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    return new NrsEntry(cursor.getString(0), cursor.getInt(1), cursor.getLong(2));
                }
                return null;
            } finally {
                cursor.close();
            }
        }

        /**
         * Deletes the count oldest rows; rows that never expire (c3 = 0) only when
         * includePermanent is set.
         */
        public final void deleteEntries(int count, boolean includePermanent) {
            // With includePermanent false, the subquery only picks rows with c3 > 0. The lowest
            // rowids go first, so a count of 10 removes the ten lowest qualifying rowids and a
            // count of 0 removes none. SQLite treats a negative LIMIT as no limit, so a negative
            // count removes every qualifying row.
            String where = includePermanent ? "" : " WHERE c3 > 0";
            getWritableDatabase().execSQL("DELETE FROM t1 WHERE rowid IN (SELECT rowid FROM t1" + where + " ORDER BY rowid LIMIT ?)", new Object[]{Integer.valueOf(count)});
        }
    }
}
