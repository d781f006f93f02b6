// Stands in for the SIP library's SipService, the host of its SIP stack. This is a plain call
// engine with no SIP, RTP or audio: it reads the account from DBProvider, counts as registered
// while there is one, keeps calls as in-memory SipCallSessions, starts the app's call screen for
// each call and broadcasts CALL_CHANGED on every change. FarEnd plays the other party.
package com.dortevik.office.sip.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.sip.api.SipCallSession;
import com.dortevik.office.sip.api.SipProfile;
import com.dortevik.office.sip.db.DBProvider;
import com.dortevik.office.sip.utils.Log;

public class SipService extends Service {

    private static final String TAG = "SipService";

    public static final String ACTION_CALL_CHANGED = "com.dortevik.office.sip.service.CALL_CHANGED";
    public static final String ACTION_SIP_REGISTERED = "com.dortevik.office.sip.service.sipservice.registered";
    public static final String ACTION_SIP_REQUEST_RESTART = "com.dortevik.office.sip.service.ACTION_SIP_REQUEST_RESTART";
    public static final String ACTION_MISSED_VOICEMAILS = "com.dortevik.office.sip.service.MISSED_VOICEMAILS";
    public static final String EXTRA_MISSED_COUNT = "extra_missed_count";
    public static final String EXTRA_CALL_INFO = "call_info";
    /** The app's call screen; named by string, since the library does not see the app's classes. */
    private static final String CALL_ACTIVITY = "com.dortevik.office.incall.NewOomaCallActivity";

    /** The running instance, for FarEnd. */
    private static SipService sInstance;

    /** Every call of this instance by id; ended calls stay, so the screen can still read them. */
    private final SparseArray<SipCallSession> mCalls = new SparseArray<SipCallSession>();
    private int mNextCallId;
    private SipProfile mAccount;
    private boolean mRegistered;

