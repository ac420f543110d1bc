/*
 * Keeps a SQLite table of table-name and column-name text pairs in place: ensureTable inspects the
 * schema and calls createTable when the table is absent or lacks its table_name column.
 * createTable only acts when an open helper was passed to the constructor, so an instance built
 * with the no-argument constructor never creates the table.
 */
package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

final public class NotEditableColumnsTable {

    public NotEditableColumnsTable() {
    }

    public NotEditableColumnsTable(SQLiteOpenHelper h, Object t) {
        this.openHelper = h;
        this.tag = t;
    }

    private Object tag;
    public SQLiteOpenHelper openHelper;

    /**
     * The CREATE runs in its own transaction; a SQLiteException is swallowed, so the transaction
     * ends without being marked successful and the caller gets no sign of failure.
     */
    public void createTable(SQLiteDatabase dat) {
        if (openHelper != null) {
            dat.beginTransaction();
            try {
                dat.execSQL("CREATE TABLE IF NOT EXISTS not_editable_columns " + "(" + "table_name TEXT," + "column_name TEXT" + ")");
                dat.setTransactionSuccessful();
                return;
            } catch (SQLiteException ignore) {
            } finally {
                dat.endTransaction();
            }
        }
        return;
    }

    public void ensureTable(SQLiteDatabase database) {
        boolean existTable = false;
        boolean columnMissing = true;
        Cursor cursor = null;
        // The table_name column is looked up in the table itself, once sqlite_master shows that
        // it exists; columnMissing is true when the table lacks that column.
        cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = \'not_editable_columns\'", null);
        if (cursor != null) {
            int count = cursor.getCount();
            boolean b = count > 0;
            existTable = b;
            String colName = "table_name";
            cursor.close();
            // When sqlite_master had no row, no cursor is opened here, the index stays -1 and
            // columnMissing becomes true, so the drop below is also reached for a table that does
            // not exist.
            cursor = b ? database.rawQuery("select * from not_editable_columns limit 0", null) : null;
            int ic = cursor != null ? cursor.getColumnIndex(colName) : -1;
            boolean b1 = ic == -1;
            columnMissing = b1;
            if (cursor != null)
                cursor.close();
            cursor = null;
            if (columnMissing) {
                SqlUtils.dropTable(database, "not_editable_columns");
                existTable = false;
            }
        }
        if (!existTable)
            this.createTable(database);
    }

}
