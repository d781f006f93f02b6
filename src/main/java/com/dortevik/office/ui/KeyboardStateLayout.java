/*
 * Watches its own height changes, while the width stays the same, to tell the listener when the
 * soft keyboard appears or goes away. The listener is told only on a change of state.
 */
package com.dortevik.office.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout that tells its listener when the soft keyboard shows or hides. The window must
 * resize for the keyboard (adjustResize): a height loss of more than a quarter of the screen
 * counts as the keyboard showing.
 */
public class KeyboardStateLayout extends LinearLayout {

    public interface OnKeyboardStateListener {
        void onKeyboardStateChanged(boolean isShown);
    }

    private OnKeyboardStateListener mListener;
    /**
     * The last state reported. It starts false, so the first report comes when the keyboard first
     * appears.
     */
    private boolean mKeyboardShown;

    public KeyboardStateLayout(Context context) {
        super(context);
    }

    public KeyboardStateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardStateLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnKeyboardStateListener(OnKeyboardStateListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout (oldh == 0) and width changes (rotation) say nothing about the keyboard.
        if (oldh == 0 || w != oldw) {
            return;
        }
        // With a 1920-pixel display the threshold is 480, so a shrink from 1800 to 1100 (700)
        // means shown. A change of 480 or less keeps the previous state.
        int threshold = getResources().getDisplayMetrics().heightPixels / 4;
        boolean shown = mKeyboardShown;
        if (oldh - h > threshold) {
            shown = true;
        } else if (h - oldh > threshold) {
            shown = false;
        }
        // Repeated shrinks while the keyboard is already shown report nothing more.
        if (shown != mKeyboardShown) {
            mKeyboardShown = shown;
            if (mListener != null) {
                mListener.onKeyboardStateChanged(shown);
            }
        }
    }
}
