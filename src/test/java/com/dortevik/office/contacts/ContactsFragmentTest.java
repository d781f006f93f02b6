/*
 * Logs in, opens the contacts tab of HomeActivity over three device contacts, and then types into
 * the toolbar search view. It checks that the list is ordered by name and filtered by the query.
 * The list fills asynchronously, so every check first idles until the expected count is reached.
 */
package com.dortevik.office.contacts;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortevik.office.HomeTestHost;
import com.dortevik.office.R;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.models.Contact;
import com.dortevik.office.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    private ApiServer mServer;

    @After
    public void logout() {
        HomeTestHost.logout(mServer);
    }

    /**
     * Reads the name from the Contact object the adapter holds at that position, not from the
     * row's text.
     */
    private static String name(ListView list, int position) {
        return ((Contact) list.getAdapter().getItem(position)).getName();
    }

    @Test
    public void listsTheDeviceContactsAndTheSearchFiltersThem() throws Exception {
        HomeTestHost.deviceContacts("1|dana Hanes|dana-key|6505551203", "2|Bob Stone|bob-key|6505551202",
                "3|Ann Lee|ann-key|6505551201");
        mServer = HomeTestHost.loginWithSip();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drawer CALL, then the contacts tab
        ((ListView) home.findViewById(R.id.navigation_menu_list)).performItemClick(null, 1, 1);
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.ooma_home_sliding_tabs)).getChildAt(0)).getChildAt(1).performClick();
        HomeTestHost.idleUntil(() -> home.findViewById(R.id.contacts_list_view) != null);
        ListView list = (ListView) home.findViewById(R.id.contacts_list_view);
        HomeTestHost.idleUntil(() -> list.getCount() == 3);
        assertEquals(3, list.getCount());
        assertEquals("Ann Lee", name(list, 0));
        // The entry that starts with a lowercase d sorts after the one that starts with B, so the
        // ordering ignores case.
        assertEquals("dana Hanes", name(list, 2));

        Toolbar toolbar = (Toolbar) home.findViewById(R.id.ooma_home_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search_view).getActionView();
        // Matching ignores case. "an" is found in the first name only once it is lowercased, and
        // it is found twice in the lowercase-d entry. The other name has no match, so two rows
        // remain and they keep their order. Passing false sets the text without submitting the
        // query.
        search.setQuery("an", false);
        HomeTestHost.idleUntil(() -> list.getCount() == 2);
        assertEquals(2, list.getCount());
        assertEquals("Ann Lee", name(list, 0));
        assertEquals("dana Hanes", name(list, 1));
    }
}
