/*
 * Builds two circular buttons in code inside a centred horizontal row. Clicks on them go to the
 * AnswerListener. startPing and stopPing start and stop an endless pulse on the answer button
 * only. With no listener set, clicks are ignored.
 */
package com.dortevik.office.ui.glowpad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dortevik.office.R;

/**
 * Incoming-call control: a decline target on the left and an answer target on the right, each a
 * round button with its word. While pinging, the answer target pulses to draw attention.
 */
public class GlowPadWrapper extends LinearLayout implements View.OnClickListener {

    public interface AnswerListener {
        void onAnswer();

        void onDecline();
    }

    /**
     * Milliseconds for one grow or one shrink, so one full pulse takes 1200 ms.
     */
    private static final int PING_DURATION = 600;

    private final Button mDeclineTarget;
    private final Button mAnswerTarget;
    private AnswerListener mAnswerListener;

    public GlowPadWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Children are added left to right, so decline is added first to sit on the left.
        mDeclineTarget = addTarget(R.string.call_decline, Color.rgb(0xd3, 0x2f, 0x2f));
        mAnswerTarget = addTarget(R.string.call_answer, Color.rgb(0x38, 0x8e, 0x3c));
    }

    private Button addTarget(int textResId, int color) {
        // Each target is 72 dp square, and 36 dp on both sides. On a density-2 screen that is 144
        // pixels with 72-pixel margins, so 432 pixels wide in all.
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        int margin = size / 2;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);

        Button target = new Button(getContext());
        target.setBackground(circle);
        target.setText(textResId);
        target.setTextColor(Color.WHITE);
        // Zero padding leaves the whole circle for the word, which the button centres.
        target.setPadding(0, 0, 0, 0);
        target.setOnClickListener(this);
        LayoutParams params = new LayoutParams(size, size);
        params.setMargins(margin, 0, margin, 0);
        addView(target, params);
        return target;
    }

    public void setAnswerListener(AnswerListener listener) {
        mAnswerListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mAnswerListener == null) {
            return;
        }
        // Buttons are told apart by identity, so a view that is neither target does nothing.
        if (v == mAnswerTarget) {
            mAnswerListener.onAnswer();
        } else if (v == mDeclineTarget) {
            mAnswerListener.onDecline();
        }
    }

    public void startPing() {
        // Scales from 1 to 1.15 about the button's centre, so it swells in place instead of
        // drifting.
        ScaleAnimation ping = new ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ping.setDuration(PING_DURATION);
        // REVERSE with INFINITE repeats grows and shrinks forever until stopPing clears it, and
        // calling startPing again replaces the running pulse.
        ping.setRepeatMode(Animation.REVERSE);
        ping.setRepeatCount(Animation.INFINITE);
        mAnswerTarget.startAnimation(ping);
    }

    public void stopPing() {
        mAnswerTarget.clearAnimation();
    }
}
