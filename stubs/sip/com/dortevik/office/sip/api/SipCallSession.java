// Stands in for the SIP library's SipCallSession: a Parcelable snapshot of one call, with the
// call state, media state and response code numbers the app tests as literals.
package com.dortevik.office.sip.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SipCallSession implements Parcelable {

    /** Call states, in the order of PJSIP's invite session states; -1 means no such call. */
    public static final int STATE_INVALID = -1;
    public static final int STATE_NULL = 0;
    public static final int STATE_CALLING = 1;
    public static final int STATE_INCOMING = 2;
    public static final int STATE_EARLY = 3;
    public static final int STATE_CONFIRMED = 5;
    public static final int STATE_DISCONNECTED = 6;

    /** Media states, in the order of PJSUA's call media status. */
    public static final int MEDIA_NONE = 0;
    public static final int MEDIA_ACTIVE = 1;
    public static final int MEDIA_LOCAL_HOLD = 2;

    /** SIP response codes the app passes to answer and hangup (0 means the default). */
    public static final int CODE_OK = 200;
    public static final int CODE_BUSY_HERE = 486;

    private int callId;
    private int callState = STATE_INVALID;
    private int mediaStatus = MEDIA_NONE;
    private boolean incoming;
    private boolean localHeld;
    private String remoteContact;
    /** SystemClock.elapsedRealtime() of the call's creation, then of its confirmation. */
    private long connectStart;
    /** DTMF digits sent on this call, in order. */
    private String dtmfDigits = "";
    /** Where the call was transferred to, or null. */
    private String transferTarget;

    public SipCallSession(int callId) {
        this.callId = callId;
    }

    public SipCallSession(SipCallSession other) {
        callId = other.callId;
        callState = other.callState;
        mediaStatus = other.mediaStatus;
        incoming = other.incoming;
        localHeld = other.localHeld;
        remoteContact = other.remoteContact;
        connectStart = other.connectStart;
        dtmfDigits = other.dtmfDigits;
        transferTarget = other.transferTarget;
    }

    private SipCallSession(Parcel in) {
        callId = in.readInt();
        callState = in.readInt();
        mediaStatus = in.readInt();
        incoming = in.readInt() != 0;
        localHeld = in.readInt() != 0;
        remoteContact = in.readString();
        connectStart = in.readLong();
        dtmfDigits = in.readString();
        transferTarget = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callId);
        dest.writeInt(callState);
        dest.writeInt(mediaStatus);
        dest.writeInt(incoming ? 1 : 0);
        dest.writeInt(localHeld ? 1 : 0);
        dest.writeString(remoteContact);
        dest.writeLong(connectStart);
        dest.writeString(dtmfDigits);
        dest.writeString(transferTarget);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
        @Override
        public SipCallSession createFromParcel(Parcel in) {
            return new SipCallSession(in);
        }

        @Override
        public SipCallSession[] newArray(int size) {
            return new SipCallSession[size];
        }
    };

    public int getCallId() {
        return callId;
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public void setMediaStatus(int mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isLocalHeld() {
        return localHeld;
    }

    public void setLocalHeld(boolean localHeld) {
        this.localHeld = localHeld;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public void setRemoteContact(String remoteContact) {
        this.remoteContact = remoteContact;
    }

    public long getConnectStart() {
        return connectStart;
    }

    public void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
    }

    public String getDtmfDigits() {
        return dtmfDigits;
    }

    public void setDtmfDigits(String dtmfDigits) {
        this.dtmfDigits = dtmfDigits;
    }

    public String getTransferTarget() {
        return transferTarget;
    }

    public void setTransferTarget(String transferTarget) {
        this.transferTarget = transferTarget;
    }
}
