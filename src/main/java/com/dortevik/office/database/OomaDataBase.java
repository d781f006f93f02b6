/*
 * Defines the schema of the local SQLite file used by DatabaseManager: a favorites table (lookup
 * key, name, account id, contact id) and an accounts table (account id, missed-call date, three
 * acceptance flags). A fresh install gets the current layout from onCreate. Older files are
 * brought up to date by onUpgrade, whose switch cases fall through so every later step also runs.
 */
package com.dortevik.office.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OomaDataBase extends SQLiteOpenHelper
{

  private static final String DATABASE_NAME = "database.db";
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade with the file's stored version.
   */
  private static final int VERSION = 4;
  public static final String FAVORITES_TABLE = "favorites";
  public static final String ACCOUNTS_TABLE = "accounts";
  public static final String LOOKUP_COLUMN = "lookup";
  public static final String CONTACT_NAME_COLUMN = "contact_name";
  public static final String ACCOUNT_ID_COLUMN = "account_id";
  public static final String MISSED_CALLS_DATE = "missed_date";
  public static final String CONTACT_ID_COLUMN = "contact_id";
  public static final String TC_INBOUND_ACCEPTED = "inbound_accepted";
  public static final String TC_OUTBOUND_ACCEPTED = "outbound_accepted";
  public static final String TC_911_ACCEPTED = "accepted_911";
  /**
   * Used only while the favorites table is rebuilt during the upgrade from versions below 4.
   */
  private static final String TEMP_TABLE = "temporary";

  /**
   * Single-column projections, so DatabaseManager reads exactly the column it looks up by name.
   */
  public static final String[] MISSED_COUNT_PROJECTION = new String[] { MISSED_CALLS_DATE };
  public static final String[] TC_INBOUND_ACCEPTED_PROJECTION = new String[] { TC_INBOUND_ACCEPTED };
  public static final String[] TC_OUTBOUND_ACCEPTED_PROJECTION = new String[] { TC_OUTBOUND_ACCEPTED };
  public static final String[] TC_911_ACCEPTED_PROJECTION = new String[] { TC_911_ACCEPTED };
  public static final String[] FAVORITE_PROJECTION = new String[] { LOOKUP_COLUMN, CONTACT_NAME_COLUMN, ACCOUNT_ID_COLUMN, CONTACT_ID_COLUMN };

  private static final String DATABASE_CREATE_FAVORITE = "create table if not exists " + FAVORITES_TABLE
          + " (lookup text, contact_name text, account_id text, contact_id long)";

  private static final String DATABASE_CREATE_TEMP = "create table if not exists " + TEMP_TABLE
          + " (lookup text, contact_name text, account_id text, contact_id long)";


  /**
   * Holds at most what DatabaseManager's upserts create, keyed by account_id.
   */
  private static final String DATABASE_CREATE_ACCOUNT = "create table if not exists " + ACCOUNTS_TABLE
          + " (account_id string, missed_date long, inbound_accepted boolean, outbound_accepted boolean, accepted_911 boolean)";




  public OomaDataBase(Context context)
  {
    super(context, DATABASE_NAME, null, VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    db.execSQL(DATABASE_CREATE_FAVORITE);
    db.execSQL(DATABASE_CREATE_ACCOUNT);
  }

  /**
   * Cases fall through. Old version 1 takes default, creates accounts with all columns, skips the
   * alters, and rebuilds favorites. Version 2 adds the three flags, then rebuilds. Version 3 only
   * rebuilds.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    //versions that don't support new tables
    switch (oldVersion)
    {
      default:
        if (oldVersion < 2)
        {
          db.execSQL(DATABASE_CREATE_ACCOUNT);
        }
      case 2:
        // A freshly created accounts table already has these columns
        if (oldVersion == 2)
        {
          db.execSQL("alter table " + ACCOUNTS_TABLE + " add column " + TC_INBOUND_ACCEPTED + " boolean;");
          db.execSQL("alter table " + ACCOUNTS_TABLE + " add column " + TC_OUTBOUND_ACCEPTED + " boolean;");
          db.execSQL("alter table " + ACCOUNTS_TABLE + " add column " + TC_911_ACCEPTED + " boolean;");
        }
      case 3:
        if (oldVersion < 4)
        {
          // Copy, drop and rename commit together, so a failure leaves the old favorites table as
          // it was.
          db.beginTransaction();
          try
          {
            db.execSQL(DATABASE_CREATE_TEMP);
            // Casts the three key columns to text, matching the text column types of the rebuilt
            // table.
            db.execSQL("insert into " + TEMP_TABLE + " select cast(" + LOOKUP_COLUMN + " as text), cast(" + CONTACT_NAME_COLUMN
                    + " as text), cast(" + ACCOUNT_ID_COLUMN + " as text), " + CONTACT_ID_COLUMN + " from " + FAVORITES_TABLE);
            db.execSQL("drop table " + FAVORITES_TABLE);
            db.execSQL("alter table " + TEMP_TABLE + " rename to " + FAVORITES_TABLE);
            db.setTransactionSuccessful();
          }
          finally
          {
            db.endTransaction();
          }

        }
        break;
    }

  }
}
