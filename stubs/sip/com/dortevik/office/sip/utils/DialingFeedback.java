// Stands in for the SIP library's DialingFeedback: the key tone and vibration of a dial pad,
// following the system's dial-pad tone and haptic feedback settings.
package com.dortevik.office.sip.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.provider.Settings;

public class DialingFeedback {

    private static final int TONE_LENGTH_MS = 150;
    private static final int TONE_VOLUME = 80;
    private static final long VIBRATE_MS = 30;

    private final Context mContext;
    /** In a call the tones go to the voice-call stream, so they are heard in the earpiece. */
    private final int mToneStream;
    private ToneGenerator mToneGenerator;
    private boolean mDialTones;
    private boolean mHaptic;

    public DialingFeedback(Context context, boolean inCall) {
        mContext = context;
        mToneStream = inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF;
    }

    /** Reads the system settings and takes the tone generator; pause gives it back. */
    public void resume() {
        mDialTones = Settings.System.getInt(mContext.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) != 0;
        mHaptic = Settings.System.getInt(mContext.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
        if (mDialTones && mToneGenerator == null) {
            mToneGenerator = new ToneGenerator(mToneStream, TONE_VOLUME);
        }
    }

    public void pause() {
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    /** tone is a ToneGenerator tone, e.g. ToneGenerator.TONE_DTMF_5. */
    public void giveFeedback(int tone) {
        if (mToneGenerator != null) {
            mToneGenerator.startTone(tone, TONE_LENGTH_MS);
        }
        hapticFeedback();
    }

    public void hapticFeedback() {
        if (mHaptic) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_MS);
        }
    }
}
