/*
 * Keeps a size-capped SQLite cache of verdicts keyed by a hex id in table t1, and expiring hit
 * counters in table t2. One process-wide instance owns a single database handle, which open() must
 * set before put, get, recordHit or getHitCount run. open() also rebuilds t1 when stored text no
 * longer decrypts. Label and extra text are encrypted on write and decrypted on read with an
 * AesCipher. Expired rows are removed lazily when read, and in bulk when a table reaches its cap
 * before an insert.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ScanResultCache extends SQLiteOpenHelper {
    private SQLiteDatabase database;
    private AesCipher cipher;
    /**
     * Created only inside the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static volatile ScanResultCache instance;
    /**
     * Row cap for t1; getInstance sets it to 10000 on every call, before put can read it.
     */
    private static int maxEntries;

    public static synchronized ScanResultCache getInstance(Context context) {
        maxEntries = 10000;
        if (instance == null) {
            instance = new ScanResultCache(context);
        }
        return instance;
    }

    private ScanResultCache(Context context) {
        // Schema version 6; onUpgrade's branches compare the old version against 3, 4 and 5.
        super(context, "ORSP_CACHE", null, 6);
        // The cipher is built from the Secure android_id and the package name; open() drops t1
        // when existing rows fail to decrypt with it.
        this.cipher = new AesCipher(Settings.Secure.getString(context.getContentResolver(), "android_id"), context.getPackageName());
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase db) {
        // In t1, c3 is expiry time in millis, c4 a score, c5 and c7 encrypted text and c6 a type.
        // Because c2 is unique with ON CONFLICT REPLACE, inserting an existing hex id deletes the
        // old row and inserts a new one with a fresh c1.
        db.execSQL("CREATE TABLE IF NOT EXISTS t1(c1 INTEGER PRIMARY KEY AUTOINCREMENT, c2 TEXT not null unique ON CONFLICT REPLACE,c3 INTEGER not null,c4 INTEGER not null,c5 TEXT,c6 INTEGER, c7 TEXT)");
        // t2 holds hit counters: c2 the key, c3 expiry millis, c4 the count.
        db.execSQL("CREATE TABLE IF NOT EXISTS t2 (c1 INTEGER PRIMARY KEY AUTOINCREMENT, c2 TEXT not null unique ON CONFLICT REPLACE,c3 INTEGER not null,c4 INTEGER not null )");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase db, int i, int i2) {
        // onCreate already builds t1 with c7, so only an old version of exactly 4 needs the ALTER.
        // A version-4 database runs the ALTER and the t2 creation; a version-5 one only the t2
        // creation.
        if (i <= 3) {
            onCreate(db);
            // Old column names of ORSP_RESULT mapped to the columns of t1
            Map<String, String> columnMap = new HashMap<>();
            columnMap.put("_id", "c1");
            columnMap.put("sha", "c2");
            columnMap.put("expires", "c3");
            columnMap.put("fso_r", "c4");
            columnMap.put("infname", "c5");
            columnMap.put("source", "c6");
            Set<String> encryptedColumns = new HashSet<>();
            encryptedColumns.add("c5");
            // Copies ORSP_RESULT rows into t1 under the mapped names, passing c5 as the only
            // column to encrypt, before the old table is dropped.
            CacheMigrator.migrateTable(db, "ORSP_RESULT", "t1", columnMap, this.cipher, encryptedColumns);
            db.execSQL("DROP TABLE IF EXISTS ".concat(String.valueOf("ORSP_RESULT")));
        }
        if (i == 4) {
            db.execSQL("ALTER TABLE t1 ADD COLUMN c7 TEXT");
        }
        if (i <= 5) {
            db.execSQL("CREATE TABLE IF NOT EXISTS t2 (c1 INTEGER PRIMARY KEY AUTOINCREMENT, c2 TEXT not null unique ON CONFLICT REPLACE,c3 INTEGER not null,c4 INTEGER not null )");
        }
    }

    public final synchronized void open() {
        if (this.database == null) {
            // getWritableDatabase runs onCreate or onUpgrade when needed; once database is
            // non-null, later open() calls do nothing.
            this.database = getWritableDatabase();
            // Recreate the table if its encrypted columns cannot be read back
            if (!canDecryptAll()) {
                this.database.execSQL("DROP TABLE IF EXISTS ".concat(String.valueOf("t1")));
                this.database.execSQL("CREATE TABLE IF NOT EXISTS t1(c1 INTEGER PRIMARY KEY AUTOINCREMENT, c2 TEXT not null unique ON CONFLICT REPLACE,c3 INTEGER not null,c4 INTEGER not null,c5 TEXT,c6 INTEGER, c7 TEXT)");
            }
        }
    }

    public final void put(CachedVerdict cachedVerdict) {
        // Only a key that get does not return (absent, or expired and thereby deleted) can grow
        // the table, so eviction is skipped for a live key, which the unique constraint replaces
        // in place.
        if (get(cachedVerdict.hexId) == null && countEntries() >= maxEntries) {
            // Cache is full: drop expired entries first, then the oldest ones
            try {
                this.database.execSQL("DELETE from t1 WHERE c3 < " + System.currentTimeMillis());
            } catch (SQLException e) {
                e.getMessage();
            }
            countEntries();
            int count = countEntries();
            if (count >= maxEntries) {
                // Evicts a tenth of the cap plus any overflow: with cap 10000 and 10003 rows, i =
                // 1000 + 3 = 1003.
                int i = maxEntries / 10;
                if (count > maxEntries) {
                    i += count - maxEntries;
                }
                try {
                    int before = countEntries();
                    // The first pass deletes only rows scoring above 101 from among the i
                    // soonest-expiring rows. The shortfall then comes from the soonest-expiring
                    // rows of any score; if 400 of 1003 qualify, remaining = 603.
                    this.database.execSQL("DELETE from t1 WHERE c4 > 101 AND c1 IN (SELECT c1 from t1 ORDER BY c3 ASC LIMIT " + i + " )");
                    int remaining = i - (before - countEntries());
                    if (remaining > 0) {
                        this.database.execSQL("DELETE from t1 WHERE c1 IN (SELECT c1 from t1 ORDER BY c3 ASC LIMIT " + remaining + " )");
                    }
                } catch (SQLException e) {
                    e.getMessage();
                }
                countEntries();
                countEntries();
            }
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("c2", cachedVerdict.hexId);
        contentValues.put("c3", Long.valueOf(cachedVerdict.expiresAt));
        contentValues.put("c4", Integer.valueOf(cachedVerdict.score));
        contentValues.put("c5", this.cipher.encrypt(cachedVerdict.label));
        contentValues.put("c6", Integer.valueOf(cachedVerdict.type));
        contentValues.put("c7", this.cipher.encrypt(cachedVerdict.extra));
        // Insert runs whether or not eviction happened; both text fields go through the cipher,
        // the other columns are stored as given.
        this.database.insert("t1", null, contentValues);
    }

    public final CachedVerdict get(String str) {
        Cursor cursor = null;
        try {
            // c2 is unique, so at most one row matches.
            cursor = this.database.query("t1", new String[]{"c2", "c3", "c4", "c5", "c6", "c7"}, "c2= ?", new String[]{str}, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    long j = cursor.getLong(cursor.getColumnIndex("c3"));
                    // Only an unexpired row is returned; an expired one is deleted and null
                    // returned, so put treats that key as new.
                    if (j > System.currentTimeMillis()) {
                        CachedVerdict cachedVerdict = new CachedVerdict(str, j, cursor.getInt(cursor.getColumnIndex("c4")), this.cipher.decrypt(cursor.getString(cursor.getColumnIndex("c5"))), cursor.getInt(cursor.getColumnIndex("c6")), this.cipher.decrypt(cursor.getString(cursor.getColumnIndex("c7"))));
                        cursor.close();
                        return cachedVerdict;
                    }
                    // Expired entry
                    this.database.delete("t1", "c2 = ?", new String[]{str});
                }
            }
            if (cursor == null) {
                return null;
            }
            cursor.close();
            return null;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
                return null;
            }
            return null;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * Returns the t1 row count, or 0 if the query fails; put compares this with maxEntries, so a
     * failure counts as room to spare.
     */
    private int countEntries() {
        int i = 0;
        try {
            i = (int) DatabaseUtils.queryNumEntries(this.database, "t1");
        } catch (SQLiteException e) {
        }
        return i;
    }

    /**
     * Adds one to the counter for a key in t2; a null or empty key is ignored.
     */
    public final void recordHit(String str) {
        if (!TextUtils.isEmpty(str)) {
            // At 500 rows or more, expired counters are deleted first; if t2 is still at 500 or
            // more, the 50 soonest-expiring go.
            if (DatabaseUtils.queryNumEntries(this.database, "t2") >= 500) {
                DatabaseUtils.queryNumEntries(this.database, "t2");
                this.database.delete("t2", "c3 < ? ", new String[]{String.valueOf(System.currentTimeMillis())});
                if (DatabaseUtils.queryNumEntries(this.database, "t2") >= 500) {
                    try {
                        this.database.execSQL("DELETE from t2 WHERE c1 IN (SELECT c1 from t2 ORDER BY c3 ASC LIMIT 50 )");
                    } catch (SQLException e) {
                        e.getMessage();
                    }
                }
            }
            int hits = getHitCount(str);
            String[] strArr = {str};
            ContentValues contentValues = new ContentValues();
            // hits is 0 both for an absent key and for an expired one getHitCount just deleted, so
            // either case inserts a new row with count 1.
            contentValues.put("c4", Integer.valueOf(hits + 1));
            if (hits == 0) {
                contentValues.put("c2", str);
                // New counters expire after five hours
                contentValues.put("c3", Long.valueOf(System.currentTimeMillis() + 18000000));
                this.database.insert("t2", null, contentValues);
                return;
            }
            // The update leaves c3 alone, so the expiry window runs from the first hit, not the
            // latest.
            this.database.update("t2", contentValues, "c2 = ? ", strArr);
        }
    }

    /**
     * Returns the live count for a key, or 0 when absent or expired; an expired row is deleted as
     * a side effect.
     */
    public final int getHitCount(String str) {
        int i = 0;
        Cursor query = this.database.query("t2", new String[]{"c4", "c3"}, "c2= ?", new String[]{str}, null, null, null, null);
        if (query != null) {
            if (query.moveToFirst()) {
                if (query.getLong(query.getColumnIndex("c3")) > System.currentTimeMillis()) {
                    i = query.getInt(query.getColumnIndex("c4"));
                } else {
                    this.database.delete("t2", "c2 = ?", new String[]{str});
                }
            }
            query.close();
        }
        return i;
    }

    /**
     * Tries to decrypt c5 and c7 for each distinct pair in t1; any exception returns false, which
     * makes open() drop and recreate t1. An empty table returns true.
     */
    private boolean canDecryptAll() {
        new SQLiteQueryBuilder().setTables("t1");
        try {
            Cursor query = this.database.query(true, "t1", new String[]{"c5", "c7"}, null, null, null, null, null, null);
            if (query != null) {
                if (query.moveToFirst()) {
                    do {
                        this.cipher.decrypt(query.getString(query.getColumnIndex("c5")));
                        this.cipher.decrypt(query.getString(query.getColumnIndex("c7")));
                    } while (query.moveToNext());
                }
                query.close();
            }
            return true;
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }
}
