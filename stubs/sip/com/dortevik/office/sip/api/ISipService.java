// Stands in for the SIP library's AIDL binder interface to its SIP service (ISipService.aidl):
// the members the app calls, hand-written in the shape the AIDL tool generates.
package com.dortevik.office.sip.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISipService extends IInterface {

    boolean isSipRegistered() throws RemoteException;

    void makeCall(String number, int accountId) throws RemoteException;

    void forceStopService() throws RemoteException;

    void hangup(int callId, int code) throws RemoteException;

    void answer(int callId, int code) throws RemoteException;

    /** keyCode is an android.view.KeyEvent key code (KEYCODE_0..9, STAR, POUND). */
    void sendDtmf(int callId, int keyCode) throws RemoteException;

    void hold(int callId) throws RemoteException;

    void reinvite(int callId, boolean unhold) throws RemoteException;

    void xfer(int callId, String destination) throws RemoteException;

    /** Never null; an unknown id gives a session in state SipCallSession.STATE_INVALID. */
    SipCallSession getCallInfo(int callId) throws RemoteException;

    String showCallInfosDialog(int callId) throws RemoteException;

    /**
     * The service's side of the binder. The service runs in the app's process, so the binder
     * handed to a client is this object itself and asInterface returns it.
     */
    abstract class Stub extends Binder implements ISipService {
        private static final String DESCRIPTOR = "com.dortevik.office.sip.api.ISipService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object behind the binder; null for null or a binder of another process. */
        public static ISipService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder of another process gives null here, unlike AIDL-generated code, which wraps
            // such a binder in a Proxy; this Stub also has no onTransact, so a call from another
            // process reaches none of these methods.
            return (iin instanceof ISipService) ? (ISipService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
