/*
 * Rings calls into a SipService built by Robolectric and drives the call screen each call starts.
 * One separate check covers the incoming fragment keeping a lookup key reported before its view
 * exists. @Before initialises the database, stores one SIP account and binds the service. @After
 * releases the database.
 */
package com.dortevik.office.incall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortevik.office.R;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.sip.api.SipCallSession;
import com.dortevik.office.sip.api.SipProfile;
import com.dortevik.office.sip.service.SipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallIncomingFragmentTest {

    /**
     * Binder interface of the service, used to read a call's state after the glow pad is touched.
     */
    private ISipService mService;

    @Before
    public void registerAccount() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.getInstance().initWithAppContext(app);
        // The host has no ringtone to play
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        SipProfile account = new SipProfile();
        account.acc_id = "<sip:101-mobile@127.0.0.1>";
        account.reg_uri = "sip:127.0.0.1";
        DatabaseManager.getInstance().addAccount(account);
        SipService service = Robolectric.setupService(SipService.class);
        mService = ISipService.Stub.asInterface(service.onBind(null));
        // Registers a binder of the same service instance for bindService on SipService, so the
        // app's bindings share the calls that mService sees.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), service.onBind(null));
    }

    @After
    public void release() {
        DatabaseManager.getInstance().release();
    }

    /** Rings in a call, opens the call screen it starts and touches one target of its glow pad. */
    private int ringAndTouch(int target) throws Exception {
        // FarEnd.callIn rings a call from the given SIP identity and returns its call id. The call
        // screen intent it causes is taken from the shadow app below.
        int callId = SipService.FarEnd.callIn("\"Ann\" <sip:5551234567@127.0.0.1>");
        Application app = RuntimeEnvironment.getApplication();
        NewOomaCallActivity activity = Robolectric.buildActivity(NewOomaCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup glowPad = (ViewGroup) activity.findViewById(R.id.glow_pad_view);
        // The target is a child index of the glow pad: index 1 answers and index 0 declines, as
        // the test below asserts.
        glowPad.getChildAt(target).performClick();
        return callId;
    }

    @Test
    public void answerConfirmsTheCallAndDeclineEndsIt() throws Exception {
        int answered = ringAndTouch(1);
        assertEquals(SipCallSession.STATE_CONFIRMED, mService.getCallInfo(answered).getCallState());
        // Each ringAndTouch rings a new call, so the declined call is separate from the one
        // already confirmed.
        int declined = ringAndTouch(0);
        assertEquals(SipCallSession.STATE_DISCONNECTED, mService.getCallInfo(declined).getCallState());
    }

    @Test
    public void aLookupKeyArrivingBeforeTheViewIsKeptForTheView() {
        CallIncomingFragment fragment = new CallIncomingFragment();
        // The lookup key is given before the fragment is attached, and the photo must be set from
        // it once commitNow creates the view.
        fragment.onPhotoChange("0r1-Ann");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNotNull(((ImageView) host.findViewById(R.id.incoming_call_photo)).getDrawable());
    }
}
