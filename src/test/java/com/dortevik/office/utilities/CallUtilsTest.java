/*
 * Robolectric tests of CallUtils and of the SIP account stored at login, each run against a fresh
 * ApiServer on a free port. logIn gives the preference and database singletons the application
 * context and points the API client at that server before logging in. tearDown stops the server
 * and releases the database and account singletons, so the next test starts from nothing.
 * bindSipService creates a SipService in process and wraps its binder with
 * ISipService.Stub.asInterface. The tests place calls through it, inspect the activity started for
 * the call, and check the dialogs and toasts shown when calling is off or the service fails.
 */
package com.dortevik.office.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;

import com.dortevik.office.R;
import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.AppPreferenceManager;
import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.sip.api.SipCallSession;
import com.dortevik.office.sip.api.SipProfile;
import com.dortevik.office.sip.service.SipService;
import com.dortevik.office.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class CallUtilsTest {

    private ApiServer mServer;
    private Application mApp;

    @Before
    public void logIn() throws Exception {
        // Port 0 lets the system choose a free port, so the client URI has to be built from
        // getPort and set before login runs.
        mServer = ApiServer.start(0);
        mApp = RuntimeEnvironment.getApplication();
        // Both singletons need the context before login, which the first test shows writes the SIP
        // account into the database.
        AppPreferenceManager.getInstance().initWithContext(mApp);
        DatabaseManager.getInstance().initWithAppContext(mApp);
        OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + mServer.getPort());
        AccountService.getInstance().login("6505550100", "office101pass", "101");
    }

    /**
     * The same singleton instances live across tests, so without these releases one test's login
     * and stored account would carry into the next.
     */
    @After
    public void tearDown() {
        mServer.stop();
        DatabaseManager.getInstance().release();
        AccountService.getInstance().release();
    }

    private ISipService bindSipService() {
        // create() runs only onCreate, and onBind is called directly rather than through
        // bindService, so no ServiceConnection or looper round trip is needed.
        SipService service = Robolectric.buildService(SipService.class).create().get();
        return ISipService.Stub.asInterface(service.onBind(new Intent(mApp, SipService.class)));
    }

    /**
     * Counts account rows through the content provider URI rather than through DatabaseManager;
     * the finally closes the cursor even when getCount throws, and a null cursor throws
     * NullPointerException.
     */
    private int accountRows() {
        Cursor c = mApp.getContentResolver().query(Uri.parse("content://com.dortevik.office.sip.db/accounts"), null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void theLoginAccountIsStoredForTheSipServiceAndKeptAsOneRow() throws Exception {
        SipProfile stored = DatabaseManager.getInstance().getAccount();
        // The stored row has to share its id with the profile AccountService holds, and a freshly
        // created SipService already reports itself registered.
        assertEquals(AccountService.getInstance().getSipProfile().id, stored.id);
        // The account id expected is the extension plus "-mobile" at the host of the local server.
        assertEquals("<sip:101-mobile@127.0.0.1>", stored.acc_id);
        assertTrue(bindSipService().isSipRegistered());

        // A transport chosen in the settings updates the row in place
        stored.transport = 2;
        DatabaseManager.getInstance().updateAccount(stored);
        // updateAccount keeps the id, so the row is changed in place rather than added again.
        assertEquals(stored.id, DatabaseManager.getInstance().getAccount().id);
        assertEquals(2, DatabaseManager.getInstance().getAccount().transport.intValue());

        // Logging in again re-creates the account rather than adding a second one
        AccountService.getInstance().login("6505550100", "office101pass", "101");
        // After the second login there is still exactly one row, and its transport is back to 0,
        // so the value 2 set earlier does not survive a login.
        assertEquals(1, accountRows());
        assertEquals(0, DatabaseManager.getInstance().getAccount().transport.intValue());
    }

    @Test
    public void makeCallPlacesTheCallWithTheAreaCodeOfTheDirectNumber() throws Exception {
        ISipService sip = bindSipService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A seven-digit number with a dash: the remote contact checked below expects the direct
        // number's area code in front, so 555-1234 from direct number 650-555-0100 becomes
        // 6505551234.
        CallUtils.makeCall(activity, sip, "555-1234");

        // The call screen is the next activity started on the application; its call_info extra
        // gives the call id that getCallInfo looks up in the service.
        Intent callScreen = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.dortevik.office.incall.NewOomaCallActivity", callScreen.getComponent().getClassName());
        SipCallSession call = sip.getCallInfo(((SipCallSession) callScreen.getParcelableExtra("call_info")).getCallId());
        assertEquals(SipCallSession.STATE_CALLING, call.getCallState());
        assertEquals("<sip:6505551234@127.0.0.1>", call.getRemoteContact());
        // The last called number is kept as typed, dash included.
        assertEquals("555-1234", CallUtils.getLastCalledNumber(activity));
    }

    @Test
    public void withoutOutboundCallingNoCallIsPlacedAndOkOpensTheSettings() throws Exception {
        ISipService sip = bindSipService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The calling mode "incoming only"
        AccountService.getInstance().getMobile().getDevice().setOutboundEnabled(false);

        CallUtils.makeCall(activity, sip, "4155550123");

        // State -1 for call id 0 is what the test takes as no call having been placed.
        assertEquals(-1, sip.getCallInfo(0).getCallState());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is read from the activity's own started list, not the application's.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSipEmergencyCallThatFailsAfterTheOfferIsReported() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device has a phone radio: 911 goes to the system dialer and the SIP offer is armed
        CallUtils.makeCall(activity, bindSipService(), "911");
        // A proxy on which every method throws RemoteException acts as a SIP service that has
        // died, so any call that showDialogIfNeeded makes on it fails.
        ISipService failing = (ISipService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ISipService.class},
                (proxy, method, args) -> {
                    throw new RemoteException("SIP service gone");
                });

        // The dialog comes from the 911 call armed above; its OK button reaches the failing
        // service, and the failure is expected to show as the unable_make_call toast.
        CallUtils.showDialogIfNeeded(activity, failing);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.unable_make_call), ShadowToast.getTextOfLatestToast());
    }
}
