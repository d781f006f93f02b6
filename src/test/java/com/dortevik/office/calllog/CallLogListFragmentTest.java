/*
 * Tests the call log lists in the home screen and in CallHistoryActivity against a local
 * ApiServer, logged in as 101 by HomeTestHost before each test and logged out after. The lists
 * fill from worker threads that post back to the main looper, so each test waits with idleUntil.
 * rows, page and list find a tab by the call log type argument of its fragment, and return 0 or
 * null until the tab exists. The last test switches to extension 102 and refreshes, checking that
 * the new rows reach the adapter only through the list's notification.
 */
package com.dortevik.office.calllog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortevik.office.HomeTestHost;
import com.dortevik.office.R;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.contacts.ContactDetailsOffice;
import com.dortevik.office.models.Contact;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CallLogListFragmentTest {

    private ApiServer mServer;

    @Before
    public void logIn() throws Exception {
        mServer = HomeTestHost.login("101", "office101pass");
    }

    @After
    public void logOut() {
        HomeTestHost.logout(mServer);
    }

    @Test
    public void callLogTabListsTheServersCallsAndDetailsGiveTheDefaultType() throws Exception {
        // Contact lookups need a provider under the contacts authority; this one returns empty
        // cursors, so no call matches a contact.
        Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView menu = (ListView) home.findViewById(R.id.navigation_menu_list);
        // Drawer item 1 shows the tabbed home pages.
        menu.performItemClick(menu.getChildAt(1), 1, 0);
        // The tab views sit in the first child of the sliding tabs layout, and index 2 is the call
        // log tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.ooma_home_sliding_tabs)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        // The server holds four calls for 101; idleUntil lets the worker fetch them and post the
        // rows.
        HomeTestHost.idleUntil(() -> rows(home) == 4);
        assertEquals(4, rows(home));

        // Newest first: 4155550177 is no contact and no extension, so it has no phone type.
        View row = ((ListView) home.findViewById(R.id.call_log_list)).getChildAt(0);
        // The row is tapped first, as a user would, before its details action is clicked.
        row.performClick();
        row.findViewById(R.id.call_log_item_action_details).performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactDetailsOffice.class.getName(), details.getComponent().getClassName());
        Contact contact = details.getParcelableExtra("contact_extra");
        assertEquals("4155550177", contact.getNumbers().get(0).getNumber());
        // A number with no contact and no extension gets the default phone type text.
        assertEquals(home.getString(R.string.contact_details_default_phone_type), contact.getNumbers().get(0).getPhoneType());
    }

    private static int rows(HomeActivity home) {
        ListView list = (ListView) home.findViewById(R.id.call_log_list);
        // Stays 0 until the tab's list has been inflated, so the wait does not stop on a null.
        return list == null ? 0 : list.getCount();
    }

    @Test
    public void missedTabShowsOnlyMissedCalls() throws Exception {
        CallHistoryActivity history = Robolectric.buildActivity(CallHistoryActivity.class).setup().get();
        ((ViewPager) history.findViewById(R.id.call_history_view_pager)).setCurrentItem(3);
        // Moving the pager to page 3 makes it create the missed page; the wait holds until that
        // page's list shows the two missed calls.
        HomeTestHost.idleUntil(() -> list(history, "missed") != null && list(history, "missed").getCount() == 2);

        ListView missed = list(history, "missed");
        assertEquals(2, missed.getCount());
        for (int i = 0; i < 2; i++) {
            GroupedItem item = (GroupedItem) missed.getItemAtPosition(i);
            // Rows are grouped, and the latest call of each group must be a missed one.
            assertEquals("missed", item.getLatestCallLog().getType());
        }
    }

    @Test
    public void refreshedRowsReachTheAdapterOnlyWithTheListsNotification() throws Exception {
        CallHistoryActivity history = Robolectric.buildActivity(CallHistoryActivity.class).setup().get();
        HomeTestHost.idleUntil(() -> list(history, "all") != null && list(history, "all").getCount() == 4);

        // A layout pass measures the list; extension 102 has one call, and a swipe's refresh worker
        // ends before the pass lays the list out and before the main looper runs.
        ListView list = list(history, "all");
        // forceLayout and an exact measure at the list's current size leave it between the measure
        // and the layout of one pass.
        list.forceLayout();
        list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
        // After logging in as 102, the refresh fetches that extension's single call.
        AccountService.getInstance().login("6505550100", "office102pass", "102");
        CallLogListFragment all = (CallLogListFragment) page(history, "all");
        // onRefresh, as a swipe triggers it, starts the worker kept in mCallLogsUpdateTask; the
        // private field is read by name so the test can join it.
        all.onRefresh();
        Field task = CallLogListFragment.class.getDeclaredField("mCallLogsUpdateTask");
        task.setAccessible(true);
        ((Thread) task.get(all)).join();
        // The layout pass runs before the main looper does. ListView throws during layout if its
        // adapter's count changed without a notification, so the adapter must still report the old
        // 4 rows.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals(4, list.getAdapter().getCount());
        // Once the main looper runs the posted notification, the list shows the single call.
        HomeTestHost.idleUntil(() -> list.getCount() == 1);
        assertEquals(1, list.getCount());
    }

    private static Fragment page(CallHistoryActivity history, String type) {
        for (Fragment page : history.getSupportFragmentManager().getFragments()) {
            // Pages are told apart by their EXTRA_CALL_LOG_TYPE argument; the result is null until
            // a page of that type has been created.
            if (type.equals(page.getArguments().getString(CallLogListFragment.EXTRA_CALL_LOG_TYPE))) {
                return page;
            }
        }
        return null;
    }

    private static ListView list(CallHistoryActivity history, String type) {
        Fragment page = page(history, type);
        return page == null ? null : (ListView) page.getView().findViewById(R.id.call_log_list);
    }

    /** The host's part: a device always has a contacts provider; this one holds no contacts. */
    public static class NoContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Every query returns an empty cursor with the requested columns, so callers see no
            // contacts rather than a null cursor.
            return new MatrixCursor(columns);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
