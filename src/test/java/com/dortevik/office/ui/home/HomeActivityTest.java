/*
 * Robolectric tests of the home screen, each run against a logged-in session: the @Before method
 * logs extension 101 in through HomeTestHost, and the @After method hands the returned ApiServer
 * back to HomeTestHost.logout. Each test builds HomeActivity through its whole lifecycle with
 * setup(). It then drains the main looper, or waits with idleUntil, so that posted work has run
 * before any view is read. The tests cover the drawer's navigation icon, the prompt shown when the
 * account has no mobile device, and a dial intent that ends on the dialer page with its number.
 */
package com.dortevik.office.ui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevik.office.HomeTestHost;
import com.dortevik.office.R;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.services.AccountService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The server handle from login, kept only so logOut can pass it back.
     */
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
    public void drawerToggleFollowsTheDrawer() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the work queued on the main looper during setup before the toolbar icon is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.ooma_home_toolbar);
        // The cast requires the navigation icon to be a DrawerArrowDrawable; any other drawable
        // fails the test with ClassCastException.
        DrawerArrowDrawable arrow = (DrawerArrowDrawable) toolbar.getNavigationIcon();
        // Progress 0 is the three-line state of a closed drawer, and openDrawer with animate false
        // jumps straight to fully open, so the next check can expect exactly 1 without waiting.
        assertEquals(0f, arrow.getProgress(), 0f);

        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertEquals(1f, arrow.getProgress(), 0f);
    }

    @Test
    public void tappingAnExtensionWithoutAMobileDeviceAsksForTheCallingMode() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView list = (ListView) home.findViewById(R.id.company_list);
        // Waits for four rows in the company list, meaning its data has arrived, before the
        // account is changed.
        HomeTestHost.idleUntil(() -> list.getCount() == 4);
        // Clears AccountService's private mMobile through reflection, after the list has loaded,
        // so the tapped row finds no mobile device; renaming that field makes getDeclaredField
        // throw NoSuchFieldException.
        Field mobile = AccountService.class.getDeclaredField("mMobile");
        mobile.setAccessible(true);
        mobile.set(AccountService.getInstance(), null);

        // Clicks the row at position 1 with id 1 and no view; the test then expects the latest
        // alert to carry the invalid calling mode text.
        list.performItemClick(null, 1, 1);
        assertEquals(home.getString(R.string.invalid_calling_mode_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void dialRequestEndsInTheDialer() {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4155550123"));
        // The ACTION_DIAL intent is given as the activity's launch intent, as if another app had
        // asked to dial.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, dial).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Page index 3 of the home pager is where the dial request is expected to land.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.ooma_home_view_pager)).getCurrentItem());
        TextView digits = (TextView) home.findViewById(R.id.number_txt);
        // Drops every non-digit so that dashes or spaces added by formatting the field do not fail
        // the comparison.
        assertEquals("4155550123", digits.getText().toString().replaceAll("[^0-9]", ""));
    }
}
