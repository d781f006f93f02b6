/*
 * Robolectric test of how a connectivity broadcast treats the SIP service in the state left after
 * a reboot, with a stored account but no live login. The test logs in against an ApiServer,
 * records acceptance of the inbound terms, and then releases AccountService. connectivityChange
 * sends CONNECTIVITY_ACTION, drains the main looper so the receiver runs, and returns the next
 * service started, or null if none was. tearDown stops the server and releases the database; the
 * test itself has already released AccountService.
 */
package com.dortevik.office.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.AppPreferenceManager;
import com.dortevik.office.sip.service.SipService;
import com.dortevik.office.sip.utils.PreferencesProviderWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateReceiverTest {

    private ApiServer mServer;

    @After
    public void tearDown() {
        mServer.stop();
        DatabaseManager.getInstance().release();
    }

    /**
     * getNextStartedService removes the intent it returns, so each call sees only what this one
     * broadcast started.
     */
    private static Intent connectivityChange(Application app) {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void connectivityRestartsSipUnlessTheUserQuit() throws Exception {
        mServer = ApiServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // Runs every AsyncTask on the calling thread, so tasks started by login or by the receiver
        // finish before the call returns instead of waiting on Robolectric's paused background
        // scheduler.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        AppPreferenceManager.getInstance().initWithContext(app);
        DatabaseManager.getInstance().initWithAppContext(app);
        OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + mServer.getPort());
        AccountService.getInstance().login("6505550100", "office101pass", "101");
        // The service start asserted at the end is checked with inbound terms marked as accepted.
        DatabaseManager.getInstance().setTCAccepted(DatabaseManager.TC_TYPE_INBOUND);
        // As after a reboot: only the stored account is left
        AccountService.getInstance().release();
        // Drops services started during login, which would otherwise be returned by the first
        // connectivityChange and hide whether the broadcast started one.
        shadowOf(app).clearStartedServices();
        PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(app);

        // Set by Home's quit path, cleared when Home starts again
        prefs.setPreferenceBooleanValue("has_been_quit", true);
        // With the quit flag set, the broadcast must start no service.
        assertNull(connectivityChange(app));

        prefs.setPreferenceBooleanValue("has_been_quit", false);
        // The same broadcast starts SipService once the flag is cleared.
        assertEquals(SipService.class.getName(), connectivityChange(app).getComponent().getClassName());
    }
}
