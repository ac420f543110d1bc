package com.telteno.ms.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This extends the SQLiteOpenHelper class, to help return Update information objects
 * by encapsulating the code
 */
class FsmsUpdateInformationDatabaseHelper
extends SQLiteOpenHelper
{
  // //////////////////////////////////////////////////
  //
  // static members
  //
  // //////////////////////////////////////////////////
  private final static String DATABASE_NAME = "FsmsUpdateInformation.db";

  /**
   * This is the Version. Change it when table structures change.
   * 
   * Act to change the table by responding to this in onUpgrade
   */
  private final static int DATABASE_VERSION = 3;

  // //////////////////////////////////////////////////
  //
  // private members
  //
  // //////////////////////////////////////////////////
  private final Context context;

  // //////////////////////////////////////////////////
  //
  // private helpers
  //
  // //////////////////////////////////////////////////

  /**
   * 
   * @param context
   */
  FsmsUpdateInformationDatabaseHelper(final Context context)
  {
    this(context, DATABASE_NAME);
  }

  /**
   * @param context
   * @param DATABASE_NAME
   */
  private FsmsUpdateInformationDatabaseHelper(final Context context, final String DATABASE_NAME)
  {
    // A version above the one stored on the device triggers onUpgrade on first open.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    this.context = context;
  }

  // //////////////////////////////////////////////////
  //
  // overrides
  //
  // //////////////////////////////////////////////////
  @Override
  public void onCreate(final SQLiteDatabase database)
  {
    // IF NOT EXISTS keeps these statements harmless if the tables are already there.
    database.execSQL("CREATE TABLE IF NOT EXISTS infoxml (info_xml_keys TEXT,info_xml_values TEXT);");
    database.execSQL("CREATE TABLE IF NOT EXISTS promotionmessaging (promotion_messaging_keys TEXT,promotion_messaging_values TEXT);");
  }

  @Override
  public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion)
  {
    InfoXmlDatabaseUpgradeManager.upgrade(this.context, database, oldVersion, newVersion);
  }

  // //////////////////////////////////////////////////
  //
  // methods
  //
  // //////////////////////////////////////////////////
  /**
   * Replaces table content with data from translation table
   * 
   * @param database
   * @param translation
   * @return
   */
  public static boolean replaceTable(
      final SQLiteDatabase database,
      Hashtable<String, String> translation,
      String tableName,
      String keysColumn,
      String valuesColumn)
  {
    boolean result = false;
    // Null or empty input returns false and leaves the existing table intact.
    if (translation != null && !translation.isEmpty())
    {
      database.beginTransaction();
      try
      {
        // Drop, recreate and inserts run in one transaction, so any failed insert rolls back to
        // the old table.
        database.execSQL("DROP TABLE IF EXISTS " + tableName);
        database.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" ("+keysColumn+" TEXT,"+valuesColumn+" TEXT);");
        Enumeration<String> keys = translation.keys();
        ContentValues values = new ContentValues();
        result = true;
        while (keys.hasMoreElements())
        {
          final String key = keys.nextElement();
          final String value = translation.get(key);
          values.put(keysColumn, key);
          values.put(valuesColumn, value);
          final long id = database.insert(tableName, null, values);
          // insert returns -1 on failure; stopping here keeps the transaction unmarked so nothing
          // is committed.
          if (-1 == id)
          {
            result = false;
            break;
          }
        }
        if (result)
        {
          database.setTransactionSuccessful();
        }
      } catch (final SQLException exception)
      {
        result = false;
      } finally
      {
        // The transaction is committed only if it was marked successful.
        database.endTransaction();
      }
    }
    return result;
  }

  /**
   * Clear table content
   * 
   * @param database
   */
  public static boolean clearTable(final SQLiteDatabase database, String tableName)
  {
    boolean result = false;
    database.beginTransaction();
    try
    {
      result = true;
      // The row count is ignored; clearing an already empty table still returns true.
      database.delete(tableName, null, null);
      database.setTransactionSuccessful();
    } catch (final SQLException exception)
    {
      result = false;
    } finally
    {
      // The transaction is committed only if it was marked successful.
      database.endTransaction();
    }
    return result;
  }
}
