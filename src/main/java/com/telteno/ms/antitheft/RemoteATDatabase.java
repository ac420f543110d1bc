/*
 * Stores remote anti-theft requests and the device's last known location in a local SQLite
 * database, passing text fields through the device cipher on write and read. One lazily created
 * instance wraps a helper that creates and upgrades the two tables, and each database operation
 * runs while holding that instance's lock, so calls from the service's main thread and the
 * manager's handler thread are serialized. Requests are keyed by their autoincrement row id, which
 * the code calls a timestamp: insertRequest returns it, and getRequest, deleteRequest and
 * getRequestIds take or return it. The last-location table holds a single row that each save
 * overwrites, and a registered listener hears of each successful delete.
 */
package com.telteno.ms.antitheft;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.Collection;

import app.core.CipherService;
import app.core.DeviceCipher;
import app.core.ProtectionFeature;
import app.core.SqlUtils;

final class RemoteATDatabase
{
    /**
     * Created on the first getInstance call and never cleared, so every caller shares one helper
     * and one cipher.
     */
    private static RemoteATDatabase                     instance;
    private final RemoteATDBHelper   dbHelper;
    /**
     * Encrypts every TEXT value before it is stored; the request type, row id and location time
     * are stored as plain integers.
     */
    private final CipherService            cipher;

    /**
     * May be null; RemoteATService sets it in onCreate and clears it in onDestroy, and
     * deleteRequest checks for null before calling it.
     */
    private RequestDBListener              listener;

    /**
     * Static and synchronized, so two threads calling at once cannot both see null and build two
     * instances.
     */
    static synchronized RemoteATDatabase getInstance()
    {
        if (instance == null)
        {
            instance = new RemoteATDatabase();
        }
        return instance;
    }

    private RemoteATDatabase()
    {
        // Uses the application context, so the long-lived singleton holds no reference to a
        // shorter-lived component.
        dbHelper = new RemoteATDBHelper(MobileSecurityApplication.getAppContext());
        cipher = DeviceCipher.getInstance(MobileSecurityApplication.getAppContext());
    }

