/*
 * Tests the voicemail screens, from the home drawer to the player, against a local ApiServer and a
 * created SipService. Setup logs in as extension 101, marks the terms accepted in both the
 * database and the account, and binds the SIP service for bindService. showVoicemailList opens the
 * drawer item. openPlayer taps a row and builds Vmplay from the parcelled intent, keeping its
 * controller in mPlayer so a test can drive the player's lifecycle. serverMessage reads page 0
 * back from the server to check what the buttons changed there.
 */
package com.dortevik.office.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.Button;
import android.widget.ListView;

import com.dortevik.office.R;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.models.voicemail.Message;
import com.dortevik.office.models.voicemail.VoicemailVisibleData;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.ServiceManager;
import com.dortevik.office.sip.api.SipCallSession;
import com.dortevik.office.sip.service.SipService;
import com.dortevik.office.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The voicemail list in the drawer, the player it opens and the player's buttons (J20-J22). */
@RunWith(RobolectricTestRunner.class)
public class VoicemailScreensTest {

    private ApiServer mServer;
    private Application mApp;
    /**
     * Set by openPlayer; only tests that opened a player use it.
     */
    private ActivityController<Vmplay> mPlayer;

    @Before
    public void logInWithTheSipEngineRunning() throws Exception {
        mServer = ApiServer.start(0);
        mApp = RuntimeEnvironment.getApplication();
        ServiceManager.initServices(mApp);
        OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + mServer.getPort());
        AccountService.getInstance().login("6505550100", "office101pass", "101");
        for (int tc = 1; tc <= 3; tc++) {
            DatabaseManager.getInstance().setTCAccepted(tc);
        }
        AccountService.getInstance().setTCAccepted();
        SipService sip = Robolectric.buildService(SipService.class).create().get();
        // Any bindService for SipService in the application receives this binder, so the screens
        // talk to the service created here.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, SipService.class), sip.onBind(null));
        // AsyncTask work from here on runs synchronously on the thread that executes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        mServer.stop();
        // Releasing the services ends the session, so the next test starts logged out.
        ServiceManager.releaseServices(mApp);
    }

    private static void idle() {
        // Runs only the main-looper work due now; delayed work stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drawer VOICEMAIL in the home screen; returns the list. */
    private ListView showVoicemailList(HomeActivity home) {
        ((ListView) home.findViewById(R.id.navigation_menu_list)).performItemClick(null, 2, 2);
        // Idling runs what the drawer click posted, so the voicemail list exists before it is
        // looked up.
        idle();
        return (ListView) home.findViewById(R.id.oomavmlist);
    }

    /** Taps row position of the list and opens the player with the intent the tap started, as it comes over. */
    private Vmplay openPlayer(int position) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = showVoicemailList(home);
        // Position and id are both the row number.
        list.performItemClick(null, position, position);
        // Writing the started intent to a parcel and reading it back gives the player a copy, so
        // the voicemail extra must survive its Parcelable round trip.
        Parcel parcel = Parcel.obtain();
        shadowOf(home).getNextStartedActivity().writeToParcel(parcel, 0);
        // Rewinds before reading; otherwise createFromParcel would start at the end of what was
        // written.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        mPlayer = Robolectric.buildActivity(Vmplay.class, intent).setup();
        // Runs what the player posted while it was being set up.
        idle();
        return mPlayer.get();
    }

    private Message serverMessage(String id) throws Exception {
        // Reads page 0 from the server itself rather than the list, and returns null once the id
        // is gone, which is how the deletion is checked.
        for (Message message : OomaOfficeAPI.getInstance().getVoicemails(0).getMessages()) {
            if (message.getId().equals(id)) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void drawerVoicemailShowsTheServersMessagesAndATapOpensThePlayer() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = showVoicemailList(home);
        // The list may carry a paging footer, so footers are subtracted, leaving the two messages.
        assertEquals(2, list.getCount() - list.getFooterViewsCount());
        VoicemailVisibleData first = (VoicemailVisibleData) list.getAdapter().getItem(0);
        assertEquals("vm-101-1", first.getMsgId());
        assertTrue(first.getIsNew());
        assertEquals("00:03", first.getTotalDuration());

        // Tapping row 1 must open the second message, checked by the id in the extra.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Vmplay.class.getName(), intent.getComponent().getClassName());
        VoicemailVisibleData opened = intent.getParcelableExtra(Oomavm.INTENT_EXTRA_VOICEMAIL_DATA);
        assertEquals("vm-101-2", opened.getMsgId());
    }

    @Test
    public void aListThatFitsOnScreenAsksForTheNextPage() throws Exception {
        showVoicemailList(Robolectric.buildActivity(HomeActivity.class).setup().get());
        // The next page (from the 11th message) came back empty, which ends the paging.
        Field fullLoaded = VmHolder.class.getDeclaredField("mFullLoaded");
        fullLoaded.setAccessible(true);
        assertTrue((Boolean) fullLoaded.get(VmHolder.getInstance()));
    }

    @Test
    public void playDownloadsTheAudioPlaysItAndMarksItHeard() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects the shadow of every MediaPlayer the screen creates, so the test can read the
        // player's state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The player reads the downloaded file through its descriptor.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The first message starts out new on the server.
        Vmplay player = openPlayer(0);
        assertTrue(serverMessage("vm-101-1").isIsNew());

        player.findViewById(R.id.playandpause).performClick();
        idle();
        // The download is cached in the player's cache directory under the message id plus ".wav",
        // and its first byte matches the served audio.
        FileInputStream cached = new FileInputStream(new File(player.getCacheDir(), "vm-101-1.wav"));
        assertEquals('R', cached.read());
        cached.close();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Playing marks the message heard on the server, and the button flips to offer
        // mark-as-new.
        assertFalse(serverMessage("vm-101-1").isIsNew());
        assertEquals(player.getString(R.string.mark_as_new), ((Button) player.findViewById(R.id.btn_mark_as_heard)).getText().toString());

        // A second tap on the same button pauses the same player.
        player.findViewById(R.id.playandpause).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
    }

    @Test
    public void closingThePlayerWhileTheAudioDownloadsStopsTheDownload() {
        Vmplay player = openPlayer(0);
        player.findViewById(R.id.playandpause).performClick();
        // Runs until the first progress update has put up the percentage dialog, then closes the player.
        Dialog spinner = ShadowDialog.getLatestDialog();
        // Runs one main-looper task at a time until a different dialog becomes the latest, meaning
        // the first progress update put up the percentage dialog. The download is therefore still
        // running when the player closes.
        while (ShadowDialog.getLatestDialog() == spinner) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The full teardown of the player happens mid-download, and idling afterwards runs
        // whatever the teardown posted.
        mPlayer.pause().stop().destroy();
        idle();
        // With the download stopped, the percentage dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void markAsNewCallBackAndDeleteReachTheServerAndTheSipEngine() throws Exception {
        Vmplay player = openPlayer(1);
        // The second message starts out heard.
        assertFalse(serverMessage("vm-101-2").isIsNew());

        // On a heard message this button marks it new again on the server.
        player.findViewById(R.id.btn_mark_as_heard).performClick();
        idle();
        assertTrue(serverMessage("vm-101-2").isIsNew());

        player.findViewById(R.id.vmcallback).performClick();
        // The call screen is started through the application, so it is read from the application's
        // shadow rather than the player's.
        Intent call = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.dortevik.office.incall.NewOomaCallActivity", call.getComponent().getClassName());
        SipCallSession session = call.getParcelableExtra(SipService.EXTRA_CALL_INFO);
        // The remote contact is built from the caller's number 103 and the SIP host 127.0.0.1.
        assertEquals("<sip:103@127.0.0.1>", session.getRemoteContact());

        player.findViewById(R.id.vmdelete).performClick();
        idle();
        // Delete removes the message on the server, and the player then closes with RESULT_OK.
        assertNull(serverMessage("vm-101-2"));
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }
}
