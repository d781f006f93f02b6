// Stands in for the SIP library's account provider: serves content://com.dortevik.office.sip.db/accounts
// and /accounts/<id> from its own SQLite file, one SipProfile per row.
package com.dortevik.office.sip.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DBProvider extends ContentProvider {

    public static final String AUTHORITY = "com.dortevik.office.sip.db";
    public static final Uri ACCOUNTS_URI = Uri.parse("content://" + AUTHORITY + "/accounts");

    private static final String DATABASE_NAME = "sip_accounts.db";
    private static final String TABLE = "accounts";
    private static final int ACCOUNTS = 1;
    private static final int ACCOUNT_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "accounts", ACCOUNTS);
        MATCHER.addURI(AUTHORITY, "accounts/#", ACCOUNT_ID);
    }

    private SQLiteOpenHelper mHelper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Columns named as the SipProfile fields
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, wizard TEXT,"
                    + " display_name TEXT, myoomaurl TEXT, reg_uri TEXT, realm TEXT, use_srtp INTEGER,"
                    + " scheme TEXT, datatype INTEGER, transport INTEGER, use_hd INTEGER, acc_id TEXT,"
                    + " username TEXT, data TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new Helper(getContext());
        return true;
    }

    /** The selection narrowed to the row of an accounts/<id> URI. */
    private static String where(Uri uri, String selection) {
        return match(uri) == ACCOUNT_ID ? DatabaseUtils.concatenateWhere(selection, "id = ?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return match(uri) == ACCOUNT_ID
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
                : selectionArgs;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return match(uri) == ACCOUNT_ID ? "vnd.android.cursor.item/vnd." + AUTHORITY + ".account"
                : "vnd.android.cursor.dir/vnd." + AUTHORITY + ".account";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = mHelper.getWritableDatabase().insert(TABLE, null, values);
        return rowId < 0 ? null : ContentUris.withAppendedId(ACCOUNTS_URI, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
    }
}
