/*
 * Keeps the app's local state in two stores: the SIP account row, reached through a content
 * provider URI, and a private SQLite database opened through OomaDataBase that holds favorites
 * plus per-account missed-call dates and terms-acceptance flags. It is a singleton, and
 * initWithAppContext must run before the other methods, since it sets the context, opens the
 * writable database and registers a ContactObserver on the contacts provider. The observer raises
 * mIsForceUpdate, so the next getFavoriteList checks every stored favorite against the contacts
 * provider, deleting or rewriting stale rows. Each database method locks on the instance and
 * returns a default (nothing, empty list, false or null) when mDb is null. Rows keyed by account
 * use the acc_id of the profile held by AccountService.
 */
package com.dortevik.office.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.contacts.ContactUtils;
import com.dortevik.office.models.Contact;
import com.dortevik.office.models.ContactDetail;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.sip.api.SipProfile;
import com.dortevik.office.sip.api.SipUri;
import com.dortevik.office.utilities.OomaLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DatabaseManager
{

  private static final String TAG = "DatabaseManager";

  private static final String BASIC_WIZARD_TAG = "BASIC";

  /**
   * Codes passed to setTCAccepted and isTCAccepted to choose which acceptance column is written or
   * read.
   */
  public static final int TC_TYPE_INBOUND = 1;
  public static final int TC_TYPE_OUTBOUND = 2;
  public static final int TC_TYPE_911 = 3;


  private static final String ACCOUNTS_TABLE_NAME = "accounts";
  private static final String AUTHORITY = "com.dortevik.office.sip.db";
  private static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME);
  private static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME + "/");

  /**
   * Marks a profile that has no stored row yet; addAccount inserts only when the id equals this
   * value.
   */
  private static final long INVALID_ID = -1;

  /**
   * Created lazily on the first getInstance call.
   */
  private static DatabaseManager instance = null;

  private SQLiteDatabase mDb;
  private Context context;
  private ContentObserver mContactObserver;
  /**
   * True means the next getFavoriteList re-resolves each stored favorite through the contacts
   * provider. initWithAppContext and ContactObserver set it; getFavoriteList and release clear it.
   */
  private boolean mIsForceUpdate = true;

  private DatabaseManager()
  {
  }

  public static DatabaseManager getInstance()
  {
    if (instance == null)
    {
      Log.d(TAG, "DatabaseManager Creating new instance of DatabaseManager");
      instance = new DatabaseManager();
    }

    return instance;
  }

  /**
   * Calling again replaces the context but keeps an already open database and observer, and always
   * re-arms the forced favorites refresh.
   */
  public void initWithAppContext(Context context)
  {
    this.context = context;
    if (mDb == null)
    {
      OomaDataBase dataBaseHelper = new OomaDataBase(context);
      mDb = dataBaseHelper.getWritableDatabase();
    }
    if (mContactObserver == null)
    {
      mContactObserver = new ContactObserver();
      context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
    }
    mIsForceUpdate = true;
  }

  /**
   * After this, every database method takes its mDb == null path until initWithAppContext runs
   * again; the context reference is kept.
   */
  public void release()
  {
    if (context != null && mContactObserver != null)
    {
      context.getContentResolver().unregisterContentObserver(mContactObserver);
      mContactObserver = null;
    }

    if (mDb != null)
    {
      mDb.close();
      mDb = null;
    }

    mIsForceUpdate = false;
  }

  /**
   * Builds the profile from the first provider row. If the cursor is null, has no rows, or reading
   * it throws, a default-constructed SipProfile is returned rather than null.
   */
  public SipProfile getAccount()
  {
    SipProfile account = new SipProfile();

    Cursor c = context.getContentResolver().query(ACCOUNT_URI, null, null, null, null);

    try
    {
      if (c != null)
      {
        if (c.getCount() > 0 && c.moveToFirst())
        {
          account = new SipProfile(c);
          Log.d(TAG, " getAccount called, account exist");
        }
      }
    }
    catch (Exception ex)
    {
      Log.d(TAG, " getAccount called, error while looping over accounts" + ex);
    }
    finally
    {
      if (c != null)
      {
        c.close();
      }
    }

    return account;
  }

  public void removeAccounts()
  {
    context.getContentResolver().delete(ACCOUNT_URI, null, null);
  }

  /**
   * Forces the wizard tag, then inserts when the profile has no id and reads the new id back from
   * the returned URI; otherwise the call goes to updateAccount and the existing id is returned.
   */
  public long addAccount(SipProfile account)
  {
    account.wizard = BASIC_WIZARD_TAG;
    long accountid = INVALID_ID;
    if (account.id == INVALID_ID)
    {
      Uri uri = context.getContentResolver().insert(ACCOUNT_URI, account.getDbContentValues());
      accountid = ContentUris.parseId(uri);
      Log.d(TAG, "addAccount acount with INVALID_ID");
    }
    else
    {
      updateAccount(account);
      accountid = account.id;
    }

    return accountid;
  }

  /**
   * A transport of 0 takes the rebuild path: all account rows are deleted and the profile is
   * inserted again. Profiles from buildSipProfile always set transport to 0, so they always go
   * this way.
   */
  public void updateAccount(final SipProfile account)
  {
    if (account.transport.intValue() == 0)
    {
      // Re-create the account and ask the SIP service to restart
      removeAccounts();
      // Resetting the id makes addAccount take its insert branch. Without it, addAccount would
      // call updateAccount again, and the two methods would recurse.
      account.id = INVALID_ID;
      account.id = addAccount(account);
      context.sendBroadcast(new Intent("com.dortevik.office.sip.service.ACTION_SIP_REQUEST_RESTART"));
    }
    else
    {
      Log.d(TAG, "updateAccount called");
      // Any other transport updates the existing row in place, addressed by its id.
      context.getContentResolver().update(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, account.id), account.getDbContentValues(),
              null, null);
    }
  }

  public SipProfile buildSipProfile(String extension, String password, String server, String realm)
  {
    SipProfile sipProfile = getAccount();

    sipProfile.display_name = extension;
    String regServer = TextUtils.isEmpty(realm) ? server : realm;
    String regUri = "sip:" + regServer;
    sipProfile.myoomaurl = OomaOfficeAPI.getInstance().getOomaUri();
    sipProfile.reg_uri = regUri;
    sipProfile.realm = "*";
    sipProfile.use_srtp = 0;
    sipProfile.scheme = "Digest";
    sipProfile.datatype = 0;
    sipProfile.transport = 0;
    sipProfile.use_hd = 0;

    sipProfile.acc_id = "<sip:" + SipUri.encodeUser(extension) + "@" + server.trim() + ">";
    sipProfile.username = extension;
    // The password is kept in the profile's data field.
    sipProfile.data = password;

    return sipProfile;
  }

  /**
   * Inserts a favorite only if no row has the same lookup key and account id. The check and the
   * insert run under the same lock, so duplicates of that pair are not added through this method.
   */
  public void addContactToFav(Contact contact, String accountID)
  {

    if (this.mDb != null)
    {
      synchronized (this)
      {

        Cursor cursor = this.mDb.query(OomaDataBase.FAVORITES_TABLE, OomaDataBase.FAVORITE_PROJECTION, OomaDataBase.LOOKUP_COLUMN + " = ? AND "
                + OomaDataBase.ACCOUNT_ID_COLUMN + " = ? ", new String[] { contact.getLookUpKey(), accountID }, null, null, null);

        boolean isContains = false;

        if (cursor != null)
        {
          isContains = cursor.moveToFirst();

          cursor.close();
        }

        if (!isContains)
        {
          ContentValues values = new ContentValues(4);
          values.put(OomaDataBase.LOOKUP_COLUMN, contact.getLookUpKey());
          values.put(OomaDataBase.CONTACT_NAME_COLUMN, contact.getName());
          values.put(OomaDataBase.ACCOUNT_ID_COLUMN, accountID);
          values.put(OomaDataBase.CONTACT_ID_COLUMN, contact.getId());

          mDb.insert(OomaDataBase.FAVORITES_TABLE, null, values);
        }
      }
    }
  }

  /**
   * Returns this account's favorites sorted by name, ignoring case. An empty list is returned when
   * there is no database or the cursor is null.
   */
  public List<Contact> getFavoriteList(String accountID)
  {
    List<Contact> list = new ArrayList<Contact>();
    if (mDb != null)
    {
      synchronized (this)
      {
        String[] selectionArgs = { accountID };

        Cursor cursor =
                mDb.query(OomaDataBase.FAVORITES_TABLE, null, OomaDataBase.ACCOUNT_ID_COLUMN + " = ?", selectionArgs, null, null, null);

        if (cursor != null)
        {
          while (cursor.moveToNext())
          {
            String lookUpKey = cursor.getString(cursor.getColumnIndex(OomaDataBase.LOOKUP_COLUMN));
            if (lookUpKey != null)
            {
              long id = cursor.getLong(cursor.getColumnIndex(OomaDataBase.CONTACT_ID_COLUMN));
              String name = cursor.getString(cursor.getColumnIndex(OomaDataBase.CONTACT_NAME_COLUMN));
              Contact contact = null;
              // Forced path: each row is looked up through its contacts lookup URI, so deleted or
              // edited contacts are reconciled here.
              if (mIsForceUpdate)
              {
                Uri uri = ContactsContract.Contacts.getLookupUri(id, lookUpKey);
                contact = ContactUtils.getFavoriteByLookUpUri(context, uri);
                String[] args = new String[] { lookUpKey };
                // The contact no longer resolves, so its rows are deleted by lookup key alone, for
                // every account, and it is left out of the result.
                if (contact == null)
                {
                  mDb.delete(OomaDataBase.FAVORITES_TABLE, OomaDataBase.LOOKUP_COLUMN + " = ? ", args);
                  continue;
                }
                else if (!lookUpKey.equals(contact.getLookUpKey()) || !name.equals(contact.getName()) || id != contact.getId())
                {
                  // The contact resolved, but its key, name or id changed since it was stored, so
                  // the row is rewritten with the current values.
                  ContentValues values = new ContentValues(3);
                  values.put(OomaDataBase.CONTACT_ID_COLUMN, contact.getId());
                  values.put(OomaDataBase.LOOKUP_COLUMN, contact.getLookUpKey());
                  values.put(OomaDataBase.CONTACT_NAME_COLUMN, contact.getName());
                  mDb.update(OomaDataBase.FAVORITES_TABLE, values, OomaDataBase.LOOKUP_COLUMN + " = ? ", args);
                }
              }
              else
              {
                // Normal path: the contact is built only from stored columns, with no provider
                // query.
                contact = new ContactDetail();
                contact.setId(id);
                contact.setLookUpKey(lookUpKey);
                contact.setName(name);
              }

              // Skips a contact already in the list, as judged by Contact.equals.
              if (!list.contains(contact))
              {
                list.add(contact);
              }

            }
          }

          cursor.close();
        }
        // Cleared even when the cursor was null; ContactObserver sets it under this same lock.
        mIsForceUpdate = false;
      }

      if (list.size() > 1)
      {
        Collections.sort(list, new Comparator<Contact>()
        {
          @Override
          public int compare(Contact c1, Contact c2)
          {

            return (c1.getName().compareToIgnoreCase(c2.getName()));
          }

        });
      }

    }
    return list;
  }

  /**
   * Runs the same two-column match as addContactToFav and reports whether any row exists.
   */
  public boolean isFavorite(String lookupid, final String accountID)
  {
    boolean isContains = false;

    if (mDb == null)
    {
      return isContains;
    }

    synchronized (this)
    {
      Cursor cursor = this.mDb.query(OomaDataBase.FAVORITES_TABLE, OomaDataBase.FAVORITE_PROJECTION, OomaDataBase.LOOKUP_COLUMN + " = ? AND "
              + OomaDataBase.ACCOUNT_ID_COLUMN + " = ? ", new String[] { lookupid, accountID }, null, null, null);

      if (cursor != null)
      {
        boolean favFound = cursor.moveToFirst();
        if (favFound)
        {
          isContains = true;
          cursor.close();
          return isContains;
        }

        cursor.close();
      }

      return isContains;

    }

  }

  /**
   * Upsert for the current account: the date is stored as epoch milliseconds.
   */
  public void setMissedCallsDate(Date lastDate)
  {
    if (mDb == null)
    {
      return;
    }

    synchronized (this)
    {
      SipProfile profile = AccountService.getInstance().getSipProfile();
      String accountId = profile.acc_id;
      ContentValues values = new ContentValues(2);
      values.put(OomaDataBase.ACCOUNT_ID_COLUMN, accountId);
      values.put(OomaDataBase.MISSED_CALLS_DATE, lastDate.getTime());

      String[] args = new String[] { accountId };

      int rows = mDb.update(OomaDataBase.ACCOUNTS_TABLE, values, OomaDataBase.ACCOUNT_ID_COLUMN + " = ?", args);

      // No row was updated, so this account has no accounts-table row yet and one is inserted.
      if (rows <= 0)
      {
        mDb.insert(OomaDataBase.ACCOUNTS_TABLE, null, values);
      }
    }

  }

  /**
   * Returns null when there is no database, the current profile has no acc_id, no row exists, or
   * the stored value is negative.
   */
  public Date getMissedCallsDate()
  {

    if (mDb == null)
    {
      return null;
    }

    synchronized (this)
    {
      String accountID = AccountService.getInstance().getSipProfile().acc_id;

      if (TextUtils.isEmpty(accountID))
      {
        return null;
      }

      String[] args = new String[] { accountID };

      Cursor cursor =
              mDb.query(OomaDataBase.ACCOUNTS_TABLE, OomaDataBase.MISSED_COUNT_PROJECTION, OomaDataBase.ACCOUNT_ID_COLUMN + " = ?", args,
                      null, null, null);

      // The -1 stays when no row is found, so the check below returns null.
      long timeStamp = -1;

      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          int columnIndex = cursor.getColumnIndex(OomaDataBase.MISSED_CALLS_DATE);
          timeStamp = cursor.getLong(columnIndex);
        }

        cursor.close();
      }

      if (timeStamp >= 0)
      {
        return new Date(timeStamp);
      }
      else
      {
        return null;
      }

    }
  }

  /**
   * Upsert that sets one acceptance flag to true for the current account; for example,
   * TC_TYPE_OUTBOUND sets only outbound_accepted. For an unknown type, only the account id is
   * written, so the method only makes sure the row exists.
   */
  public void setTCAccepted(int tcType)
  {
    if (mDb == null)
    {
      return;
    }

    synchronized (this)
    {
      SipProfile profile = AccountService.getInstance().getSipProfile();
      String accountId = profile.acc_id;
      ContentValues values = new ContentValues(2);
      values.put(OomaDataBase.ACCOUNT_ID_COLUMN, accountId);

      switch (tcType)
      {
        case TC_TYPE_INBOUND:
          values.put(OomaDataBase.TC_INBOUND_ACCEPTED, true);
          break;
        case TC_TYPE_OUTBOUND:
          values.put(OomaDataBase.TC_OUTBOUND_ACCEPTED, true);
          break;
        case TC_TYPE_911:
          values.put(OomaDataBase.TC_911_ACCEPTED, true);
          break;
      }

      String[] args = new String[] { accountId };

      int rows = mDb.update(OomaDataBase.ACCOUNTS_TABLE, values, OomaDataBase.ACCOUNT_ID_COLUMN + " = ?", args);

      if (rows <= 0)
      {
        mDb.insert(OomaDataBase.ACCOUNTS_TABLE, null, values);
      }
    }
  }

  /**
   * Reads one acceptance flag. If AccountService's profile has no acc_id, it falls back to the
   * account stored through the provider, and returns false if that is empty too.
   */
  public boolean isTCAccepted(int tcType)
  {
    if (mDb == null)
    {
      return false;
    }

    synchronized (this)
    {
      SipProfile profile = AccountService.getInstance().getSipProfile();
      String accountID = profile.acc_id;

      if (TextUtils.isEmpty(accountID))
      {
        accountID = getAccount().acc_id;
        if (TextUtils.isEmpty(accountID))
        {
          return false;
        }
      }

      String[] args = new String[] { accountID };

      Cursor cursor = null;
      String[] projection = null;
      String columnName = "";
      switch (tcType)
      {
        case TC_TYPE_INBOUND:
          projection = OomaDataBase.TC_INBOUND_ACCEPTED_PROJECTION;
          columnName = OomaDataBase.TC_INBOUND_ACCEPTED;
          break;
        case TC_TYPE_OUTBOUND:
          projection = OomaDataBase.TC_OUTBOUND_ACCEPTED_PROJECTION;
          columnName = OomaDataBase.TC_OUTBOUND_ACCEPTED;
          break;
        case TC_TYPE_911:
          projection = OomaDataBase.TC_911_ACCEPTED_PROJECTION;
          columnName = OomaDataBase.TC_911_ACCEPTED;
          break;
      }

      // An unknown tcType leaves projection null, so no query runs and the result is false.
      if (projection != null)
      {
        cursor = mDb.query(OomaDataBase.ACCOUNTS_TABLE, projection, OomaDataBase.ACCOUNT_ID_COLUMN + " = ?", args, null, null, null);
      }

      boolean accepted = false;

      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          int columnIndex = cursor.getColumnIndex(columnName);
          // The stored boolean is read as an integer; any value above 0 counts as accepted.
          accepted = cursor.getInt(columnIndex) > 0;
        }

        cursor.close();
      }

      return accepted;
    }
  }

  /**
   * Sets all three flags to false for the given account. It only updates, so an account with no
   * row stays without one.
   */
  public void clearTCacceptance(String accountID)
  {
    if (mDb == null)
    {
      return;
    }

    if (TextUtils.isEmpty(accountID))
    {
      OomaLog.e("clearTCacceptance:: account id is empty!!");
      return;
    }

    synchronized (this)
    {
      ContentValues values = new ContentValues(3);

      values.put(OomaDataBase.TC_911_ACCEPTED, false);
      values.put(OomaDataBase.TC_INBOUND_ACCEPTED, false);
      values.put(OomaDataBase.TC_OUTBOUND_ACCEPTED, false);

      String[] args = new String[] { accountID };

      mDb.update(OomaDataBase.ACCOUNTS_TABLE, values, OomaDataBase.ACCOUNT_ID_COLUMN + " = ?", args);
    }

  }

  /**
   * Deletes only this account's row for the contact, unlike the stale-row cleanup in
   * getFavoriteList, which matches on the lookup key alone.
   */
  public void removeFavorite(String accountID, Contact fav)
  {
    if (mDb == null)
    {
      return;
    }

    synchronized (this)
    {
      String[] args = new String[] { fav.getLookUpKey(), accountID };

      mDb.delete(OomaDataBase.FAVORITES_TABLE, OomaDataBase.LOOKUP_COLUMN + " = ? AND " + OomaDataBase.ACCOUNT_ID_COLUMN + " = ? ", args);

    }
  }

  /**
   * Watches the contacts provider and its descendants. On any change it clears Picasso's cache so
   * contact images reload, and arms the forced favorites refresh.
   */
  public class ContactObserver extends ContentObserver
  {

    public ContactObserver()
    {
      // With a null Handler, onChange is delivered directly instead of being posted to a Looper.
      super(null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri)
    {
      super.onChange(selfChange);
      PicassoTools.clearCache(Picasso.with(context));
      // Taken under the lock, so a getFavoriteList under way cannot clear this notice afterwards.
      synchronized (DatabaseManager.this)
      {
        mIsForceUpdate = true;
      }
    }

  }

}
