/*
 * Switches the phone's audio between three uses: an active call, voicemail playback, and ringing
 * for an incoming call. A single shared instance must receive initWithContext before use; until
 * then every public operation logs an error and does nothing. setAudioStream first tears down the
 * current stream through unsetAudioStream, then saves the audio mode, speaker and mute state, and
 * sets up the new stream's mode, Bluetooth routing, audio focus and phone-state listener.
 * unsetAudioStream reverses that setup and restores the saved state. Bluetooth audio uses SCO on
 * most devices; on one device model it instead uses a headset profile proxy plus a countdown
 * timer. Registered listeners are told about GSM call and Bluetooth events.
 */
package com.dortevik.office.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dortevik.office.sip.models.CallerInfo;

import java.util.ArrayList;
import java.util.List;

public class OomaAudioManager {
    private static final String TAG = "OomaAudioManager";

    /**
     * Stream ids are 1, 2 and 3, so none of them collides with STREAM_NONE (-1), which means no
     * stream is active; it is the starting value and is set again by every unset.
     */
    public static final int STREAM_CALL = 1;
    public static final int STREAM_VOICEMAIL = STREAM_CALL + 1;
    public static final int STREAM_RING = STREAM_CALL + 2;
    private static final int STREAM_NONE = -1;

    /**
     * Used in startRing as the pattern {0, 1000, 1000}: no delay, vibrate for 1 s, pause for 1 s,
     * and with repeat index 0 the cycle loops until cancelled.
     */
    private final static long VIBRATE_PAUSE = 1000;
    private final static long VIBRATE_LENGTH = 1000; // 1 sec

    /**
     * Built on the first getInstance call and cleared by release, so the next getInstance after a
     * release builds a fresh object.
     */
    private static OomaAudioManager instance = null;

    /**
     * The next three fields are captured in setAudioStream before the new stream is configured and
     * are written back at the end of unsetAudioStream.
     */
    private int mOldAudioMode;
    private boolean mOldSpeakerState = false;
    private boolean mOldMicState = false;
    private Context mContext;

    private AudioManager mAudioManager;
    private TelephonyManager mTelephonyManager;

    private OomaCallArrivedListener mOomaCallArrivedListener;

    private GSMCallStateReceiver mGSMCallStateReceiver;
    private ArrayList<AudioManagerEventsListener> mAudioManagerEventsListeners = new ArrayList<AudioManagerEventsListener>();
    /**
     * Holds the stream last passed to setAudioStream; it controls which teardown unsetAudioStream
     * runs and how the GSM and Bluetooth callbacks react.
     */
    private int mCurrentAudioStream = STREAM_NONE;

    // Bluetooth
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothDevice mConnectedHeadset;
    /**
     * Set to true when headset audio connects, and back to false on audio disconnect, headset
     * disconnect or stopBluetooth. While it is true, startBluetooth does nothing and an arriving
     * GSM call plays no in-call tone.
     */
    private boolean mIsBluetoothUsed;

    // Ringer
    private Ringtone mRingtone;
    private Vibrator mVibrator;

    /**
     * Tracks whether mCountDown is running, so that stopBluetooth and the audio-connected
     * broadcast cancel it only when needed.
     */
    private boolean mIsCountDownOn;
    /**
     * Runs for 10000 ms with 1000 ms ticks, which gives about ten ticks. Each tick resets the mode
     * to normal and asks the connected headset to start voice recognition. The timer is cancelled
     * once headset audio connects or Bluetooth is stopped.
     */
    private CountDownTimer mCountDown = new CountDownTimer(10000, 1000) {
        public void onTick(long millisUntilFinished) {
            Log.d(TAG, "Setting audio mode MODE_NORMAL");
            mAudioManager.setMode(AudioManager.MODE_NORMAL);

            mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset);
            Log.d(TAG, "onTick startVoiceRecognition");
        }

