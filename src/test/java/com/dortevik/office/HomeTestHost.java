/*
 * Shared setup for screen tests: a local ApiServer with a logged-in account whose terms are marked
 * accepted, an optional SIP service binder for bindService, and an in-memory contacts provider.
 * Tests call login or loginWithSip in setUp, keep the returned server and pass it to logout in
 * tearDown. deviceContacts fills the tables that Contacts answers queries from. idleUntil lets
 * worker threads and the main looper take turns until a condition holds.
 */
package com.dortevik.office;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.ServiceManager;
import com.dortevik.office.sip.service.SipService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** The host's part for screen tests: a logged-in account, the SIP binder and the device's contacts. */
public class HomeTestHost {

    /** Runs posted work until done holds (worker threads and tasks post back to the main looper). */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // Each round sleeps 20 ms of real time for worker threads and then advances the main
        // looper 20 ms, so 400 rounds cap the wait near 8 s. It returns silently on timeout, so
        // callers assert afterwards.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Logs in to the API stand-in on 127.0.0.1 and accepts the terms as TermsActivity leaves them. */
    public static ApiServer login(String extension, String password) throws Exception {
        ApiServer server = ApiServer.start(0);
        // The port is read back from the started server and becomes the client's base URI, so
        // every API call in the test reaches this server.
        OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + server.getPort());
        AccountService.getInstance().login("6505550100", password, extension);
        // The three database flags plus the account's own flag are needed together; with all four
        // set, the screens treat the terms as accepted.
        DatabaseManager.getInstance().setTCAccepted(DatabaseManager.TC_TYPE_INBOUND);
        DatabaseManager.getInstance().setTCAccepted(DatabaseManager.TC_TYPE_OUTBOUND);
        DatabaseManager.getInstance().setTCAccepted(DatabaseManager.TC_TYPE_911);
        AccountService.getInstance().setTCAccepted();
        return server;
    }

    /** Logs in as 101 (outbound on, terms accepted) and hands bindService the SIP stand-in's binder. */
    public static ApiServer loginWithSip() throws Exception {
        ApiServer server = login("101", "office101pass");
        Application app = RuntimeEnvironment.getApplication();
        // create runs the service's onCreate; its binder is then what any bindService for
        // SipService in the application receives.
        SipService service = Robolectric.buildService(SipService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                service.onBind(new Intent(app, SipService.class)));
        return server;
    }

    /** Logs out as the app does (its singletons outlive a test) and stops the API stand-in. */
    public static void logout(ApiServer server) {
        ServiceManager.releaseServices(RuntimeEnvironment.getApplication());
        server.stop();
    }

    /** Fills the device's contacts, each given as "id|name|lookup key|mobile number". */
    public static void deviceContacts(String... contacts) {
        // setupContentProvider builds a new provider, whose onCreate opens new tables, and
        // registers it under the contacts authority, so each call starts from empty tables.
        Contacts provider = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        for (String contact : contacts) {
            // The bar is escaped because split takes a regular expression; a string with fewer
            // than four fields throws ArrayIndexOutOfBoundsException.
            String[] f = contact.split("\\|");
            // Writes go straight to the provider's database; the contact row and its mobile-number
            // data row are tied by the lookup key, which is the column that phone_lookup joins on.
            provider.mDb.execSQL("INSERT INTO contacts VALUES (?, ?, ?)", new Object[] {f[0], f[1], f[2]});
            provider.mDb.execSQL("INSERT INTO data (lookup, mimetype, data1, data2) VALUES (?, ?, ?, ?)",
                    new Object[] {f[2], Phone.CONTENT_ITEM_TYPE, f[3], Phone.TYPE_MOBILE});
        }
    }

    /** Stands in for the contacts provider: contacts, filter, lookup, phone lookup and data queries. */
    public static class Contacts extends ContentProvider {
        /**
         * Package-private so deviceContacts can insert rows directly, bypassing insert.
         */
        SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so the rows live only as long as this
            // provider instance.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT)");
            mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, mimetype TEXT,"
                    + " data1 TEXT, data2 INTEGER, data3 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Routes on the URI's path segments under the contacts authority; a path that matches
            // no branch gets a null cursor.
            List<String> path = uri.getPathSegments();
            if (path.get(0).equals("data")) {
                // "data" queries pass through unchanged to the data table.
                return mDb.query("data", projection, selection, args, null, null, sort);
            }
            if (path.get(0).equals("phone_lookup")) {
                // "phone_lookup/<number>" returns joined rows under the column names phone lookups
                // read. The LIKE matches stored numbers that end with the asked number, so asking
                // for 5550100 finds 6505550100.
                return mDb.rawQuery("SELECT c._id AS _id, display_name, c.lookup AS lookup, data1 AS number,"
                        + " data2 AS type, data3 AS label FROM contacts c JOIN data d ON c.lookup = d.lookup"
                        + " WHERE data1 LIKE '%' || ?", new String[] {path.get(1)});
            }
            // Any other one-segment path, such as "contacts", lists the contacts table with the
            // caller's selection.
            if (path.size() == 1) {
                return mDb.query("contacts", projection, selection, args, null, null, sort);
            }
            if (path.get(1).equals("filter")) {
                // "contacts/filter/<text>" keeps the caller's selection and adds a substring match
                // on display_name.
                return mDb.query("contacts", projection, "(" + selection + ") AND display_name LIKE ?",
                        new String[] {"%" + path.get(2) + "%"}, null, null, sort);
            }
            if (path.get(1).equals("lookup") && path.size() == 4) {
                // "contacts/lookup/<key>/<id>" matches on the key alone; the id segment is not
                // used.
                return mDb.query("contacts", projection, "lookup = ?", new String[] {path.get(2)}, null, null, sort);
            }
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Nothing is written through this provider; getType and the write methods below return
            // null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