    private final BroadcastReceiver mRestartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadAccount();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        registerReceiver(mRestartReceiver, new IntentFilter(ACTION_SIP_REQUEST_RESTART));
        loadAccount();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The account may have been stored since; a start registers it
        if (!mRegistered) {
            loadAccount();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mRestartReceiver);
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /** Reads the first account row; registered while it has an identity. */
    private synchronized void loadAccount() {
        mAccount = null;
        Cursor c = getContentResolver().query(DBProvider.ACCOUNTS_URI, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    mAccount = new SipProfile(c);
                }
            } finally {
                c.close();
            }
        }
        mRegistered = mAccount != null && !TextUtils.isEmpty(mAccount.acc_id);
        Log.d(TAG, "Account " + (mRegistered ? mAccount.acc_id + " registered" : "missing"));
        if (mRegistered) {
            sendBroadcast(new Intent(ACTION_SIP_REGISTERED));
        }
    }

    private void changed(SipCallSession call) {
        Log.d(TAG, "Call " + call.getCallId() + " state " + call.getCallState() + " media " + call.getMediaStatus());
        sendBroadcast(new Intent(ACTION_CALL_CHANGED));
    }

    private SipCallSession newCall(boolean incoming, String remoteContact, int state) {
        SipCallSession call = new SipCallSession(mNextCallId++);
        call.setIncoming(incoming);
        call.setRemoteContact(remoteContact);
        call.setCallState(state);
        call.setConnectStart(SystemClock.elapsedRealtime());
        mCalls.put(call.getCallId(), call);
        changed(call);
        return call;
    }

    private void showCallScreen(SipCallSession call) {
        Intent intent = new Intent();
        intent.setClassName(this, CALL_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_CALL_INFO, new SipCallSession(call));
        startActivity(intent);
    }

    private void confirm(SipCallSession call) {
        call.setCallState(SipCallSession.STATE_CONFIRMED);
        call.setMediaStatus(SipCallSession.MEDIA_ACTIVE);
        call.setConnectStart(SystemClock.elapsedRealtime());
        changed(call);
    }

    private void end(SipCallSession call) {
        call.setCallState(SipCallSession.STATE_DISCONNECTED);
        call.setMediaStatus(SipCallSession.MEDIA_NONE);
        changed(call);
    }

    /** The call if it is still up, else null. */
    private SipCallSession liveCall(int callId) {
        SipCallSession call = mCalls.get(callId);
        return call != null && call.getCallState() != SipCallSession.STATE_DISCONNECTED ? call : null;
    }

    /** The call if it is confirmed, else null. */
    private SipCallSession confirmedCall(int callId) {
        SipCallSession call = mCalls.get(callId);
        return call != null && call.getCallState() == SipCallSession.STATE_CONFIRMED ? call : null;
    }

    /** The registrar's host, from reg_uri "sip:host". */
    private String domain() {
        return mAccount.reg_uri.substring(mAccount.reg_uri.indexOf(':') + 1);
    }

    private final ISipService.Stub mBinder = new ISipService.Stub() {

        @Override
        public boolean isSipRegistered() {
            return mRegistered;
        }

        /** Calls number on the registered account; unregistered, the call ends at once. */
        @Override
        public void makeCall(String number, int accountId) {
            synchronized (SipService.this) {
                SipCallSession call = newCall(false, "<sip:" + number + (mRegistered ? "@" + domain() : "") + ">",
                        SipCallSession.STATE_CALLING);
                showCallScreen(call);
                if (!mRegistered) {
                    end(call);
                }
            }
        }

        /** Unregisters, ends the calls still up and stops the service. */
        @Override
        public void forceStopService() {
            synchronized (SipService.this) {
                mRegistered = false;
                for (int i = 0; i < mCalls.size(); i++) {
                    if (liveCall(mCalls.keyAt(i)) != null) {
                        end(mCalls.valueAt(i));
                    }
                }
                stopSelf();
            }
        }

        @Override
        public void hangup(int callId, int code) {
            synchronized (SipService.this) {
                SipCallSession call = liveCall(callId);
                if (call != null) {
                    end(call);
                }
            }
        }

        @Override
        public void answer(int callId, int code) {
            synchronized (SipService.this) {
                SipCallSession call = liveCall(callId);
                if (call != null && call.isIncoming() && call.getCallState() != SipCallSession.STATE_CONFIRMED) {
                    confirm(call);
                }
            }
        }

        /** Records the digit of the key code on the call. */
        @Override
        public void sendDtmf(int callId, int keyCode) {
            synchronized (SipService.this) {
                SipCallSession call = confirmedCall(callId);
                char digit;
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    digit = (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
                } else if (keyCode == KeyEvent.KEYCODE_STAR) {
                    digit = '*';
                } else if (keyCode == KeyEvent.KEYCODE_POUND) {
                    digit = '#';
                } else {
                    return;
                }
                if (call != null) {
                    call.setDtmfDigits(call.getDtmfDigits() + digit);
                }
            }
        }

        @Override
        public void hold(int callId) {
            synchronized (SipService.this) {
                SipCallSession call = confirmedCall(callId);
                if (call != null && !call.isLocalHeld()) {
                    call.setLocalHeld(true);
                    call.setMediaStatus(SipCallSession.MEDIA_LOCAL_HOLD);
                    changed(call);
                }
            }
        }

        @Override
        public void reinvite(int callId, boolean unhold) {
            synchronized (SipService.this) {
                SipCallSession call = confirmedCall(callId);
                if (call != null && unhold && call.isLocalHeld()) {
                    call.setLocalHeld(false);
                    call.setMediaStatus(SipCallSession.MEDIA_ACTIVE);
                    changed(call);
                }
            }
        }

        /** Records the destination on the call, which then leaves this end. */
        @Override
        public void xfer(int callId, String destination) {
            synchronized (SipService.this) {
                SipCallSession call = confirmedCall(callId);
                if (call != null) {
                    call.setTransferTarget(destination);
                    end(call);
                }
            }
        }

        @Override
        public SipCallSession getCallInfo(int callId) {
            synchronized (SipService.this) {
                SipCallSession call = mCalls.get(callId);
                return call != null ? new SipCallSession(call) : new SipCallSession(callId);
            }
        }

        @Override
        public String showCallInfosDialog(int callId) {
            synchronized (SipService.this) {
                SipCallSession call = liveCall(callId);
                if (call == null) {
                    return "Call " + callId + ": terminated";
                }
                long up = call.getCallState() == SipCallSession.STATE_CONFIRMED
                        ? (SystemClock.elapsedRealtime() - call.getConnectStart()) / 1000 : 0;
                return "Call " + callId + (call.isIncoming() ? " from " : " to ") + call.getRemoteContact()
                        + ": state " + call.getCallState() + ", media " + call.getMediaStatus()
                        + (call.isLocalHeld() ? " (on hold)" : "") + ", up " + up + " s, DTMF sent: " + call.getDtmfDigits();
            }
        }
    };

    /**
     * The other party of the stand-in's calls, played by the host part of a run (a test or the
     * start example). Each method acts on the running SipService.
     */
    public static final class FarEnd {

        private static SipService running() {
            if (sInstance == null) {
                throw new IllegalStateException("SipService is not running");
            }
            return sInstance;
        }

        /** Answers the outgoing call callId: it goes to CONFIRMED. */
        public static void answer(int callId) {
            SipService service = running();
            synchronized (service) {
                SipCallSession call = service.liveCall(callId);
                if (call != null && !call.isIncoming() && call.getCallState() != SipCallSession.STATE_CONFIRMED) {
                    service.confirm(call);
                }
            }
        }

        /** Hangs up the call callId (or gives up calling in): it goes to DISCONNECTED. */
        public static void hangup(int callId) {
            SipService service = running();
            synchronized (service) {
                SipCallSession call = service.liveCall(callId);
                if (call != null) {
                    service.end(call);
                }
            }
        }

        /**
         * Calls in from remoteContact, e.g. "\"Name\" <sip:5551234567@host>": the call rings (EARLY)
         * and the call screen starts. Returns the call id, or -1 while not registered.
         */
        public static int callIn(String remoteContact) {
            SipService service = running();
            synchronized (service) {
                if (!service.mRegistered) {
                    return -1;
                }
                SipCallSession call = service.newCall(true, remoteContact, SipCallSession.STATE_INCOMING);
                call.setCallState(SipCallSession.STATE_EARLY);
                service.changed(call);
                service.showCallScreen(call);
                return call.getCallId();
            }
        }

        /** Reports count voicemails waiting: the engine broadcasts MISSED_VOICEMAILS. */
        public static void reportVoicemail(int count) {
            SipService service = running();
            service.sendBroadcast(new Intent(ACTION_MISSED_VOICEMAILS).setPackage(service.getPackageName())
                    .putExtra(EXTRA_MISSED_COUNT, count));
        }
    }
}
