/*
 * A FrameLayout with no behaviour of its own; both constructors pass straight through so it can be
 * inflated from XML with or without a default style.
 */
package com.dortevik.office.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * One key of the dial pad, holding the key's label. DialpadView reports its clicks.
 */
public class DialpadKeyButton extends FrameLayout {

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
