/*
 * Places an outgoing call through CallUtils.makeCall and a SipService, opens the call screen it
 * starts, and drives the screen's buttons while reading call state through ISipService. @Before
 * logs in as extension 101 against an ApiServer started on port 0 and binds the service. @After
 * destroys the screen unless a test already did so and nulled mController, then releases audio,
 * the server, the database and the account. Tests answer only through answer(), which also checks
 * that hold and transfer stay disabled until the far end answers. Other tests cover the proximity
 * wake lock, a photo reported early, a single transfer despite a repeated call-change broadcast,
 * and restoring the ringer around a mobile call.
 */
package com.dortevik.office.incall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.dortevik.office.R;
import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.audio.OomaAudioManager;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.AppPreferenceManager;
import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.sip.api.SipCallSession;
import com.dortevik.office.sip.service.SipService;
import com.dortevik.office.utilities.CallUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewOomaCallActivityTest {

    private ApiServer mServer;
    private ISipService mSip;
    /**
     * Id of the call placed in setup, read from the call_info extra of the intent that starts the
     * screen.
     */
    private int mCallId;
    /**
     * Set to null when a test destroys the activity itself, so tearDown does not destroy it twice.
     */
    private ActivityController<NewOomaCallActivity> mController;
    private NewOomaCallActivity mScreen;

    /** Logs in as 101, runs the SIP service, dials 4155550123 and opens the call screen it starts. */
    @Before
    public void placeCall() throws Exception {
        mServer = ApiServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        AppPreferenceManager.getInstance().initWithContext(app);
        DatabaseManager.getInstance().initWithAppContext(app);
        // Points the API client at the server's actual port before login, since the port is chosen
        // when the server starts.
        OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + mServer.getPort());
        AccountService.getInstance().login("6505550100", "office101pass", "101");

        Intent bind = new Intent(app, SipService.class);
        // The service is created directly and its binder is registered for SipService, so bindings
        // from the app reach the same instance the test queries through mSip.
        android.os.IBinder binder = Robolectric.buildService(SipService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), binder);
        mSip = ISipService.Stub.asInterface(binder);

        // makeCall gets a bare Activity. The call screen it starts is only recorded by the shadow
        // app, which is why the test builds it from that intent.
        CallUtils.makeCall(Robolectric.buildActivity(Activity.class).setup().get(), mSip, "4155550123");
        Intent callScreen = shadowOf(app).getNextStartedActivity();
        mCallId = ((SipCallSession) callScreen.getParcelableExtra("call_info")).getCallId();
        mController = Robolectric.buildActivity(NewOomaCallActivity.class, callScreen).setup();
        mScreen = mController.get();
        idle();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        OomaAudioManager.getInstance().release();
        mServer.stop();
        DatabaseManager.getInstance().release();
        AccountService.getInstance().release();
    }

    /**
     * Runs every task queued on the main looper, so broadcasts and posted UI updates take effect
     * before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        mScreen.findViewById(id).performClick();
        idle();
    }

    private SipCallSession call() throws Exception {
        return mSip.getCallInfo(mCallId);
    }

    /**
     * Every test that calls this starts its checks from a call the far end has answered.
     */
    private void answer() {
        assertFalse(mScreen.findViewById(R.id.btn_hold).isEnabled());
        SipService.FarEnd.answer(mCallId);
        idle();
        assertTrue(mScreen.findViewById(R.id.btn_hold).isEnabled());
        assertTrue(mScreen.findViewById(R.id.btn_transfer).isEnabled());
    }

    @Test
    public void anAnsweredCallTakesKeypadDigitsHoldsAndEndsClosingTheScreen() throws Exception {
        answer();

        click(R.id.btn_keypad);
        click(R.id.five);
        click(R.id.pound);
        // Each keypad click sends one DTMF digit, and the digits accumulate in order as "5#".
        assertEquals("5#", call().getDtmfDigits());

        // Hold toggles: the first click holds the call locally and the second click resumes it.
        click(R.id.btn_hold);
        assertTrue(call().isLocalHeld());
        click(R.id.btn_hold);
        assertFalse(call().isLocalHeld());

        click(R.id.btn_endcall);
        assertEquals(SipCallSession.STATE_DISCONNECTED, call().getCallState());
        // The screen closes 2 s later, from its quit timer
        long end = SystemClock.uptimeMillis() + 10000;
        // Polls every 100 ms for at most 10 s of uptime, and the assert after the loop fails if
        // the screen never starts finishing.
        while (!mScreen.isFinishing() && SystemClock.uptimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(mScreen.isFinishing());
    }

    @Test
    public void transferToMyVoicemailHoldsThenTransfersTheCall() throws Exception {
        answer();

        click(R.id.btn_transfer);
        click(R.id.transfer_voicemail);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The target is the logged-in extension 101 prefixed with "**", and the transferred call
        // ends up disconnected.
        assertEquals("**101", call().getTransferTarget());
        assertEquals(SipCallSession.STATE_DISCONNECTED, call().getCallState());
    }

    @Test
    public void theProximityWakeLockIsHeldWhileTheCallScreenIsUp() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // getLatestWakeLock returns the last lock created, and its tag must name the call screen.
        assertEquals("incall.NewOomaCallActivity", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());
        // Destroying the screen must release the lock. mController is set to null so that tearDown
        // skips it.
        mController.pause().stop().destroy();
        mController = null;
        assertFalse(lock.isHeld());
    }

    @Test
    public void aPhotoReportedBeforeTheOutgoingViewExistsIsKeptForTheView() {
        CallOutgoingFragment fragment = new CallOutgoingFragment();
        // The photo key is reported before the fragment is attached, and the view that replace and
        // commitNow create must show the photo.
        fragment.onPhotoChange("0r2-4155550123");
        mScreen.getFragmentManager().beginTransaction().replace(R.id.call_activity_container, fragment).commitNow();
        assertNotNull(((ImageView) mScreen.findViewById(R.id.outgoing_call_photo)).getDrawable());
    }

    @Test
    public void aTransferIsMadeOnceThoughTheHeldCallIsReportedAgain() throws Exception {
        answer();
        // An engine whose transfer leaves the call up for a while, as a far end may
        final List<String> transfers = new ArrayList<String>();
        // The proxy forwards every method to the real service except xfer. For xfer it only
        // records the second argument, the target, so the call stays up.
        ISipService keepsCall = (ISipService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ISipService.class},
                (proxy, method, args) -> method.getName().equals("xfer") ? transfers.add((String) args[1]) : method.invoke(mSip, args));
        // Reflection replaces the screen's private mService with the proxy, so the screen's
        // transfer goes through it.
        Field service = NewOomaCallActivity.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(mScreen, keepsCall);

        click(R.id.btn_transfer);
        click(R.id.transfer_voicemail);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A further call-changed broadcast reports the still-held call again. The record must
        // still hold exactly one target.
        mScreen.sendBroadcast(new Intent(SipService.ACTION_CALL_CHANGED));
        idle();

        assertEquals(Arrays.asList("**101"), transfers);
    }

    /**
     * The ringer is set to normal before the call is answered. The shadow telephony manager is
     * returned so the test can set mobile call states.
     */
    private ShadowTelephonyManager ringerNormalAndCallAnswered(AudioManager audio) {
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        answer();
        return shadowOf((TelephonyManager) mScreen.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void aMobileCallRingingInTheCallGetsTheRingerBackThoughTheCallEndsFirst() {
        AudioManager audio = (AudioManager) mScreen.getSystemService(Context.AUDIO_SERVICE);
        ShadowTelephonyManager mobile = ringerNormalAndCallAnswered(audio);
        mobile.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A mobile call ringing during the answered call silences the ringer.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        click(R.id.btn_endcall);
        // The ringer returns to normal when the mobile call goes idle, even though the screen's
        // call was ended first.
        mobile.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void withNoAudioEventListenersAnAnsweredMobileCallGetsTheRingerBack() {
        AudioManager audio = (AudioManager) mScreen.getSystemService(Context.AUDIO_SERVICE);
        ShadowTelephonyManager mobile = ringerNormalAndCallAnswered(audio);
        // With the screen removed as a listener, the audio manager has no event listeners, and the
        // ringer must still be restored after ringing, off-hook and idle.
        OomaAudioManager.getInstance().removeAudioManagerEventsListener(mScreen);
        mobile.setCallState(TelephonyManager.CALL_STATE_RINGING);
        mobile.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        mobile.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
