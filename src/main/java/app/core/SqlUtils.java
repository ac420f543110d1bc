/*
 * Moves and converts rows between SQLite tables during store migrations. copyTable wraps a
 * CipherService's encryptText as the per-value transform and hands off to copyRows. copyRows reads
 * every source row into ContentValues, renames or filters columns, encrypts the chosen ones and
 * inserts each row into the target, with putValue keeping each value's SQLite storage class.
 * copyCursor works the other way on query results: it builds a MatrixCursor in memory with the
 * chosen text columns decrypted. None of the methods opens a transaction itself.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * SQL helpers for the migrations of the older stores.
 */
public final class SqlUtils {

    private SqlUtils() {
    }

    public static void dropTable(SQLiteDatabase db, String table) {
        // IF EXISTS makes dropping an absent table a no-op rather than an error. The name goes
        // into the SQL as written, without quoting.
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    /**
     * Copies the rows of table from into table to (see copyRows), encrypting the values of the
     * new columns in encryptedColumns with cipher.
     */
    public static void copyTable(SQLiteDatabase db, String from, String to, Map<String, String> columnMap,
                                 CipherService cipher, Set<String> encryptedColumns) {
        // A null cipher passes no transform, so nothing is encrypted even when encryptedColumns
        // names columns.
        copyRows(db, from, to, columnMap, cipher != null ? cipher::encryptText : null, encryptedColumns);
    }

    /**
     * A copy of all rows of cursor in which the values of encryptedColumns are decrypted with
     * cipher. The cursor given is left open.
     */
    public static Cursor copyCursor(CipherService cipher, Cursor cursor, Set<String> encryptedColumns) {
        String[] names = cursor.getColumnNames();
        MatrixCursor copy = new MatrixCursor(names, cursor.getCount());
        // Rewinds to before the first row so every row is copied, wherever the caller left the
        // cursor. Afterwards the cursor stands past the last row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                // Each value keeps its SQLite storage class. Only values of text type reach the
                // decrypt step, so a null or numeric value in an encrypted column is copied as is.
                switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    row[i] = null;
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    row[i] = cursor.getLong(i);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row[i] = cursor.getDouble(i);
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    row[i] = cursor.getBlob(i);
                    break;
                default:
                    String value = cursor.getString(i);
                    // cipher is used only here, so it may be null when no listed column holds
                    // text.
                    row[i] = encryptedColumns != null && encryptedColumns.contains(names[i]) ? cipher.decryptText(value) : value;
                    break;
                }
            }
            copy.addRow(row);
        }
        return copy;
    }

    /**
     * Copies the rows of table from into table to. With a columnMap (old name to new name) only
     * the mapped columns are copied, renamed; without one, every column that table to also has.
     * Values of the new columns in encryptedColumns go through encrypt on the way.
     */
    static void copyRows(SQLiteDatabase db, String from, String to, Map<String, String> columnMap,
                         UnaryOperator<String> encrypt, Set<String> encryptedColumns) {
        Set<String> targetColumns = null;
        if (columnMap == null) {
            // The limit "0" returns no rows but still yields the target's column names, which are
            // used to skip source columns the target lacks.
            Cursor target = db.query(to, null, null, null, null, null, null, "0");
            try {
                targetColumns = new HashSet<String>(Arrays.asList(target.getColumnNames()));
            } finally {
                target.close();
            }
        }
        Cursor cursor = db.query(from, null, null, null, null, null, null);
        try {
            String[] names = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < names.length; i++) {
                    // encryptedColumns is matched against the new name. For example, with
                    // columnMap {"pwd": "password"} and encryptedColumns {"password"}, the value
                    // "x" in pwd is stored as encrypt("x") under password, and any source column
                    // missing from the map is skipped.
                    String column = columnMap != null ? columnMap.get(names[i]) : names[i];
                    if (column == null || (targetColumns != null && !targetColumns.contains(column))) {
                        continue;
                    }
                    // Nulls are stored as null before the encryption check, so encrypt never sees
                    // null.
                    if (cursor.isNull(i)) {
                        values.putNull(column);
                    } else if (encrypt != null && encryptedColumns != null && encryptedColumns.contains(column)) {
                        // The value is read as text, so a numeric value in an encrypted column is
                        // encrypted in its string form.
                        values.put(column, encrypt.apply(cursor.getString(i)));
                    } else {
                        putValue(values, column, cursor, i);
                    }
                }
                // insertOrThrow throws on a failed insert, which ends the copy. Rows already
                // inserted stay unless a transaction opened by the caller rolls back.
                db.insertOrThrow(to, null, values);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Copies one non-null value according to its storage class; the default branch covers text.
     */
    private static void putValue(ContentValues values, String column, Cursor cursor, int index) {
        switch (cursor.getType(index)) {
        case Cursor.FIELD_TYPE_INTEGER:
            values.put(column, cursor.getLong(index));
            break;
        case Cursor.FIELD_TYPE_FLOAT:
            values.put(column, cursor.getDouble(index));
            break;
        case Cursor.FIELD_TYPE_BLOB:
            values.put(column, cursor.getBlob(index));
            break;
        default:
            values.put(column, cursor.getString(index));
            break;
        }
    }
}