    final synchronized void setListener(RequestDBListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which becomes the request's key
     * everywhere else; -1 means the insert failed or threw, and callers treat -1 as nothing
     * stored. Each call adds a new row, with no check for an identical request.
     */
    final synchronized long insertRequest(int requestType, String adminId, String replyAddr, String replyBody)
    {

            final ContentValues values = new ContentValues();
            values.put(AtCommandRequestsTable.ColumnNames.REQUEST_TYPE, requestType);
            values.put(AtCommandRequestsTable.ColumnNames.ADMIN_ID, cipher.encryptText(adminId));
            values.put(AtCommandRequestsTable.ColumnNames.REPLY, cipher.encryptText(replyAddr));
            values.put(AtCommandRequestsTable.ColumnNames.EXTRA, cipher.encryptText(replyBody));

            /* save to db */
            try
            {
                return dbHelper.getWritableDatabase().insert(AtCommandRequestsTable.TABLE_NAME, null,
                                                             values);
            }
            catch (final SQLException x)
            {
                // NA
            }
            return -1;

    }

    /**
     * Returns null rather than an empty collection when the table has no rows or the query throws,
     * so callers must null-check; no ORDER BY is given, so the order is whatever SQLite returns.
     */
    final synchronized Collection<Long> getRequestIds()
    {
        Collection<Long> requestIds = null;
        Cursor cursor = null;
        try
        {
            // Only c0 is read, since TIMESTAMP is an alias of the row id column.
            cursor = dbHelper.getReadableDatabase().query(AtCommandRequestsTable.TABLE_NAME,
                            new String[] { AtCommandRequestsTable.ColumnNames.TIMESTAMP },
                            null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                requestIds = new ArrayList<Long>();
                while (!cursor.isAfterLast())
                {
                    requestIds.add(cursor.getLong(0));
                    cursor.moveToNext();
                }
            }
        }
        catch (final SQLException x)
        {
            // NA
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return requestIds;
    }

    /**
     * Looks up a row by its id and decrypts the admin id, reply address and extra text; the code
     * argument is not stored in the table and is only passed through into the returned request.
     * Returns null when no row matches or the query throws.
     */
    final synchronized ATCommandRequest getRequest(long timestamp, String code)
    {
        ATCommandRequest request = null;

        Cursor cursor = null;

        try
        {
            cursor = dbHelper.getReadableDatabase().query(AtCommandRequestsTable.TABLE_NAME,
                                                          null,
                                                          AtCommandRequestsTable.ColumnNames.TIMESTAMP + "=?",
                                                          new String[] { Long.toString(timestamp) },
                                                      null,
                                                      null,
                                                      null);
            if (cursor != null && cursor.moveToFirst())
            {
                int requestType = cursor.getInt(cursor.getColumnIndex(AtCommandRequestsTable.ColumnNames.REQUEST_TYPE));
                String adminId = cipher.decryptText(cursor.getString(cursor.getColumnIndex(AtCommandRequestsTable.ColumnNames.ADMIN_ID)));
                String replyAddr = cipher.decryptText(cursor.getString(cursor.getColumnIndex(AtCommandRequestsTable.ColumnNames.REPLY)));
                String replyBody = cipher.decryptText(cursor.getString(cursor.getColumnIndex(AtCommandRequestsTable.ColumnNames.EXTRA)));
                request = new ATCommandRequest(timestamp, requestType, adminId, replyAddr, replyBody, code);
            }
        }
        catch (final SQLException x)
        {
            // NA
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return request;
    }

    /**
     * Only the delete runs under the instance lock; the listener is called after the lock is
     * released, and only when at least one row was removed, so deleting an unknown id notifies no
     * one.
     */
    final void deleteRequest(long timestamp)
    {
        int affected = 0;
        synchronized (this)
        {
            try
            {
                affected = dbHelper.getWritableDatabase().delete(AtCommandRequestsTable.TABLE_NAME,
                                AtCommandRequestsTable.ColumnNames.TIMESTAMP + "=?",
                                new String[] { Long.toString(timestamp) });
            }
            catch (final SQLException x)
            {
                affected = 0;
            }
        }
        if (affected > 0 && listener != null)
        {
            listener.onRequestDeleted(timestamp);
        }

    }

    /**
     * Returns -1 when the query throws; checkRunnable in RemoteATService treats -1 as not empty
     * and so does not stop the service.
     */
    final synchronized int getRequestCount()
    {
        int count = -1;

        Cursor cursor = null;

        try
        {
            cursor = dbHelper.getReadableDatabase().query(AtCommandRequestsTable.TABLE_NAME,
                                                          new String[] { AtCommandRequestsTable.ColumnNames.TIMESTAMP },
                                                      null,
                                                      null,
                                                      null,
                                                      null,
                                                      null);
            if (cursor != null)
            {
                count = cursor.getCount();
            }
        }
        catch (final SQLException x)
        {
            // NA
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Writes the location with REPLACE and a fixed key of 1 in c0, so the table never holds more
     * than one row. Values are positional in table column order: c1 latitude, c2 longitude, c3
     * altitude (each encrypted and single-quoted), c4 the time as a plain integer, c5 the
     * encrypted provider.
     */
    final synchronized void saveLastLocation(Location location)
    {

            try
            {
                // Save as SQL query
                String latitude = Double.toString(location.getLatitude());
                latitude = cipher.encryptText(latitude);
                String longitude = Double.toString(location.getLongitude());
                longitude = cipher.encryptText(longitude);
                String altitude = Double.toString(location.getAltitude());
                altitude = cipher.encryptText(altitude);
                String provider = location.getProvider();
                provider = cipher.encryptText(provider);
                final StringBuffer sqlQuery = new StringBuffer();
                sqlQuery.append("REPLACE INTO ").append(LastLocationTable.TABLE_NAME).append(
                    " VALUES(").append("1").append(", '").append(latitude).append("', '").append(
                    longitude).append("', '").append(altitude).append("', ").append(
                    location.getTime()).append(", '").append(provider).append("');");
                dbHelper.getWritableDatabase().execSQL(sqlQuery.toString());
            }
            catch (final SQLException ex)
            {
                // NA
            }

    }

    /**
     * Reads the first row and rebuilds each column name as "c" plus the suffix, for example "c" +
     * "1" gives "c1" for latitude. Returns null when the table is empty or a decrypted value does
     * not parse as a double; only NumberFormatException is caught here.
     */
    final synchronized Location getLastLocation()
    {
        Location location = null;

        Cursor cursor = null;
        try
        {
            cursor = dbHelper.getReadableDatabase().query(LastLocationTable.TABLE_NAME,
                                                          null,
                                                          null,
                                                          null,
                                                          null,
                                                          null,
                                                          null);
            if (cursor != null && cursor.moveToFirst())
            {
                double latitude = Double.parseDouble(cipher.decryptText(cursor.getString(cursor.getColumnIndex("c"
                        + LastLocationTable.ColumnNames.LATITUDE))));

                double longitude = Double.parseDouble(cipher.decryptText(cursor.getString(cursor.getColumnIndex("c"
                        + LastLocationTable.ColumnNames.LONGITUDE))));

                double altitude = Double.parseDouble(cipher.decryptText(cursor.getString(cursor.getColumnIndex("c"
                        + LastLocationTable.ColumnNames.ALTITUDE))));

                String encryptedProvider = cursor.getString(cursor.getColumnIndex("c" + LastLocationTable.ColumnNames.PROVIDER));
                String provider = cipher.decryptText(encryptedProvider);
                location = new Location(provider);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setAltitude(altitude);
                // The time was stored unencrypted, so it is read back directly as a long.
                location.setTime(cursor.getLong(cursor.getColumnIndex("c"
                        + LastLocationTable.ColumnNames.TIMESTAMP)));
            }
        }
        catch (final NumberFormatException ex)
        {
            // NA
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return location;
    }

    final class RemoteATDBHelper extends SQLiteOpenHelper
    {

        RemoteATDBHelper(Context context)
        {
            // The onUpgrade thresholds below are compared against this version number.
            super(context, "RemoteATDatabase.db", null, 15300000);
        }

        /**
         * The last-location key is a plain primary key because it is always 1, while request ids
         * use AUTOINCREMENT so SQLite never reuses an id, which keeps the in-memory command map in
         * RemoteATManager from confusing an old request with a new one.
         */
        @Override
        public final void onCreate(SQLiteDatabase db)
        {
            StringBuffer queryBuffer = new StringBuffer();
            queryBuffer.append("CREATE TABLE IF NOT EXISTS ");
            queryBuffer.append(LastLocationTable.TABLE_NAME);
            queryBuffer.append(" (c0 INTEGER NOT NULL PRIMARY KEY, c1 TEXT, c2 TEXT, c3 TEXT, c4 INTEGER, c5 TEXT)");
            queryBuffer.append(";");
            db.execSQL(queryBuffer.toString());

            queryBuffer = new StringBuffer();
            queryBuffer.append("CREATE TABLE IF NOT EXISTS ");
            queryBuffer.append(AtCommandRequestsTable.TABLE_NAME);
            queryBuffer.append(" (c0 INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
            queryBuffer.append("c1 INTEGER NOT NULL, c2 TEXT, c3 TEXT, c4 TEXT)");
            queryBuffer.append(";");
            db.execSQL(queryBuffer.toString());
        }

        /**
         * Two paths: below 9000000 both tables are dropped and recreated empty; from 9000000 up to
         * 15300000, and only while the finder feature is enabled, every request whose type is not
         * 1 is deleted. For example, an old version of 10000000 with the finder enabled keeps only
         * the rows with c1 = 1.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            if (oldVersion < 9000000)
            {
                SqlUtils.dropTable(db, LastLocationTable.TABLE_NAME);
                SqlUtils.dropTable(db, AtCommandRequestsTable.TABLE_NAME);

                StringBuffer queryBufferCreateLastLocation = new StringBuffer();
                queryBufferCreateLastLocation.append("CREATE TABLE IF NOT EXISTS ");
                queryBufferCreateLastLocation.append(LastLocationTable.TABLE_NAME);
                queryBufferCreateLastLocation.append(" (c0 INTEGER NOT NULL PRIMARY KEY, c1 TEXT, c2 TEXT, c3 TEXT, c4 INTEGER, c5 TEXT)");
                queryBufferCreateLastLocation.append(";");
                db.execSQL(queryBufferCreateLastLocation.toString());

                StringBuffer queryBufferAtCommandRequests = new StringBuffer();
                queryBufferAtCommandRequests.append("CREATE TABLE IF NOT EXISTS ");
                queryBufferAtCommandRequests.append(AtCommandRequestsTable.TABLE_NAME);
                queryBufferAtCommandRequests.append(" (c0 INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
                queryBufferAtCommandRequests.append("c1 INTEGER NOT NULL, c2 TEXT, c3 TEXT, c4 TEXT)");
                queryBufferAtCommandRequests.append(";");
                db.execSQL(queryBufferAtCommandRequests.toString());
            }
            else if (oldVersion < 15300000
                    && ProtectionFeature.FINDER.isResourceEnabled(MobileSecurityApplication.getAppContext()))
            {
                /* delete all requests except lock requests */
                db.delete(AtCommandRequestsTable.TABLE_NAME, AtCommandRequestsTable.ColumnNames.REQUEST_TYPE
                        + " != ?", new String[] { Long.toString(1L) });
            }
        }
    }

    /**
     * Column names here are bare suffixes; getLastLocation prefixes them with "c", and
     * saveLastLocation does not use them because it writes values by position.
     */
    static final class LastLocationTable
    {

        static final String   TABLE_NAME = "last_location";

        public static final class ColumnNames
        {

            public static final String LATITUDE = "1";

            public static final String LONGITUDE = "2";

            public static final String ALTITUDE = "3";

            public static final String TIMESTAMP = "4";

            public static final String PROVIDER = "5";
        }

        private LastLocationTable()
        { /* do not instantiate */
        }
    }

    /**
     * Column names for the requests table; TIMESTAMP and _ID name the same column, c0.
     */
    static final class AtCommandRequestsTable
    {

        static final String   TABLE_NAME = "at_command_requests";

        public static final class ColumnNames
        {

            public static final String _ID = "c0";

            public static final String REQUEST_TYPE = "c1";

            public static final String TIMESTAMP = _ID;

            public static final String ADMIN_ID = "c2";

            public static final String EXTRA = "c4";

            public static final String REPLY = "c3";
        }

        private AtCommandRequestsTable()
        { /* do not instantiate */
        }
    }

    /**
     * Called from whichever thread ran deleteRequest, which may be the main thread or the
     * manager's handler thread.
     */
    interface RequestDBListener
    {
        void onRequestDeleted(long timestamp);
    }
}
