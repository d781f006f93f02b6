/*
 * Drives the calling-mode screen against a local ApiServer and checks what choosing a mode leads
 * to. setUp resets the database singleton, points the API client at the server's port and makes
 * AsyncTask work synchronous. It then logs in as extension 102 and builds the screen. Each test
 * goes through choose, which clicks a radio button and builds TermsActivity from the intent that
 * click started, and then through returnResult, which hands that activity's result back to the
 * screen. Accepting every page must save the mode on the server and in the database and open home;
 * declining must leave the screen open with nothing checked.
 */
package com.dortevik.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.models.device.Device;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.AppPreferenceManager.CallMode;
import com.dortevik.office.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CallingModeActivityTest {

    private ApiServer mServer;
    private CallingModeActivity mModes;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start(0);
        // Released before init because the singleton is static and outlives the previous test's
        // application; tearDown releases it again for the next test.
        DatabaseManager.getInstance().release();
        DatabaseManager.getInstance().initWithAppContext(RuntimeEnvironment.getApplication());
        OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + mServer.getPort());
        // With this executor AsyncTask background work runs synchronously on the thread that
        // executes it, so the login's and the screen's tasks finish before the following lines
        // run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Extension 102 has no device yet: the login registers one with both directions off.
        AccountService.getInstance().login("6505550100", "office102pass", "102");
        mModes = Robolectric.buildActivity(CallingModeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
        DatabaseManager.getInstance().release();
    }

    private TermsActivity choose(int radioId) {
        mModes.findViewById(radioId).performClick();
        // The click may only post the start of TermsActivity; idling the main looper runs that
        // work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent terms = shadowOf(mModes).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        // Built from the very intent that was started, so returnResult can pass it back and have
        // the result matched to the request.
        return Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
    }

    private void returnResult(TermsActivity terms) {
        assertTrue(terms.isFinishing());
        // receiveResult finds the pending request by the intent that was started, which is why
        // terms.getIntent() is passed rather than a new intent.
        shadowOf(mModes).receiveResult(terms.getIntent(), shadowOf(terms).getResultCode(), null);
    }

    @Test
    public void acceptingEveryPageSavesTheModeAndOpensHome() throws Exception {
        TermsActivity terms = choose(R.id.calling_mode_radio_inbound_and_outbound);
        Intent extras = terms.getIntent();
        // The chosen mode travels as its ordinal; the default -1 would show the extra is missing.
        assertEquals(CallMode.INBOUND_AND_OUTBOUND.ordinal(), extras.getIntExtra("terms", -1));
        // Each default is true, so a missing extra fails the same way a true one does: the terms
        // pages must start with every direction off.
        assertFalse(extras.getBooleanExtra("inb", true) || extras.getBooleanExtra("out", true)
                || extras.getBooleanExtra("911", true));

        // Three accept clicks, one per page; the screen must not finish before the last one.
        for (int page = 0; page < 3; page++) {
            assertFalse(terms.isFinishing());
            terms.findViewById(R.id.terms_accept_view).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());

        Device device = OomaOfficeAPI.getInstance().getMobile(102).getDevice();
        assertTrue(device.isInboundEnabled() && device.isOutboundEnabled() && device.isInboundTcAccepted()
                && device.isOutboundTcAccepted() && device.is911TcAccepted());
        DatabaseManager db = DatabaseManager.getInstance();
        // The terms flags may be saved after the result; this polls type 3 for up to 100 × 50 ms =
        // 5 s before all three are asserted.
        for (int wait = 0; wait < 100 && !db.isTCAccepted(3); wait++) {
            Thread.sleep(50);
        }
        assertTrue(db.isTCAccepted(1) && db.isTCAccepted(2) && db.isTCAccepted(3));

        returnResult(terms);
        // Home is started only after the OK result reaches the calling-mode screen.
        Intent home = shadowOf(mModes).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void declinedTermsKeepTheChoiceOpen() {
        TermsActivity terms = choose(R.id.calling_mode_radio_inbound_only);
        terms.findViewById(R.id.terms_decline_view).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());

        returnResult(terms);
        assertNull(shadowOf(mModes).getNextStartedActivity());
        // -1 is RadioGroup's value for no checked button, so the declined choice has been cleared.
        assertEquals(-1, ((RadioGroup) mModes.findViewById(R.id.calling_mode_radio_group)).getCheckedRadioButtonId());
        assertFalse(mModes.isFinishing());
    }
}
