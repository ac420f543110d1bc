/*
 * Keeps scan data in an SQLite database, passing the values of selected text columns through
 * codec.encrypt on every insert and update and through codec.decrypt when rows are read back. Each
 * row operation is synchronized and lazily opens one cached writable handle, reached through a
 * getWritableDatabase that retries on SQLiteException. Query, update and delete arguments go
 * through CacheMigrator.filterArgs with the table's encrypted column set before binding. On
 * construction every distinct stored value in the encrypted columns is test-decrypted, and if any
 * fails, all three tables are dropped and created empty.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class ScanDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Maps each table name to the lowercase column names whose values are stored encrypted; the
     * extra combined key holds the t2 and t3 sets together, without t1's c9, and is used by
     * queryTable for tables that have no entry of their own.
     */
    private final HashMap<String, HashSet<String>> tableColumns;
    /**
     * Cached writable handle, opened on first use by whichever synchronized method runs first and
     * then reused by every later call.
     */
    private SQLiteDatabase database;
    /**
     * Encrypts and decrypts column values; it is constructed from the Settings.Secure android_id
     * value and the package name, and is package-private so other classes in app.core can share
     * this instance.
     */
    final AesCipher codec;

    /**
     * Opens the database file named jobs at schema version 13, fills the encrypted column map,
     * then test-decrypts the stored data, recreating empty tables when that check fails. The map
     * must be filled before tablesValid runs because sanitizeColumns reads it, and the first
     * getWritableDatabase call inside the check is what runs onCreate or onUpgrade.
     */
    @SuppressLint("HardwareIds")
    ScanDatabaseHelper(Context context) {
        super(context, "jobs", null, 13);
        this.database = null;
        this.codec = new AesCipher(
                Settings.Secure.getString(context.getContentResolver(), "android_id"),
                context.getPackageName());
        this.tableColumns = new HashMap<>(3);
        this.tableColumns.put("t1", new HashSet<>(2));
        this.tableColumns.get("t1").add("c3");
        this.tableColumns.get("t1").add("c9");
        this.tableColumns.put("t2", new HashSet<>(3));
        this.tableColumns.get("t2").add("c2");
        this.tableColumns.get("t2").add("c3");
        this.tableColumns.get("t2").add("c4");
        this.tableColumns.put("t3", new HashSet<>(3));
        this.tableColumns.get("t3").add("cad1");
        this.tableColumns.get("t3").add("cad2");
        this.tableColumns.get("t3").add("cad3");
        this.tableColumns.put("combined", new HashSet<>(6));
        this.tableColumns.get("combined").add("c2");
        this.tableColumns.get("combined").add("c3");
        this.tableColumns.get("combined").add("c4");
        this.tableColumns.get("combined").add("cad1");
        this.tableColumns.get("combined").add("cad2");
        this.tableColumns.get("combined").add("cad3");
        if (!this.tablesValid()) {
            this.recreateTables();
        }
    }

    /**
     * Builds the version 13 schema in one pass: t1 with c1 to c12, t2 with c1 to c8, and t3 with
     * cad1 to cad12. t1 and t2 use plain create table, so recreateTables must drop them before
     * calling this.
     */
    @Override
    public final void onCreate(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL(new StringBuilder().append("create table t1").append("(").append("_id INTEGER PRIMARY KEY AUTOINCREMENT")
            .append(", ").append("c1 INTEGER NOT NULL").append(", ").append("c2 INTEGER NOT NULL").append(", ").append("c3 TEXT")
            .append(", ").append("c5 INTEGER").append(", ").append("c6 INTEGER").append(", ").append("c7 INTEGER").append(", ")
            .append("c8 INTEGER").append(", ").append("c9 TEXT").append(", ").append("c4 INTEGER").append(", ")
            .append("c10 INTEGER DEFAULT 0").append(", ").append("c11 INTEGER").append(",").append("c12 INTEGER").append(" ")
            .append(")").append(";").toString());
        // UNIQUE ON CONFLICT REPLACE on c2 makes an insert with an existing c2 delete the older
        // row instead of failing; the comparison is on the stored, encrypted text of c2.
        sQLiteDatabase.execSQL(new StringBuilder().append("create table t2").append("(").append("_id INTEGER PRIMARY KEY AUTOINCREMENT")
            .append(", ").append("c1 INTEGER NOT NULL").append(", ").append("c2 TEXT NOT NULL UNIQUE ON CONFLICT REPLACE").append(", ")
            .append("c4 TEXT NOT NULL").append(", ").append("c5 INTEGER NOT NULL").append(", ").append("c3 TEXT").append(", ")
            .append("c6 INTEGER DEFAULT 0").append(",").append("c7 INTEGER DEFAULT 0").append(",").append("c8 INTEGER DEFAULT 0")
            .append(")").append(";").toString());
        sQLiteDatabase.execSQL(new StringBuilder().append("create table if not exists t3").append(" ( ")
            .append("_id INTEGER PRIMARY KEY AUTOINCREMENT").append(", ").append("cad1 TEXT").append(" ").append(",")
            .append("cad2 TEXT").append(" ").append(",").append("cad3 TEXT").append(" ").append(",")
            .append("cad4 INTEGER DEFAULT 0").append(" ").append(",").append("cad5 INTEGER DEFAULT 0").append(" ")
            .append(",").append("cad6 INTEGER DEFAULT 0").append(" ").append(",").append("cad7 INTEGER DEFAULT 0")
            .append(" ").append(",").append("cad8 INTEGER NOT NULL").append(" ").append(",")
            .append("cad9 INTEGER DEFAULT 0").append(" ").append(",").append("cad10 INTEGER").append(" ").append(",")
            .append("cad11 INTEGER").append(" ").append(",").append("cad12 INTEGER DEFAULT 0").append(")")
            .append(";").toString());
    }

    /**
     * Write-ahead logging is switched off on every open, before the base class handles the open,
     * so SQLite uses its rollback journal.
     */
    @Override
    public final void onOpen(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.disableWriteAheadLogging();
        super.onOpen(sQLiteDatabase);
    }

    /**
     * The branch is chosen by oldVersion: 10 or lower rebuilds t1 and t2 from the old jobs and
     * infections tables, exactly 11 only adds columns and t3, and any version below 13 then
     * ensures t3 exists. For example, 11 to 13 adds c10 to c12 and creates t3, and the final
     * create if not exists then does nothing.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
        String tableName;
        if (oldVersion <= 10 && newVersion >= 11) {
            sQLiteDatabase.execSQL(new StringBuilder().append("create table t1").append("(").append("_id INTEGER PRIMARY KEY AUTOINCREMENT")
                .append(", ").append("c1 INTEGER NOT NULL").append(", ").append("c2 INTEGER NOT NULL")
                .append(", ").append("c3 TEXT").append(", ").append("c5 INTEGER").append(", ").append("c6 INTEGER")
                .append(", ").append("c7 INTEGER").append(", ").append("c8 INTEGER").append(", ").append("c9 TEXT")
                .append(", ").append("c4 INTEGER").append(", ").append("c10 INTEGER DEFAULT 0").append(", ").append("c11 INTEGER")
                .append(",").append("c12 INTEGER").append(" ").append(")").append(";").toString());
            sQLiteDatabase.execSQL(new StringBuilder().append("create table t2").append("(")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT").append(", ").append("c1 INTEGER NOT NULL")
                .append(", ").append("c2 TEXT NOT NULL UNIQUE ON CONFLICT REPLACE").append(", ")
                .append("c4 TEXT NOT NULL").append(", ").append("c5 INTEGER NOT NULL").append(", ").append("c3 TEXT")
                .append(", ").append("c6 INTEGER DEFAULT 0").append(",").append("c7 INTEGER DEFAULT 0")
                .append(",").append("c8 INTEGER DEFAULT 0").append(")").append(";").toString());
            // Keys are old jobs column names and values are the t1 names they correspond to; c10
            // to c12 appear in no entry.
            Map<String, String> alterMap = new HashMap<>();
            alterMap.put("_id", "_id");
            alterMap.put("jobtype", "c1");
            alterMap.put("status", "c2");
            alterMap.put("path", "c3");
            alterMap.put("stop_on_error", "c4");
            alterMap.put("latesterror", "c5");
            alterMap.put("currentscancount", "c6");
            alterMap.put("infectioncount", "c7");
            alterMap.put("totalnumberoffiles", "c8");
            alterMap.put("packagename", "c9");
            // The migration receives the codec and t1's encrypted column set; the old tables are
            // dropped only after both migrateTable calls return.
            CacheMigrator.migrateTable(sQLiteDatabase, "jobs", "t1", alterMap,
                this.codec, this.tableColumns.get("t1"));
            // Same kind of mapping for the old infections table into t2; c3 takes packagename and
            // c4 takes infectionname, so new names do not follow the old column order.
            Map<String, String> alterMap2 = new HashMap<>();
            alterMap2.put("_id", "_id");
            alterMap2.put("jobid", "c1");
            alterMap2.put("filePath", "c2");
            alterMap2.put("infectionname", "c4");
            alterMap2.put("infectionType", "c5");
            alterMap2.put("packagename", "c3");
            alterMap2.put("is_deleted", "c6");
            alterMap2.put("is_filtered", "c7");
            alterMap2.put("is_installed_pkg", "c8");
            CacheMigrator.migrateTable(sQLiteDatabase, "infections", "t2", alterMap2,
                this.codec, this.tableColumns.get("t2"));
            String tableName1 = "jobs";
            // DROP TABLE IF EXISTS lets this step succeed even when an old table is absent.
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS ".concat(String.valueOf(tableName1)));
            tableName = "infections";
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS ".concat(String.valueOf(tableName)));
        } else if (oldVersion == 11 && newVersion >= 12) {
            // Version 11 already has t1 and t2 but lacks c10 to c12 and t3, so only those are
            // added.
            sQLiteDatabase.execSQL("ALTER TABLE t1 ADD COLUMN c10 INTEGER DEFAULT 0;");
            sQLiteDatabase.execSQL("ALTER TABLE t1 ADD COLUMN c11 INTEGER");
            sQLiteDatabase.execSQL("ALTER TABLE t1 ADD COLUMN c12 INTEGER");
            sQLiteDatabase.execSQL(new StringBuilder().append("create table if not exists t3").append(" ( ")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT").append(", ").append("cad1 TEXT").append(" ").append(",")
                .append("cad2 TEXT").append(" ").append(",").append("cad3 TEXT").append(" ").append(",")
                .append("cad4 INTEGER DEFAULT 0").append(" ").append(",").append("cad5 INTEGER DEFAULT 0").append(" ")
                .append(",").append("cad6 INTEGER DEFAULT 0").append(" ").append(",").append("cad7 INTEGER DEFAULT 0")
                .append(" ").append(",").append("cad8 INTEGER NOT NULL").append(" ").append(",")
                .append("cad9 INTEGER DEFAULT 0").append(" ").append(",").append("cad10 INTEGER").append(" ").append(",")
                .append("cad11 INTEGER").append(" ").append(",").append("cad12 INTEGER DEFAULT 0")
                .append(")").append(";").toString());
        }
        // Covers every starting version below 13, including 12, which matched neither branch
        // above; create if not exists makes the repeat harmless where a branch already made t3.
        if (oldVersion < 13) {
            sQLiteDatabase.execSQL(new StringBuilder().append("create table if not exists t3").append(" ( ")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT").append(", ").append("cad1 TEXT").append(" ").append(",")
                .append("cad2 TEXT").append(" ").append(",").append("cad3 TEXT").append(" ").append(",")
                .append("cad4 INTEGER DEFAULT 0").append(" ").append(",").append("cad5 INTEGER DEFAULT 0").append(" ")
                .append(",").append("cad6 INTEGER DEFAULT 0").append(" ").append(",").append("cad7 INTEGER DEFAULT 0")
                .append(" ").append(",").append("cad8 INTEGER NOT NULL").append(" ").append(",")
                .append("cad9 INTEGER DEFAULT 0").append(" ").append(",").append("cad10 INTEGER").append(" ").append(",")
                .append("cad11 INTEGER").append(" ").append(",").append("cad12 INTEGER DEFAULT 0").append(")")
                .append(";").toString());
        }
    }

    /**
     * Retries opening while retry.awaitSignal() returns true and rethrows the SQLiteException once
     * it returns false; the schedule comes from the two values given to RetryBarrier.
     */
    @Override
    public final SQLiteDatabase getWritableDatabase() {
        RetryBarrier retry = new RetryBarrier(new int[]{250, 350});
        while (true) {
            try {
                return super.getWritableDatabase();
            } catch (SQLiteException e) {
                if (retry.awaitSignal()) continue;
                throw e;
            }
        }
    }

    /**
     * Returns a MatrixCursor copy of the matching rows with encrypted columns decrypted, or null
     * when the query throws SQLException; the underlying cursor is closed before a row result is
     * returned.
     */
    final synchronized Cursor queryTable(String tableName, String[] columns, String selection,
                                          String[] selectionArgs, String orderBy) {
        if (this.database == null) {
            this.database = this.getWritableDatabase();
        }
        // Ordering falls back to _id: an orderBy that is null or empty gives "_id", while "c2
        // DESC" is passed through unchanged.
        String orderColumn = orderBy != null && !orderBy.isEmpty() ? orderBy : "_id";
        Cursor cursor = null;
        // Unknown tables use the combined set of encrypted columns
        String fieldsKey = !this.tableColumns.containsKey(tableName) ? "combined" : tableName;
        HashSet<String> encryptedFields = this.tableColumns.get(fieldsKey);
        String[] decryptedArgs = null;
        // Arguments are rewritten only when both selection and selectionArgs are present;
        // otherwise decryptedArgs stays null and the query binds no arguments.
        if (selection != null && selectionArgs != null) {
            decryptedArgs = CacheMigrator.filterArgs(this.codec, encryptedFields, selection, selectionArgs);
        }
        try {
            cursor = this.database.query(tableName, columns, selection, decryptedArgs, null, null, orderColumn);
        } catch (SQLException sqlEx) {
            sqlEx.getMessage();
            return null;
        }
        MatrixCursor result;
        try {
            result = new MatrixCursor(cursor.getColumnNames());
            int colCount = cursor.getColumnCount();
            Object[] values = new Object[colCount];
            while (cursor.moveToNext()) {
                for (int i = 0; i < colCount; ++i) {
                    String columnName = cursor.getColumnName(i);
                    // Column names are lowercased before the lookup because the sets hold
                    // lowercase names, so a column reported as C2 is still decrypted; every other
                    // column is read with getLong, so the result holds only decrypted strings and
                    // longs.
                    if (encryptedFields.contains(columnName.toLowerCase())) {
                        String encrypted = cursor.getString(i);
                        values[i] = this.codec.decrypt(encrypted);
                    } else {
                        long longValue = cursor.getLong(i);
                        values[i] = longValue;
                    }
                }
                result.addRow(values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Inserts a copy of values in which each encrypted column present is replaced by codec.encrypt
     * of its string form, leaving the caller's ContentValues unchanged. A table with no
     * tableColumns entry is inserted without encryption, since combined is not consulted here.
     * Returns the new row id, or -1 on SQLiteException.
     */
    final synchronized long insertRow(String tableName, ContentValues values) {
        if (this.database == null) {
            this.database = this.getWritableDatabase();
        }
        long rowId = -1L;
        try {
            HashSet<String> encryptedFields = this.tableColumns.get(tableName);
            ContentValues encryptedValues = new ContentValues(values);
            if (encryptedFields != null) {
                for (String fieldName : encryptedFields) {
                    if (values.containsKey(fieldName)) {
                        // getAsString turns any stored type into text first, so an integer put
                        // into an encrypted column is encrypted as its decimal string.
                        String plaintext = values.getAsString(fieldName);
                        encryptedValues.put(fieldName, this.codec.encrypt(plaintext));
                    }
                }
            }
            rowId = this.database.insert(tableName, null, encryptedValues);
        } catch (SQLiteException exception) {
            exception.getMessage();
            return rowId;
        }
        return rowId;
    }

    /**
     * Deletes matching rows and returns how many, or -1 on SQLiteException; unlike queryTable and
     * updateRows, whereArgs pass through CacheMigrator.filterArgs even when the clause or
     * arguments are null.
     */
    final synchronized int deleteRows(String tableName, String whereClause, String[] whereArgs) {
        if (this.database == null) {
            this.database = this.getWritableDatabase();
        }
        int count = -1;
        String[] decryptedArgs = null;
        try {
            HashSet<String> encryptedFields = this.tableColumns.get(tableName);
            decryptedArgs = CacheMigrator.filterArgs(this.codec, encryptedFields, whereClause, whereArgs);
            count = this.database.delete(tableName, whereClause, decryptedArgs);
        } catch (SQLiteException sqlEx) {
            sqlEx.getMessage();
            return count;
        }
        return count;
    }

    /**
     * Updates rows using the same per-column encryption as insertRow and the same argument
     * rewriting as queryTable, returning the number of rows changed or -1 on SQLiteException.
     */
    public final synchronized int updateRows(String tableName, ContentValues values,
                                              String whereClause, String[] whereArgs) {
        if (this.database == null) {
            this.database = this.getWritableDatabase();
        }
        int count = -1;
        String[] decryptedArgs = null;
        try {
            if (whereClause != null && whereArgs != null) {
                HashSet<String> filterFields = this.tableColumns.get(tableName);
                decryptedArgs = CacheMigrator.filterArgs(this.codec, filterFields, whereClause, whereArgs);
            }
            HashSet<String> encryptedFields = this.tableColumns.get(tableName);
            ContentValues encryptedValues = new ContentValues(values);
            if (encryptedFields != null) {
                for (String fieldName : encryptedFields) {
                    if (values.containsKey(fieldName)) {
                        String plaintext = values.getAsString(fieldName);
                        encryptedValues.put(fieldName, this.codec.encrypt(plaintext));
                    }
                }
            }
            count = this.database.update(tableName, encryptedValues, whereClause, decryptedArgs);
        } catch (SQLiteException sqlEx) {
            sqlEx.getMessage();
            return count;
        }
        return count;
    }

    /**
     * Returns the result of select count(*), or -1 when the query throws SQLException or yields no
     * row; tableName is concatenated straight into the SQL, so it must be a plain table name.
     */
    final synchronized long countRows(String tableName) {
        long count = -1L;
        Cursor cursor = null;
        try {
            // Unlike the other methods, the handle is opened inside the try, so an SQLException
            // while opening also yields -1.
            if (this.database == null) {
                this.database = this.getWritableDatabase();
            }
            cursor = this.database.rawQuery("select count(*) from ".concat(String.valueOf(tableName)), null);
            if (cursor == null || !cursor.moveToFirst()) {
                return -1L;
            }
            count = cursor.getLong(0);
        } catch (SQLException sqlEx) {
            sqlEx.getMessage();
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Errors are swallowed, so callers cannot tell whether the statement took effect.
     */
    final synchronized void execSql(String sql) {
        if (this.database == null) {
            this.database = this.getWritableDatabase();
        }
        try {
            this.database.execSQL(sql);
        } catch (SQLiteException ignored) {
            // intentionally ignored
        }
    }

    /**
     * Drops t1, t2 and t3 and rebuilds them through onCreate, discarding every stored row; the
     * drops must come first because onCreate creates t1 and t2 without if not exists.
     */
    private synchronized void recreateTables() {
        if (this.database == null) {
            this.database = this.getWritableDatabase();
        }
        this.database.execSQL("DROP TABLE IF EXISTS ".concat(String.valueOf("t1")));
        this.database.execSQL("DROP TABLE IF EXISTS ".concat(String.valueOf("t2")));
        this.database.execSQL("DROP TABLE IF EXISTS ".concat(String.valueOf("t3")));
        this.onCreate(this.database);
    }

    /**
     * Checks t1, then t2, then t3, and stops at the first table whose check fails.
     */
    private synchronized boolean tablesValid() {
        String tableName = "t1";
        if (!this.sanitizeColumns(tableName)) return false;
        tableName = "t2";
        if (!this.sanitizeColumns(tableName)) return false;
        tableName = "t3";
        return this.sanitizeColumns(tableName);
    }

    // Decrypts every distinct stored value of the table's encrypted columns; false if any step fails
    private boolean sanitizeColumns(String tableName) {
        // A table with no encrypted columns has nothing to check and passes.
        if (!this.tableColumns.containsKey(tableName)) {
            return true;
        }
        if (this.database == null) {
            this.database = this.getWritableDatabase();
        }
        Cursor cursor = null;
        try {
            for (String fieldName : this.tableColumns.get(tableName)) {
                int distinctCount = 0;
                // Counting distinct non-null values first decides between one full read and
                // batched reads by _id.
                String distinctQuery = "SELECT  COUNT(DISTINCT( " + fieldName + " )) as dist_count from " + tableName + " where " + fieldName + " is not null";
                cursor = this.database.rawQuery(distinctQuery, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex("dist_count");
                        distinctCount = cursor.getInt(columnIndex);
                    }
                    cursor.close();
                }
                // An empty or all-null column needs no decryption.
                if (distinctCount == 0) continue;
                // Up to 500 distinct values are read in one query and each is decrypted; the
                // decrypted text is discarded, since only a thrown exception matters.
                if (distinctCount <= 500) {
                    String selectQuery = "SELECT distinct (".concat(fieldName).concat(" ) from ") + tableName + " where " + fieldName + " is not null";
                    cursor = this.database.rawQuery(selectQuery, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String encrypted = cursor.getString(0);
                            // Any exception thrown here reaches the catch below and makes the
                            // whole check return false.
                            this.codec.decrypt(encrypted);
                        }
                        cursor.close();
                    }
                    continue;
                }
                // Above 500 distinct values, the _id range of rows holding a non-null value sets
                // the bounds for batched reads.
                String rangeQuery = new StringBuilder()
                        .append("SELECT MIN(_id) as min_id, MAX(_id) as max_id")
                        .append(" FROM ( SELECT _id from ")
                        .append(tableName)
                        .append(" where ")
                        .append(fieldName)
                        .append(" IS NOT NULL )")
                        .toString();
                cursor = this.database.rawQuery(rangeQuery, null);
                int minId = 0;
                int maxId = 0;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        minId = cursor.getInt(cursor.getColumnIndex("min_id"));
                        maxId = cursor.getInt(cursor.getColumnIndex("max_id"));
                    }
                    cursor.close();
                }
                // Each batch reads distinct values from rows at or above currentId, ordered by _id
                // and capped at 500 results; with minId 1 and maxId 1200, batches start at 1, 501
                // and 1001.
                String batchQuery = "SELECT DISTINCT ".concat(fieldName).concat(" from ") + tableName + " where _id >= ? AND " + fieldName + " IS NOT NULL ORDER BY _id LIMIT 500";
                int currentId = minId;
                while (currentId <= maxId) {
                    cursor = this.database.rawQuery(batchQuery, new String[]{Integer.toString(currentId)});
                    if (cursor != null) {
                        cursor.getCount();
                        while (cursor.moveToNext()) {
                            String encrypted = cursor.getString(0);
                            this.codec.decrypt(encrypted);
                        }
                        cursor.close();
                    }
                    // The start id advances by 500 per pass, whatever number of rows the batch
                    // returned.
                    currentId += 500;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return true;
        } catch (Exception ex) {
            ex.getMessage();
            // Any failure, from SQL or from codec.decrypt, marks the table invalid, which leads
            // the constructor to drop and recreate all tables.
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