        public void onFinish() {
            mIsCountDownOn = false;
        }
    };

    public static OomaAudioManager getInstance() {
        if (instance == null) {
            instance = new OomaAudioManager();
        }
        return instance;
    }

    /**
     * The adapter is null on a device without Bluetooth; isBluetoothOn, startBluetooth and
     * stopBluetooth's SCO path guard or avoid the adapter accordingly.
     */
    private OomaAudioManager() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The context is kept for registering the headset receiver, looking up caller ringtones and
     * getting the vibrator, so it must be set before any stream is used.
     */
    public void initWithContext(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public void release() {
        // Only drops the static reference. A caller still holding this object keeps its registered
        // receivers, listeners and stream state.
        instance = null;
    }

    /**
     * Called back after startBluetooth's headset-profile path calls getProfileProxy. It takes the
     * first connected headset. For any stream other than voicemail it starts the countdown that
     * repeatedly requests voice recognition; for voicemail it only switches to normal mode.
     */
    private BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceDisconnected(int profile) {
            Log.d(TAG, "BluetoothProfile listener onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "BluetoothProfile listener onServiceConnected");
            mBluetoothHeadset = (BluetoothHeadset) proxy;
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            if (devices.size() > 0) {
                mConnectedHeadset = devices.get(0);
                if (mCurrentAudioStream != STREAM_VOICEMAIL) {
                    Log.d(TAG, "Start count down");
                    mIsCountDownOn = true;
                    mCountDown.start();
                } else {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                }
            }
        }
    };

    private OomaAudioFocusListener mAudioFocusListener = new OomaAudioFocusListener();
    private OomaRingerFocusListener mRingerFocusListener = new OomaRingerFocusListener();

    private BluetoothStateReceiver mHeadsetBroadcastReceiver = new BluetoothStateReceiver();

    /**
     * Returns true only when a call or voicemail stream was set and voice-call focus was granted.
     * It returns false for a repeated stream, for an uninitialised manager, and always for
     * STREAM_RING, even when ringing starts. Example: setAudioStream(STREAM_CALL, x, false) while
     * already on STREAM_CALL logs the message and returns false without touching audio.
     */
    public boolean setAudioStream(int stream, String remoteContact, boolean speakerIsPreSet) {
        boolean wasSet = false;

        if (areTelephonyAndAudioInitialized()) {
            if (mCurrentAudioStream == stream) {
                Log.d(TAG, "You are already using stream: " + stream);
            } else {
                // A ring arriving during voicemail playback notifies the call-arrived listener
                // before the voicemail stream is torn down.
                if (mCurrentAudioStream == STREAM_VOICEMAIL && stream == STREAM_RING) {
                    if (mOomaCallArrivedListener != null) {
                        mOomaCallArrivedListener.onOomaCallArrived();
                    }
                }
                // The old stream is released first, and unsetAudioStream also restores the
                // previously saved mode, speaker and mute. The snapshot below therefore records
                // that restored state rather than the old stream's settings.
                unsetAudioStream(mCurrentAudioStream);
                mCurrentAudioStream = stream;

                // The snapshot is taken before the speaker preset below, so unsetting the stream
                // turns the speaker back to what it was before.
                mOldAudioMode = mAudioManager.getMode();
                mOldSpeakerState = isSpeakerOn();
                mOldMicState = mAudioManager.isMicrophoneMute();

                // if external speaker is preset
                // we are setting speaker ON before
                // changing new AudioStream to use external speaker by default
                if (speakerIsPreSet) {
                    //set speaker
                    setSpeaker(true);
                }

                switch (stream) {
                case STREAM_NONE: {
                    break;
                }
                case STREAM_CALL: {
                    Log.d(TAG, "Setting audio stream to STREAM_CALL");
                    Log.d(TAG, "Setting audio mode MODE_IN_COMMUNICATION");
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    // The same receiver is registered once per action; unsetAudioStream removes it
                    // with a single unregisterReceiver call.
                    mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(
                            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
                    mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(
                            BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
                    startBluetooth();

                    int result = mAudioManager.requestAudioFocus(mAudioFocusListener,
                            AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                    // Created only when absent. Only unsetting STREAM_CALL stops and clears it, so
                    // a listener created during voicemail stays active through later streams until
                    // a call stream is unset.
                    if(mGSMCallStateReceiver == null){
                        mGSMCallStateReceiver = new GSMCallStateReceiver();
                        mTelephonyManager.listen(mGSMCallStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
                    }

                    wasSet = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                    break;
                }
                case STREAM_VOICEMAIL: {
                    Log.d(TAG, "Setting audio stream to STREAM_VOICEMAIL");

                    // Most devices use communication mode for voicemail; the two device and brand
                    // pairs in useInCommunicationModeInVoicemail use normal mode instead.
                    if (useInCommunicationModeInVoicemail()) {
                        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    } else {
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                    mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(
                            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
                    mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(
                            BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
                    startBluetooth();
                    int result = mAudioManager.requestAudioFocus(mAudioFocusListener,
                            AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                    if(mGSMCallStateReceiver == null){
                        mGSMCallStateReceiver = new GSMCallStateReceiver();
                        mTelephonyManager.listen(mGSMCallStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
                    }

                    wasSet = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                    break;
                }
                case STREAM_RING: {
                    Log.d(TAG, "Setting audio stream to STREAM_RING");
                    // startRing's focus result is not returned, so wasSet stays false for this
                    // stream.
                    startRing(remoteContact);
                    break;
                }
                }
            }
        }

        return wasSet;
    }

    public void unsetCurrentAudioStream() {
        unsetAudioStream(mCurrentAudioStream);
    }

    /**
     * For STREAM_NONE it returns before unregistering or restoring anything. Every other stream
     * ends by clearing mCurrentAudioStream and restoring the snapshot taken in setAudioStream.
     */
    private void unsetAudioStream(int stream) {
        if (areTelephonyAndAudioInitialized()) {
            switch (stream) {
            case STREAM_NONE: {
                return;
            }
            case STREAM_CALL: {
                // Bluetooth is stopped only if isBluetoothOn reports a connected headset or an
                // active A2DP or SCO route.
                if (isBluetoothOn()) {
                    stopBluetooth();
                }
                Log.d(TAG, "Unset stream STREAM_CALL");
                mAudioManager.abandonAudioFocus(mAudioFocusListener);

                if(mGSMCallStateReceiver != null){
                    mTelephonyManager.listen(mGSMCallStateReceiver, PhoneStateListener.LISTEN_NONE);
                    // The GSM idle event will not reach the dropped listener, so the ringer it
                    // silenced is restored here.
                    if (mGSMCallStateReceiver.oldRingerMode != null) {
                        mAudioManager.setRingerMode(mGSMCallStateReceiver.oldRingerMode);
                    }
                    mGSMCallStateReceiver = null;
                }

                break;
            }
            case STREAM_VOICEMAIL: {
                if (isBluetoothOn()) {
                    stopBluetooth();
                }
                Log.d(TAG, "Unset stream STREAM_VOICEMAIL");
                mAudioManager.abandonAudioFocus(mAudioFocusListener);

                break;
            }
            case STREAM_RING: {
                Log.d(TAG, "Unset stream STREAM_RING");
                stopRing(true);
                break;
            }
            }

            // The ring stream never registers this receiver, so unregistering then throws; the
            // exception is caught so that the state restore below still runs.
            try {
                mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
            } catch (Exception ex) {
                Log.w(TAG, "Vmplay:: Failed to unregisterReceiver mHeadsetBroadcastReceiver");
            }

            // The ring stream reaches this point too, so stopping a ring also restores the mode
            // that startRing changed to MODE_RINGTONE.
            mCurrentAudioStream = STREAM_NONE;

            // set old audio state
            setSpeaker(mOldSpeakerState);
            setMicrophoneMute(mOldMicState);
            mAudioManager.setMode(mOldAudioMode);
        }
    }

    /**
     * Use this method to have possibility to listen such events as Bluetooth
     * connected, Bluetooth disconnected, incoming GSM call arrived, incoming
     * GSM call ended
     */
    public void addAudioManagerEventsListener(AudioManagerEventsListener listener) {
        // The list does not prevent duplicates, so a listener added twice is notified twice and
        // needs two removals.
        mAudioManagerEventsListeners.add(listener);
    }

    /**
     * @see #addAudioManagerEventsListener(AudioManagerEventsListener)
     */
    public void removeAudioManagerEventsListener(AudioManagerEventsListener listener) {
        mAudioManagerEventsListeners.remove(listener);
    }

    public void addOomaCallArrivedListener(OomaCallArrivedListener oomaCallArrivedListener) {
        // Only one call-arrived listener is held; adding another replaces it.
        this.mOomaCallArrivedListener = oomaCallArrivedListener;
    }

    public void removeOomaCallArrivedListener() {
        this.mOomaCallArrivedListener = null;
    }

    public interface OomaCallArrivedListener {
        void onOomaCallArrived();
    }

    public interface AudioManagerEventsListener {
        void onGSMCallArrived();

        void onGSMCallEnded();

        void onGSMCallAccepted();

        void onBluetoothConnected();

        void onBluetoothDisconnected();
    }

    /**
     * The tone plays on its own thread because the player sleeps for 5 s between start and stop.
     */
    private void playInCallTone() {
        Log.d(TAG, "GSM: play tone!");
        new InCallTonePlayer().start();
    }

    private class InCallTonePlayer extends Thread {
        /**
         * Volume is relative to the voice-call stream's maximum, on the 0 to 100 scale that
         * ToneGenerator uses.
         */
        private static final int TONE_RELATIVE_VOLUME_HIPRI = 80;

        InCallTonePlayer() {
        }

        @Override
        public void run() {
            int toneType = ToneGenerator.TONE_SUP_CALL_WAITING;

            int tonePlayDuratation = 5000;

            ToneGenerator toneGenerator = null;

            // ToneGenerator's constructor throws a RuntimeException when it cannot be created; in
            // that case the tone is skipped.
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
                        TONE_RELATIVE_VOLUME_HIPRI);
            } catch (RuntimeException e) {
                toneGenerator = null;
            }

            if (toneGenerator != null) {
                toneGenerator.startTone(toneType);
                SystemClock.sleep(tonePlayDuratation);
                toneGenerator.stopTone();
                toneGenerator.release();
            }
        }
    }

    private class GSMCallStateReceiver extends PhoneStateListener {
        /**
         * When not null, this listener has silenced the ringer and still owes a restore. The
         * restore happens on the IDLE state or when STREAM_CALL is unset.
         */
        Integer oldRingerMode = null;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (isAudioManagerInitialized()) {
                // Any non-idle GSM state while ringing ends the ring stream, which also restores
                // the saved mode, speaker and mute.
                if (state != TelephonyManager.CALL_STATE_IDLE
                        && mCurrentAudioStream == STREAM_RING) {
                    unsetAudioStream(mCurrentAudioStream);
                }
                if (state != TelephonyManager.CALL_STATE_IDLE) {
                    if (mCurrentAudioStream == STREAM_CALL) {
                        // RINGING always takes the arrived branch. OFFHOOK takes the accepted
                        // branch only when listeners exist. Example: with no listeners registered,
                        // OFFHOOK during a call still saves and silences the ringer and may play
                        // the tone.
                        if (mAudioManagerEventsListeners == null
                                || mAudioManagerEventsListeners.isEmpty()
                                || state != TelephonyManager.CALL_STATE_OFFHOOK) {
                            Log.d(TAG, "GSM: ringing");
                            for (int i = 0; i < mAudioManagerEventsListeners.size(); i++) {
                                mAudioManagerEventsListeners.get(i).onGSMCallArrived();
                            }
                            // mute ringer, once per GSM call: a later non-idle state would save the
                            // silent mode over the user's own
                            if (oldRingerMode == null) {
                                oldRingerMode = mAudioManager.getRingerMode();
                                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                                // if bluetooth headset is not used for current
                                // outgoing call - we are playing in call tone
                                if (!mIsBluetoothUsed) {
                                    // play in call tone
                                    playInCallTone();
                                }
                            }
                        } else {
                            Log.d(TAG, "GSM: call accepted");

                            for (int i = 0; i < mAudioManagerEventsListeners.size(); i++) {
                                mAudioManagerEventsListeners.get(i).onGSMCallAccepted();
                            }
                        }
                    } else if (mCurrentAudioStream == STREAM_VOICEMAIL) {
                        Log.d(TAG, "GSM: incoming call inside Voicemail playback");
                        for (int i = 0; i < mAudioManagerEventsListeners.size(); i++) {
                            mAudioManagerEventsListeners.get(i).onGSMCallArrived();
                        }
                    }
                } else {
                    Log.d(TAG, "GSM: call ended");
                    // set old ringer mode
                    if (oldRingerMode != null) {
                        mAudioManager.setRingerMode(oldRingerMode);
                        oldRingerMode = null;

                        if (mAudioManagerEventsListeners != null
                                && !mAudioManagerEventsListeners.isEmpty()) {
                            for (int i = 0; i < mAudioManagerEventsListeners.size(); i++) {
                                mAudioManagerEventsListeners.get(i).onGSMCallEnded();
                            }
                        }
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        }
    }

    private boolean areTelephonyAndAudioInitialized() {
        return isTelephonyManagerInitialized() && isAudioManagerInitialized();
    }

    private boolean isTelephonyManagerInitialized() {
        boolean isOK = true;

        if (mTelephonyManager == null) {
            Log.e(TAG, "TelephonyManager is null. Call iniWithContext() to use it");
            isOK = false;
        }
        return isOK;
    }

    private boolean isAudioManagerInitialized() {
        boolean isOK = true;

        if (mAudioManager == null) {
            Log.e(TAG, "AudioManager is null. Call iniWithContext() to use it");
            isOK = false;
        }
        return isOK;
    }

    /**
     * A matching contact with its own ringtone overrides the default uri; otherwise the given uri
     * is used.
     */
    private Ringtone getRingtone(String remoteContact, Uri uri) {
        CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(mContext, remoteContact);
        if (callerInfo != null && callerInfo.contactExists && callerInfo.contactRingtoneUri != null) {
            Log.d(TAG, "Found ringtone for " + callerInfo.name);
            uri = callerInfo.contactRingtoneUri;
        }

        return RingtoneManager.getRingtone(mContext, uri);
    }

    /**
     * Focus is requested before the ringer mode is read. In silent mode nothing plays. In vibrate
     * mode the phone only vibrates. In normal mode it vibrates where hardware exists, sets
     * MODE_RINGTONE, and plays the ringtone only if focus was granted.
     */
    private void startRing(String remoteContact) {
        if (isAudioManagerInitialized()) {
            if (isRinging()) {
                Log.d(TAG, "Ringtone is already playing");
            } else {
                int result = mAudioManager.requestAudioFocus(mRingerFocusListener,
                        AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                int ringerMode = mAudioManager.getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    Log.d(TAG, "Silent mode is ON - no ringtone will be playing");
                } else {
                    mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    if (mVibrator.hasVibrator()) {
                        long[] pattern = {
                                0, VIBRATE_LENGTH, VIBRATE_PAUSE
                        };
                        // Repeat index 0 restarts the pattern from its first entry, so vibration
                        // continues until stopRing cancels it.
                        mVibrator.vibrate(pattern, 0);
                    } else {
                        Log.e(TAG,
                                "A device doesn't have vibrator. No vibrate will be used for incoming call");
                    }

                    if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                        Uri ringtoneUri = RingtoneManager
                                .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        mRingtone = getRingtone(remoteContact, ringtoneUri);
                        mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            mRingtone.play();
                        }
                    }
                }
            }
        }
    }

    /**
     * With needsUnfocus false, as used by muteRingerAndVibro, ring focus is kept and the stream
     * stays STREAM_RING; only unsetting the stream releases focus.
     */
    private void stopRing(boolean needsUnfocus) {
        if (isAudioManagerInitialized()) {
            if (isRinging()) {
                Log.d(TAG, "Stop ring!");
                mRingtone.stop();
                mRingtone = null;
            }
            if (mVibrator != null) {
                Log.d(TAG, "Stop vibro!");
                mVibrator.cancel();
                mVibrator = null;
            }
            if(needsUnfocus){
                mAudioManager.abandonAudioFocus(mRingerFocusListener);
                Log.d(TAG, "Unfocus ringer!");
            }
        }
    }

    public void muteRingerAndVibro() {
        stopRing(false);
    }

    /**
     * mVibrator stays non-null until stopRing runs, so this returns true in vibrate or normal mode
     * even when no ringtone is playing.
     */
    public boolean isRingingOrVibro() {
        return isRinging() || mVibrator != null;
    }

    private boolean isRinging() {
        return mRingtone != null && mRingtone.isPlaying();
    }

    /**
     * Reports true when A2DP or SCO routing is active or a headset is connected, even if no audio
     * is currently routed to it.
     */
    public boolean isBluetoothOn() {
        boolean isUsed = false;
        if (isAudioManagerInitialized()) {
            // A device without Bluetooth has no adapter and so no headset.
            boolean isHeadsetConnected = mBluetoothAdapter != null && mBluetoothAdapter
                    .getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothProfile.STATE_CONNECTED;
            Log.d(TAG, "headset connected?" + ((isHeadsetConnected) ? "yes" : "no"));
            Log.d(TAG, "isBluetoothA2dpOn " + ((mAudioManager.isBluetoothA2dpOn()) ? "yes" : "no"));
            Log.d(TAG, "isBluetoothScoOn " + ((mAudioManager.isBluetoothScoOn()) ? "yes" : "no"));
            isUsed = mAudioManager.isBluetoothA2dpOn() || mAudioManager.isBluetoothScoOn()
                    || isHeadsetConnected;
        }

        return isUsed;
    }

    /**
     * The headset-profile device asks for a profile proxy and continues in
     * mHeadsetProfileListener. Other devices start SCO directly, but only when isBluetoothOn
     * reports a headset or an active route.
     */
    public void startBluetooth() {
        if (isAudioManagerInitialized()) {
            if (!mIsBluetoothUsed) {
                if (useHeadsetProfile()) {
                    Log.d(TAG, "Attempt to startBluetooth");
                    if (mBluetoothAdapter != null) {
                        // The proxy is requested only when the platform reports SCO usable outside
                        // a telephony call.
                        boolean isBT = mAudioManager.isBluetoothScoAvailableOffCall();
                        if (isBT) {
                            mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener,
                                    BluetoothProfile.HEADSET);
                            Log.d(TAG, "HeadsetProfileListener is registered");
                        } else {
                            Log.d(TAG, "isBluetoothScoAvailableOffCall = false");
                        }
                    }
                } else {
                    if (isBluetoothOn()) {
                        Log.d(TAG, "startBluetooth SCO");
                        mAudioManager.startBluetoothSco();
                        mAudioManager.setBluetoothScoOn(true);
                    }
                }
            } else {
                Log.d(TAG, "Bluetooth connection is already used for call - no need to start");
            }
        }
    }

    /**
     * Both paths clear mIsBluetoothUsed. The headset-profile path also cancels the countdown,
     * closes the proxy, and leaves the mode at MODE_IN_COMMUNICATION; unsetAudioStream then
     * overwrites that mode with the saved one.
     */
    public void stopBluetooth() {
        if (isAudioManagerInitialized()) {
            mIsBluetoothUsed = false;
            if (useHeadsetProfile()) {
                Log.d(TAG, "Close Bluetooth Profile Proxy");
                if (mIsCountDownOn) {
                    mIsCountDownOn = false;
                    mCountDown.cancel();
                }
                if (mBluetoothHeadset != null) {

                    // During voicemail no voice recognition was started (the profile listener only
                    // set normal mode), so none is stopped.
                    if (mCurrentAudioStream != STREAM_VOICEMAIL) {
                        Log.d(TAG, "stopBluetooth voice recognition");
                    mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
                }
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                    mBluetoothHeadset = null;
                }
                mConnectedHeadset = null;
                Log.d(TAG, "Setting audio mode MODE_IN_COMMUNICATION");
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            } else {
                Log.d(TAG, "stopBluetooth SCO");
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
            }
        }
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than a connection-state change is treated as an audio-state change;
            // these are the only two actions registered.
            if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // Headset device was connected/disconnected

                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                        BluetoothHeadset.STATE_DISCONNECTED);

                // A headset connecting mid-call starts SCO directly, or goes through
                // startBluetooth on the headset-profile device.
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    Log.d(TAG, "Headset connected");

                    if (!useHeadsetProfile()) {
                        Log.d(TAG, "Start Bluetooth SCO");

                        mAudioManager.startBluetoothSco();
                        mAudioManager.setBluetoothScoOn(true);
                    } else {
                        startBluetooth();
                    }
                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    Log.d(TAG, "Headset disconnected");
                    // Cleared before stopBluetooth; stopBluetooth also clears it.
                    mIsBluetoothUsed = false;
                    stopBluetooth();

                    for (int i = 0; i < mAudioManagerEventsListeners.size(); i++) {
                        mAudioManagerEventsListeners.get(i).onBluetoothDisconnected();
                    }
                }
            } else {
                // Audio state to Headset device was changed (audio connected or
                // disconnected)

                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                        BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    Log.d(TAG, "Headset audio connected");

                    // Audio is now routed to the headset, so the countdown that kept requesting
                    // voice recognition is no longer needed.
                    if (useHeadsetProfile() && mIsCountDownOn) {
                        mIsCountDownOn = false;
                        mCountDown.cancel();
                    }
                    mIsBluetoothUsed = true;

                    for (int i = 0; i < mAudioManagerEventsListeners.size(); i++) {
                        mAudioManagerEventsListeners.get(i).onBluetoothConnected();
                    }
                } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    Log.d(TAG, "Headset audio disconnected");

                    mIsBluetoothUsed = false;
                }
            }
        }
    }

    private boolean isSpeakerOn() {
        boolean isOn = false;
        if (isAudioManagerInitialized()) {
            isOn = mAudioManager.isSpeakerphoneOn();
        }

        return isOn;
    }

    public void setSpeaker(boolean isOn) {
        if (isAudioManagerInitialized()) {
            Log.d(TAG, "Setting speaker " + (isOn ? "ON" : "OFF"));
            mAudioManager.setSpeakerphoneOn(isOn);
        }
    }

    public void setMicrophoneMute(boolean isOn) {
        if (isAudioManagerInitialized()) {
            Log.d(TAG, "Setting MicrophoneMute " + (isOn ? "ON" : "OFF"));
            mAudioManager.setMicrophoneMute(isOn);
        }
    }

    /**
     * Handles focus changes for call and voicemail streams. Only a gain during a call on an SCO
     * device does anything: it restarts SCO with stop then start. Losses are only logged.
     */
    private class OomaAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK: {
                Log.d(TAG, "Focus gained");
                if (mCurrentAudioStream == STREAM_CALL && !useHeadsetProfile()) {
                    stopBluetooth();
                    startBluetooth();
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS: {
                Log.d(TAG, "Focus AUDIOFOCUS_LOSS");
                break;
            }
            default:
                break;
            }
        }

    }

    /**
     * Losing ring focus in any form tears down the whole ring stream, which stops the sound and
     * vibration, releases focus, and restores the saved audio state.
     */
    private class OomaRingerFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS: {
                          unsetAudioStream(STREAM_RING);
                          break;
                 }
            default:
                break;
            }
        }

    }

    /**
     * True only for one specific device name and model pair. It also logs build details on every
     * call, and it is called on many Bluetooth paths.
     */
    private boolean useHeadsetProfile() {
        Log.e(TAG, "DEVICE TYPE " + Build.DEVICE);
        Log.e(TAG, "BRAND TYPE " + Build.BRAND);
        Log.e(TAG, "MODEL TYPE " + Build.MODEL);

        return Build.DEVICE.equalsIgnoreCase("condor_umts") && Build.MODEL.equalsIgnoreCase("XT1021");
    }

    /**
     * False only for two specific device and brand pairs; those use normal mode for voicemail and
     * every other device uses communication mode.
     */
    private boolean useInCommunicationModeInVoicemail() {
        return !((Build.DEVICE.equalsIgnoreCase("g3") && Build.BRAND.equalsIgnoreCase("lge")) || (Build.DEVICE
                .equalsIgnoreCase("GT-I9100") && Build.BRAND.equalsIgnoreCase("samsung")));
    }

}
