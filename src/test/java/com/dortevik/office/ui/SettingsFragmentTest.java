/*
 * Tests the calling-mode list in the settings screen for extension 102, whose device the login has
 * just created. Picking a mode calls the preference's change listener, which saves the device on
 * the server, and idleUntil waits until the list shows the new value. The second test clears the
 * accepted terms, so the pick has to go through the terms check. It then destroys the activity
 * during that check and confirms the pick leads nowhere.
 */
package com.dortevik.office.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.dortevik.office.HomeTestHost;
import com.dortevik.office.R;
import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.models.device.Device;
import com.dortevik.office.services.AccountService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private ApiServer mServer;

    @Before
    public void logIn() throws Exception {
        // 102 has no device: the login adds one with both directions off and no terms on it.
        mServer = HomeTestHost.login("102", "office102pass");
    }

    @After
    public void logOut() {
        HomeTestHost.logout(mServer);
    }

    @Test
    public void choosingInboundAndOutboundSavesTheDeviceWithTheOutboundTerms() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        final ListPreference mode = (ListPreference) fragment.findPreference("settings_calling_mode");
        // "0" is the starting value for the new device, which has both directions off.
        assertEquals("0", mode.getValue());

        // Calling the listener directly skips the list dialog but reaches the same handler a
        // user's pick would.
        mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "2");
        HomeTestHost.idleUntil(() -> "2".equals(mode.getValue()));

        assertEquals("2", mode.getValue());
        // After "2", the server's device has both directions on and the outbound terms marked
        // accepted.
        Device device = OomaOfficeAPI.getInstance().getMobile(102).getDevice();
        assertTrue(device.isInboundEnabled() && device.isOutboundEnabled());
        assertTrue(device.isOutboundTcAccepted());
    }

    @Test
    public void leavingSettingsWhileTheTermsCheckRunsDropsThePick() throws Exception {
        // AsyncTask work runs on the calling thread, the same setup LoginActivityTest uses.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clearing acceptance for the logged-in SIP account makes the "2" pick depend on the terms
        // check.
        DatabaseManager.getInstance().clearTCacceptance(AccountService.getInstance().getSipProfile().acc_id);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.settings_container);
        ListPreference mode = (ListPreference) fragment.findPreference("settings_calling_mode");

        mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "2");
        // Teardown runs before the main looper is idled, so whatever the check posted runs only
        // after the screen is destroyed.
        settings.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The destroyed screen starts nothing, which shows the pick was dropped.
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
    }
}
