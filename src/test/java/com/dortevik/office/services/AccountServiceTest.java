/*
 * Drives AccountService.login against a local ApiServer and checks which RequestState each kind of
 * server answer produces. Each test starts a fresh server, initialises preferences and the
 * database with the Robolectric application, and points the API singleton at that server. Teardown
 * stops the server and releases the database and account singletons, so no login state carries
 * into the next test. Every login uses the same company number; only the password and extension
 * vary.
 */
package com.dortevik.office.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.api.RequestResult;
import com.dortevik.office.api.RequestResult.RequestState;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.database.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {

    private ApiServer mServer;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port; getPort reads back the real one.
        mServer = ApiServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        AppPreferenceManager.getInstance().initWithContext(app);
        DatabaseManager.getInstance().initWithAppContext(app);
        // This must run after the server is up, because the URI embeds the server's port.
        OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + mServer.getPort());
    }

    @After
    public void stopServer() {
        mServer.stop();
        DatabaseManager.getInstance().release();
        AccountService.getInstance().release();
    }

    private RequestResult login(String password, String extension) {
        return AccountService.getInstance().login("6505550100", password, extension);
    }

    @Test
    public void goodLoginAsksForTheTermsOnceThenSucceeds() {
        // The first good login reports RESET while the terms are not accepted, yet by then it has
        // already stored the SIP account, built from the extension and the server host.
        assertEquals(RequestState.RESET, login("office101pass", "101").getState());
        assertEquals("<sip:101-mobile@127.0.0.1>", DatabaseManager.getInstance().getAccount().acc_id);

        // The second login uses identical credentials and differs only in the accepted terms
        // flags, so those flags alone turn RESET into SUCCESS.
        DatabaseManager.getInstance().setTCAccepted(DatabaseManager.TC_TYPE_INBOUND);
        DatabaseManager.getInstance().setTCAccepted(DatabaseManager.TC_TYPE_OUTBOUND);
        DatabaseManager.getInstance().setTCAccepted(DatabaseManager.TC_TYPE_911);
        assertEquals(RequestState.SUCCESS, login("office101pass", "101").getState());
    }

    @Test
    public void anExtensionWithoutDeviceGetsOneAndADisabledDeviceIsRefused() throws Exception {
        assertEquals(RequestState.RESET, login("office102pass", "102").getState());
        // The login for 102 leaves that extension with a device on the server, while 103's login
        // is answered with DISABLED.
        assertNotNull(OomaOfficeAPI.getInstance().getMobile(102).getDevice());
        assertEquals(RequestState.DISABLED, login("office103pass", "103").getState());
    }

    @Test
    public void wrongPasswordFails() {
        assertEquals(RequestState.FAILED, login("wrongpass", "101").getState());
    }

    @Test
    public void maintenanceGivesTheServiceMessage() {
        // The maintenance text comes back unchanged as the result's error message.
        mServer.setMaintenance("Back at 6 pm");
        RequestResult result = login("office101pass", "101");
        assertEquals(RequestState.MAINTENANCE, result.getState());
        assertEquals("Back at 6 pm", result.getErrorMessage());
    }

    @Test
    public void noServerIsNoConnection() {
        // With the server stopped before the request, the connection fails and login maps that to
        // NO_CONNECTION.
        mServer.stop();
        assertEquals(RequestState.NO_CONNECTION, login("office101pass", "101").getState());
    }
}
