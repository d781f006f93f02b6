/*
 * Exercises the favourites tab of HomeActivity after a SIP login. The tests cover picking a
 * contact through the add button and its SelectContactsActivity result, rebuilding the fragment's
 * view by detach and attach, and leaving the screen while a favourite's number lookup is still
 * pending. The favorites() helper opens the tab and waits until the view with id 666 exists, which
 * the tests click as the add button. Favourites are stored in and read from DatabaseManager under
 * the logged-in SIP account's id. mServer is kept so that @After can log out.
 */
package com.dortevik.office.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.dortevik.office.HomeTestHost;
import com.dortevik.office.R;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.contacts.SelectContactsActivity;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.models.Contact;
import com.dortevik.office.models.ContactDetail;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavListFragmentTest {

    private ApiServer mServer;

    @After
    public void logout() {
        HomeTestHost.logout(mServer);
    }

    @Test
    public void aContactPickedWithTheAddButtonBecomesAFavorite() throws Exception {
        HomeTestHost.deviceContacts("1|Ann Lee|ann-key|6505551201", "2|Bob Stone|bob-key|6505551202");
        mServer = HomeTestHost.loginWithSip();
        HomeActivity home = favorites().get();

        // The shadow records the activity the add button starts for a result instead of running
        // it, so the test builds that activity from the same intent.
        home.findViewById(666).performClick();
        IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SelectContactsActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectContactsActivity select = Robolectric.buildActivity(SelectContactsActivity.class, pick.intent).setup().get();
        ListView contacts = (ListView) select.findViewById(R.id.contacts_list_view);
        HomeTestHost.idleUntil(() -> contacts.getCount() == 2);
        // This picks the second row, which the checks below expect to be the bob-key contact.
        contacts.performItemClick(contacts.getChildAt(1), 1, 2);

        // Robolectric does not carry results between activities, so the picker's result code and
        // intent are handed back to home by hand.
        shadowOf(home).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        GridView grid = (GridView) home.findViewById(R.id.fav_grid);
        HomeTestHost.idleUntil(() -> grid.getCount() == 1);
        assertEquals("Bob Stone", ((Contact) grid.getAdapter().getItem(0)).getName());
        String account = AccountService.getInstance().getSipProfile().acc_id;
        // The pick is also persisted: the first stored favorite for the account has the picked
        // lookup key.
        assertEquals("bob-key", DatabaseManager.getInstance().getFavoriteList(account).get(0).getLookUpKey());
    }

    @Test
    public void theAddButtonWorksAgainWhenTheViewIsRebuilt() throws Exception {
        // No device contacts are needed, because only the button's wiring is checked.
        HomeTestHost.deviceContacts();
        mServer = HomeTestHost.loginWithSip();
        HomeActivity home = favorites().get();
        Fragment fav = null;
        // Scans home's fragments and keeps the last one that is a FavListFragment.
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            fav = page instanceof FavListFragment ? page : fav;
        }
        // Detaching and attaching destroys and recreates the fragment's view, so the button
        // clicked next is a new view that must be wired again.
        home.getSupportFragmentManager().beginTransaction().detach(fav).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(fav).commitNow();

        fav.getView().findViewById(666).performClick();
        assertEquals(SelectContactsActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void leavingBeforeAFavoritesNumbersAreFoundShowsNoDialog() throws Exception {
        HomeTestHost.deviceContacts("1|Ann Lee|ann-key|6505551201");
        mServer = HomeTestHost.loginWithSip();
        ContactDetail ann = new ContactDetail();
        ann.setId(1);
        ann.setName("Ann Lee");
        ann.setLookUpKey("ann-key");
        // The favorite is stored with only an id, a name and a lookup key, so tapping it has to
        // look its numbers up first.
        DatabaseManager.getInstance().addContactToFav(ann, AccountService.getInstance().getSipProfile().acc_id);
        ActivityController<HomeActivity> home = favorites();
        GridView grid = (GridView) home.get().findViewById(R.id.fav_grid);
        HomeTestHost.idleUntil(() -> grid.getCount() == 1);

        List<Runnable> lookups = new ArrayList<>();
        // AsyncTask work is collected instead of run, which holds back the lookup started by the
        // grid tap until after the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        grid.performItemClick(null, 0, 0);
        home.pause().stop().destroy();
        // The held lookups run, and the looper idles, only after destroy. Their results therefore
        // reach a finished activity, which must still show no dialog.
        lookups.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Home, drawer CALL (it opens on the call log, as there are missed calls), then the favourites tab. */
    private static ActivityController<HomeActivity> favorites() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ((ListView) home.findViewById(R.id.navigation_menu_list)).performItemClick(null, 1, 1);
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.ooma_home_sliding_tabs)).getChildAt(0)).getChildAt(0).performClick();
        // The view with id 666 appearing shows that the favourites fragment's layout is in place.
        HomeTestHost.idleUntil(() -> home.findViewById(666) != null);
        return controller;
    }
}
