/*
 * Keeps the anti-theft settings in a one-row SQLite table and reads them back through the app's
 * cipher. The public getters go through queryRow or queryColumn. These copy the result using the
 * encrypted text columns and return a cursor already on its first row. They return null instead
 * when there is no helper, no row or a handled storage error. The nested open helper builds that
 * row when the database is created. On upgrade it rebuilds the table and then writes three of the
 * settings into the shared feature settings store. initHelper must run before any read, and after
 * close every read falls back to its default.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class AntiTheftDatabase extends DbHelperBase {
    /**
     * Set only while onUpgrade runs, so reads made during the migration use the database being
     * upgraded instead of reopening it through the helper. It is null at all other times.
     */
    SQLiteDatabase database;
    /**
     * Every command, whose combined mask is 1 | 2 | 4 | 8 = 15, the value written wherever all
     * commands are enabled.
     */
    final EnumSet<CommandFlag> allCommands = EnumSet.allOf(CommandFlag.class);
    /**
     * Encrypts the stored subscriber id when the table is created, and is passed to the cursor and
     * table copies that handle the encrypted text columns.
     */
    final CipherService encryptor = DeviceCipher.getInstance(MobileSecurityApplication.getAppContext());

    public AntiTheftDatabase() {
    }

    // Combines the bit values of the given commands into one mask
    static int flagsOf(EnumSet commands) {
        Iterator iterator = commands.iterator();
        // For example LOCATE and LOCK give 1 | 4 = 5, and an empty set gives 0.
        int result = 0;
        while (iterator.hasNext()) {
            result |= ((CommandFlag) iterator.next()).flag;
        }
        return result;
    }

    @Override
    public final void initHelper() {
        // Must run before any read; until then dbHelper is null and every query returns null.
        Context ctx = MobileSecurityApplication.getAppContext();
        this.dbHelper = new SettingsOpenHelper(ctx);
    }

    /**
     * Clearing the helper makes later reads return null, so the getters yield their defaults
     * instead of using a closed helper; the session is released as well.
     */
    public final synchronized void close() {
        if (this.dbHelper != null) {
            this.dbHelper.close();
            this.dbHelper = null;
        }
        releaseSession();
    }

    /**
     * Decodes the stored mask into commands, so a stored 5 yields LOCATE and LOCK. With no row or
     * a failed query the set is empty, meaning no command counts as enabled.
     */
    final synchronized EnumSet<CommandFlag> getEnabledCommands() {
        EnumSet<CommandFlag> ret;
        ret = EnumSet.noneOf(CommandFlag.class);
        Cursor cursor = queryColumn(SettingColumn.USER_ENABLED_COMMANDS);
        if (cursor != null) {
            int enabledFlags = cursor.getInt(0);
            Iterator iterator = this.allCommands.iterator();
            while (iterator.hasNext()) {
                CommandFlag flag = (CommandFlag) iterator.next();
                // Each flag is a single positive bit, so a nonzero AND means that bit is set in
                // the stored mask.
                if ((enabledFlags & flag.flag) > 0) {
                    ret.add(flag);
                }
            }
            cursor.close();
        }
        return ret;
    }

    public final synchronized boolean isRemoteAntitheftEnabled() {
        // False when the row or column is missing, so a store that cannot be read reports remote
        // anti-theft as off.
        return readFlag(SettingColumn.ENABLE_REMOTE_ANTITHEFT);
    }

    /**
     * Returns the previous subscriber id from the copied row. It returns null when there is no
     * row, the column is absent, or the read hit a full or failing disk.
     */
    public final synchronized String getPreviousImsi() {
        Cursor cursor = queryRow();
        String imsi = null;
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(SettingColumn.PREVIOUS_IMSI.columnName);
            if (columnIndex != -1) {
                imsi = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return imsi;
    }

    /**
     * True only when the row exists, has the column and holds a nonzero integer there; a missing
     * row, a missing column or 0 all read as false.
     */
    private synchronized boolean readFlag(SettingColumn settingColumn) {
        boolean result;
        boolean enabled = false;
        synchronized (this) {
            Cursor cursor = queryRow();
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(settingColumn.columnName);
                if (!(columnIndex == -1 || cursor.getInt(columnIndex) == 0)) {
                    enabled = true;
                }
                cursor.close();
            }
            result = enabled;
        }
        return result;
    }

    /**
     * Queries one column of the table. Any SQLException yields null, while other throwables close
     * the raw cursor and propagate. On success the returned copy is already on its first row and
     * the caller must close it.
     */
    private synchronized Cursor queryColumn(SettingColumn settingColumn) {
        Cursor cursor = null;
        synchronized (this) {
            if (this.dbHelper != null) {
                Cursor query = null;
                try {
                    query = (this.database != null ? this.database : this.dbHelper.getReadableDatabase()).query("antitheft", new String[]{settingColumn.columnName}, null, null, null, null, null);
                    // The copy is built with the encryptor and the encrypted-column set, so the
                    // raw query cursor can be closed below and only the copy leaves this method.
                    Cursor natural = SqlUtils.copyCursor(this.encryptor, query, SettingColumn.textColumns);
                    if (!natural.moveToFirst()) {
                        natural.close();
                    } else {
                        cursor = natural;
                    }
                } catch (SQLException e) {
                    if (query != null) {
                        query.close();
                    }
                    return null;
                } catch (Throwable th) {
                    if (query != null) {
                        query.close();
                    }
                    throw th;
                }
                if (query != null) {
                    query.close();
                }
            }
        }
        return cursor;
    }

    /**
     * Works like queryColumn but fetches every column, and turns only disk-full and disk I/O
     * failures into null; other SQL errors propagate. It takes no lock itself, and each caller in
     * this class is synchronized on the same object.
     */
    private Cursor queryRow() {
        Cursor cursor = null;
        if (this.dbHelper != null) {
            Cursor query = null;
            try {
                query = (this.database != null ? this.database : this.dbHelper.getReadableDatabase()).query("antitheft", null, null, null, null, null, null);
                Cursor natural = SqlUtils.copyCursor(this.encryptor, query, SettingColumn.textColumns);
                if (!natural.moveToFirst()) {
                    natural.close();
                } else {
                    cursor = natural;
                }
            } catch (SQLiteFullException e) {
                if (query != null) {
                    query.close();
                }
                return null;
            } catch (SQLiteDiskIOException e2) {
                if (query != null) {
                    query.close();
                }
                return null;
            } catch (Throwable th) {
                if (query != null) {
                    query.close();
                }
                throw th;
            }
            if (query != null) {
                query.close();
            }
        }
        return cursor;
    }

    /**
     * Bit values of the remote commands, combined into an integer mask by flagsOf and stored in
     * the user-enabled-commands column.
     */
    enum CommandFlag {
        COMMAND_LOCATE(1),
        COMMAND_ALARM(2),
        COMMAND_LOCK(4),
        COMMAND_WIPE(8);
        
        int flag;

        private CommandFlag(int flagValue) {
            this.flag = flagValue;
        }
    }

    /**
     * Each entry pairs key, the column name used by older databases, with columnName, the short
     * name in the current table. Upgrades from old versions map the first to the second.
     */
    enum SettingColumn {
        SETTINGS_ROW_ID("settings_row_id", "c0"),
        ENABLE_PHONE_WIPE("enable_phone_wipe", "c1"),
        SMS_ALERT_NUMBER("sms_alert_number", "c2"),
        ENABLE_REMOTE_ANTITHEFT("enable_remote_antitheft", "c3"),
        PREVIOUS_IMSI("previous_imsi", "c4"),
        DEVICE_ADMIN_ACTIVATION_REACTED("device_admin_activation_reacted", "c5"),
        USER_ENABLED_COMMANDS("", "c6");
        
        // Columns whose values are stored encrypted
        public static final Set<String> textColumns;
        private final String key;
        final String columnName;

        static {
            Set<String> columns = new HashSet<String>() {
            };
            columns.add(SMS_ALERT_NUMBER.columnName);
            columns.add(PREVIOUS_IMSI.columnName);
            textColumns = columns;
        }

        private SettingColumn(String key, String columnName) {
            this.key = key;
            this.columnName = columnName;
        }
    }

    /**
     * Opens AntiTheftSettings.db and owns its schema. The version passed here is the same constant
     * that onUpgrade compares against before moving the settings into the feature store, so that
     * step runs on every upgrade to this version.
     */
    final class SettingsOpenHelper extends SQLiteOpenHelper {
        private AntiTheftDatabase owner;

        SettingsOpenHelper(Context context) {
            super(context, "AntiTheftSettings.db", null, 99999999);
            this.owner = AntiTheftDatabase.this;
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // A new database gets the table plus its default row, and then the session hook, if
            // any, runs on the same database.
            createTable(db, true);
            if (this.owner.session != null) {
                this.owner.session.onCreate(db);
            }
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Pointing the owner at db makes the getters called below read this database; the
            // finally block clears it whether or not the migration succeeds.
            this.owner.database = db;
            try {
                // Renames the old table to a backup, creates the new schema, copies the rows back
                // and drops the backup only after every copy from it has finished.
                db.execSQL("ALTER TABLE antitheft RENAME TO backup_antitheft");
                // init is false because the rows come from the backup, not from defaults.
                createTable(db, false);
                // Older databases used readable column names
                if (oldVersion < 9000000) {
                    Map<String, String> columns = new HashMap<>();
                    columns.put(SettingColumn.SETTINGS_ROW_ID.key, SettingColumn.SETTINGS_ROW_ID.columnName);
                    columns.put(SettingColumn.DEVICE_ADMIN_ACTIVATION_REACTED.key, SettingColumn.DEVICE_ADMIN_ACTIVATION_REACTED.columnName);
                    columns.put(SettingColumn.ENABLE_PHONE_WIPE.key, SettingColumn.ENABLE_PHONE_WIPE.columnName);
                    columns.put(SettingColumn.ENABLE_REMOTE_ANTITHEFT.key, SettingColumn.ENABLE_REMOTE_ANTITHEFT.columnName);
                    columns.put(SettingColumn.PREVIOUS_IMSI.key, SettingColumn.PREVIOUS_IMSI.columnName);
                    columns.put(SettingColumn.SMS_ALERT_NUMBER.key, SettingColumn.SMS_ALERT_NUMBER.columnName);
                    // Copies each old column into its renamed column, passing the encryptor and
                    // the encrypted-column set so the two text columns are handled with the
                    // cipher.
                    SqlUtils.copyTable(db, "backup_antitheft", "antitheft", columns, this.owner.encryptor, SettingColumn.textColumns);
                } else {
                    // Column names already match, so rows are copied without mapping or cipher
                    // handling.
                    SqlUtils.copyTable(db, "backup_antitheft", "antitheft", null, null, null);
                }
                if (oldVersion < 15300000) {
                    ContentValues values = new ContentValues();
                    // Databases older than this threshold get every command enabled: mask 15 is
                    // written to every row.
                    values.put(SettingColumn.USER_ENABLED_COMMANDS.columnName, Integer.valueOf(AntiTheftDatabase.flagsOf(this.owner.allCommands)));
                    db.update("antitheft", values, null, null);
                }
                if (oldVersion < 15000001) {
                    SqlUtils.dropTable(db, "authorized_imsi");
                }
                SqlUtils.dropTable(db, "backup_antitheft");
                if (this.owner.session != null) {
                    this.owner.session.onUpgrade(db);
                }
                // Moves the settings into the shared feature settings store
                if (oldVersion < 99999999) {
                    SecureStore store = FeatureSettings.getInstance();
                    // Any throwable cancels the batch before it is rethrown, so flushPending is
                    // reached only after all three values have been staged.
                    store.beginBatchEdit();
                    try {
                        store.putRaw(FeatureSettings.FeatureFlag.ENABLE_REMOTE_ANTITHEFT, store.gson.toJson(Boolean.valueOf(this.owner.isRemoteAntitheftEnabled()), Boolean.TYPE));
                        // The command set read back is turned into its mask again, so a row with
                        // all four commands enabled is stored as 15.
                        store.putRaw(FeatureSettings.FeatureFlag.USER_ENABLED_COMMANDS, store.gson.toJson(Integer.valueOf(AntiTheftDatabase.flagsOf(this.owner.getEnabledCommands())), Integer.TYPE));
                        // The subscriber id is stored as read, without JSON conversion, and may be
                        // null.
                        store.putRaw(FeatureSettings.FeatureFlag.PREVIOUS_IMSI, this.owner.getPreviousImsi());
                        store.flushPending();
                    } catch (Throwable th) {
                        store.cancelBatchEdit();
                        throw th;
                    }
                }
            } finally {
                this.owner.database = null;
            }
        }

        private void createTable(SQLiteDatabase db, boolean init) {
            // Creates the table if it is absent. With init set, it also inserts row 1 with these
            // values: phone wipe off, remote anti-theft on, every command enabled (mask 15), and
            // the device's current subscriber id, encrypted, as the previous one.
            StringBuilder append = new StringBuilder("CREATE TABLE IF NOT EXISTS antitheft (").append(SettingColumn.SETTINGS_ROW_ID.columnName).append(" INTEGER PRIMARY KEY ASC,").append(SettingColumn.ENABLE_PHONE_WIPE.columnName).append(" INTEGER NOT NULL,").append(SettingColumn.SMS_ALERT_NUMBER.columnName).append(" TEXT,").append(SettingColumn.ENABLE_REMOTE_ANTITHEFT.columnName).append(" TEXT,").append(SettingColumn.PREVIOUS_IMSI.columnName).append(" TEXT,").append(SettingColumn.DEVICE_ADMIN_ACTIVATION_REACTED.columnName).append(" INTEGER NOT NULL,").append(SettingColumn.USER_ENABLED_COMMANDS.columnName).append(" INTEGER").append(");");
            db.execSQL(append.toString());
            if (init) {
                ContentValues values = new ContentValues();
                values.put(SettingColumn.SETTINGS_ROW_ID.columnName, (Long) 1L);
                values.put(SettingColumn.ENABLE_PHONE_WIPE.columnName, (Integer) 0);
                values.put(SettingColumn.SMS_ALERT_NUMBER.columnName, (String) null);
                values.put(SettingColumn.ENABLE_REMOTE_ANTITHEFT.columnName, (Boolean) true);
                values.put(SettingColumn.DEVICE_ADMIN_ACTIVATION_REACTED.columnName, (Boolean) false);
                values.put(SettingColumn.USER_ENABLED_COMMANDS.columnName, Integer.valueOf(AntiTheftDatabase.flagsOf(this.owner.allCommands)));
                String imsi = DeviceInfo.getSubscriberId(MobileSecurityApplication.getAppContext());
                values.put(SettingColumn.PREVIOUS_IMSI.columnName, this.owner.encryptor.encryptText(imsi));
                // A failed insert throws, so creation stops instead of leaving the table without
                // its single row.
                if (db.insert("antitheft", null, values) == -1) {
                    throw new SQLiteException();
                }
            }
        }
    }
}
