/*
 * Drives the contact details screen under Robolectric, after a SIP login against a server set up
 * by HomeTestHost. Each contact arrives in an intent, the way the contacts list or the call log
 * list hands it over. The tests cover three things: calling from the number header, replacing the
 * shown entry with newIntent and then cycling the activity through stop and restart, and removing
 * a stored favorite with the star menu item. Each test keeps the server in mServer so that the
 * @After method can log out through it.
 */
package com.dortevik.office.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortevik.office.HomeTestHost;
import com.dortevik.office.R;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.incall.NewOomaCallActivity;
import com.dortevik.office.models.ContactDetail;
import com.dortevik.office.models.Number;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.sip.api.SipCallSession;
import com.dortevik.office.sip.service.SipService;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsOfficeTest {

    private ApiServer mServer;

    @After
    public void logout() {
        HomeTestHost.logout(mServer);
    }

    @Test
    public void tappingTheContactsPhoneRowCallsIt() throws Exception {
        // The device contact has the same id, name and lookup key as the entry below, so the
        // screen can find the number there even though the intent carries none.
        HomeTestHost.deviceContacts("1|Ann Lee|ann-key|(650) 555-1201");
        mServer = HomeTestHost.loginWithSip();
        // As the contacts list hands it over: id, name and lookup key, no numbers
        ContactDetail ann = new ContactDetail();
        ann.setId(1);
        ann.setName("Ann Lee");
        ann.setLookUpKey("ann-key");
        Application app = RuntimeEnvironment.getApplication();
        ContactDetailsOffice details = Robolectric.buildActivity(ContactDetailsOffice.class,
                new Intent(app, ContactDetailsOffice.class).putExtra(ContactsFragment.CONTACT_EXTRA, ann)).setup().get();
        ListView list = (ListView) details.findViewById(R.id.contact_number_list);
        // The number loads asynchronously, so the test idles until the list gains the single
        // header view that holds the phone row.
        HomeTestHost.idleUntil(() -> list.getHeaderViewsCount() == 1);

        ViewGroup header = (ViewGroup) list.getAdapter().getView(0, null, list);
        // Clicking the header's first child, the phone row, places the call, and the intent it
        // starts must open the call screen.
        header.getChildAt(0).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(NewOomaCallActivity.class.getName(), call.getComponent().getClassName());
        SipCallSession session = call.getParcelableExtra(SipService.EXTRA_CALL_INFO);
        // The device number's parentheses, space and hyphen are stripped, so only its ten digits
        // reach the remote contact.
        assertEquals("<sip:6505551201@127.0.0.1>", session.getRemoteContact());
    }

    @Test
    public void aNewEntryWithoutCallsShowsNoCallsOfTheEntryBefore() throws Exception {
        mServer = HomeTestHost.loginWithSip();
        ActivityController<ContactDetailsOffice> details =
                Robolectric.buildActivity(ContactDetailsOffice.class, entry("6505551201", 2)).setup();
        details.newIntent(entry("6505551202", 0));
        assertEquals(1, ((ListView) details.get().findViewById(R.id.contact_number_list)).getCount());
    }

    @Test
    public void afterANewEntryAndAStopTheNewEntrysCallsStay() throws Exception {
        HomeTestHost.deviceContacts("1|Ann Lee|ann-key|6505551201");
        mServer = HomeTestHost.loginWithSip();
        ActivityController<ContactDetailsOffice> details =
                Robolectric.buildActivity(ContactDetailsOffice.class, entry("6505551201", 2)).setup();
        details.newIntent(entry("6505551201", 1));
        // AsyncTask work now runs inline on the calling thread, so the reload started by the
        // restart finishes within the lifecycle calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screen reloads the device contact: its number in the header, then the calls
        details.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The two rows are the reloaded number header and the single call of the newer entry, not
        // the two calls of the first entry.
        assertEquals(2, ((ListView) details.get().findViewById(R.id.contact_number_list)).getCount());
    }

    @Test
    public void aStoredFavoriteWithItsNumberIsRemovedByTheStar() throws Exception {
        mServer = HomeTestHost.loginWithSip();
        // AsyncTask work runs inline here, so any task the screen starts during setup completes
        // before the star is clicked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String account = AccountService.getInstance().getSipProfile().acc_id;
        // The favorite is stored under the logged-in SIP account's id, which is the same key
        // isFavorite is asked with below.
        DatabaseManager.getInstance().addContactToFav(entry("6505551201", 0).getParcelableExtra("contact_extra"), account);
        ContactDetailsOffice details =
                Robolectric.buildActivity(ContactDetailsOffice.class, entry("6505551201", 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(details).clickMenuItem(R.id.contact_details_fav);
        // Removal does not finish within the click, so the test idles until the lookup key is no
        // longer a favorite for the account.
        HomeTestHost.idleUntil(() -> !DatabaseManager.getInstance().isFavorite("ann-key", account));
        assertFalse(DatabaseManager.getInstance().isFavorite("ann-key", account));
    }

    /** A call log entry as the call log list hands it over: Ann with the number, and the calls as JSON. */
    private static Intent entry(String number, int calls) {
        ContactDetail ann = new ContactDetail();
        ann.setId(1);
        ann.setName("Ann Lee");
        ann.setLookUpKey("ann-key");
        Number mobile = new Number(0);
        mobile.setNumber(number);
        ann.setNumbers(new ArrayList<>(Collections.singletonList(mobile)));
        // The start time is the current date as Gson serializes it by default: a quoted string
        // that is inserted directly into the JSON.
        String call = "{type: 'incoming', duration: 60, start_time: " + new Gson().toJson(new Date()) + "}";
        // With calls = 2 the extra is "[c,c]", two copies joined by a comma. With 0 the extra is
        // null rather than "[]".
        return new Intent(RuntimeEnvironment.getApplication(), ContactDetailsOffice.class)
                .putExtra("contact_call_logs", calls == 0 ? null : "[" + String.join(",", Collections.nCopies(calls, call)) + "]")
                .putExtra(ContactsFragment.CONTACT_EXTRA, ann);
    }
}
