/*
 * After inflation, every key in the layout gets one shared click handler. The handler finds the
 * clicked key's index in KEY_IDS and passes the entries at that index in KEY_CODES and DIAL_TONES
 * to the listener. The three arrays run in parallel, so index i must describe the same key in
 * each.
 */
package com.dortevik.office.dialpad;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dortevik.office.R;

/**
 * The twelve-key dial pad. Its layout holds a DialpadKeyButton for each key with the ids below;
 * a click on a key reports the key code and the DTMF tone of that key.
 */
public class DialpadView extends LinearLayout implements View.OnClickListener {

    public interface OnDialKeyListener {
        void onTrigger(int keyCode, int dialTone);
    }

    /**
     * The order binds each id to the key code and tone at the same index. For example, index 10 is
     * star, with KEYCODE_STAR and TONE_DTMF_S; reordering one array alone mismatches keys and
     * tones.
     */
    private static final int[] KEY_IDS = {
            R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine, R.id.zero, R.id.star, R.id.pound};
    private static final int[] KEY_CODES = {
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4,
            KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8,
            KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND};
    private static final int[] DIAL_TONES = {
            ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
            ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6,
            ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9,
            ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P};

    private OnDialKeyListener mOnDialKeyListener;

    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < KEY_IDS.length; i++) {
            // This runs once the children exist. A layout missing any of these ids makes
            // findViewById return null, and this line then throws.
            findViewById(KEY_IDS[i]).setOnClickListener(this);
        }
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        // Passing null removes the listener; later key clicks are then ignored.
        mOnDialKeyListener = listener;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < KEY_IDS.length; i++) {
            // This is a linear search over the twelve ids; a view whose id is not listed falls
            // through with no effect.
            if (v.getId() == KEY_IDS[i]) {
                if (mOnDialKeyListener != null) {
                    mOnDialKeyListener.onTrigger(KEY_CODES[i], DIAL_TONES[i]);
                }
                return;
            }
        }
    }
}
