/*
 * Base for SQLite stores whose subclass builds dbHelper in initHelper; the constructor calls it,
 * so it runs before the subclass's own constructor body and field initializers.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the older SQLite stores: the subclass makes its open helper in initHelper, which runs on
 * construction. A session may keep tables of its own in the same database; it is told when the
 * database is created or upgraded.
 */
public abstract class DbHelperBase {
    protected SQLiteOpenHelper dbHelper;
    protected Session session;

    public interface Session {
        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db);
    }

    protected DbHelperBase() {
        initHelper();
    }

    public abstract void initHelper();

    /**
     * Synchronized on this object, so clearing the session cannot interleave with other
     * synchronized methods that use it.
     */
    protected final synchronized void releaseSession() {
        this.session = null;
    }
}
