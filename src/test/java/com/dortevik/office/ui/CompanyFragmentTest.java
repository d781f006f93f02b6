/*
 * Tests the company directory shown by CompanyFragment, both inside HomeActivity and on its own
 * with the show_only_users argument. HomeTestHost logs in with SIP before each test and logs out
 * after it, and idleUntil pumps the looper until the directory is ready. Tapping an entry starts
 * NewOomaCallActivity with a call session for that extension. The users-only list shows one entry
 * fewer than the full directory.
 */
package com.dortevik.office.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.dortevik.office.HomeTestHost;
import com.dortevik.office.R;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.incall.NewOomaCallActivity;
import com.dortevik.office.sip.api.SipCallSession;
import com.dortevik.office.sip.service.SipService;
import com.dortevik.office.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompanyFragmentTest {

    private ApiServer mServer;

    @After
    public void logout() {
        HomeTestHost.logout(mServer);
    }

    @Test
    public void tappingAnExtensionInTheDirectoryCallsIt() throws Exception {
        mServer = HomeTestHost.loginWithSip();
        // COMPANY is the drawer's default item
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView list = (ListView) home.findViewById(R.id.company_list);
        // Waits for two separate things: the bound SIP service and all four directory entries,
        // since both must be ready before the tap below.
        HomeTestHost.idleUntil(() -> home.getSipService() != null && list.getCount() == 4);
        assertEquals(4, list.getCount());

        // Position 1 is the second entry, which the session below shows to be extension 102.
        list.performItemClick(null, 1, 1);
        // The call screen is read from the application's shadow rather than from home, which means
        // the activity is started through the application context.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewOomaCallActivity.class.getName(), call.getComponent().getClassName());
        // The session travels as a Parcelable extra under EXTRA_CALL_INFO, and its remote contact
        // combines the extension with the SIP server host.
        SipCallSession session = call.getParcelableExtra(SipService.EXTRA_CALL_INFO);
        assertEquals("<sip:102@127.0.0.1>", session.getRemoteContact());
    }

    @Test
    public void theVoicemailTransferListShowsOnlyUsers() throws Exception {
        mServer = HomeTestHost.loginWithSip();
        // A bare Activity hosts the fragment, so nothing from HomeActivity affects the list.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CompanyFragment company = new CompanyFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_only_users", true);
        company.setArguments(args);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, company).commitNow();
        ListView list = (ListView) company.getView().findViewById(R.id.company_list);
        HomeTestHost.idleUntil(() -> list.getCount() > 0);
        // Three entries remain, one fewer than the four in the full directory of the first test.
        assertEquals(3, list.getCount());
    }
}
