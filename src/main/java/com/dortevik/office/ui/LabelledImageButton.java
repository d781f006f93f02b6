/*
 * Reads the word, its size and its colour once at construction, then draws the word centred in the
 * bottom padding after the image is drawn. A state change forces a redraw, so the word's alpha
 * follows enabled and disabled.
 */
package com.dortevik.office.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton that writes its word (android:text, android:textSize, android:textColor) in its
 * bottom padding, under its image. The word belongs to the button, so it shows and hides with it
 * and fades while it is disabled.
 */
public class LabelledImageButton extends ImageButton {

    // Sorted by attribute id, as obtainStyledAttributes needs
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTextColor;
    private final CharSequence mText;

    public LabelledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // Without android:textSize the size is 12 scaled pixels, so it follows the user's font
        // scale.
        mPaint.setTextSize(a.getDimension(0, 12 * getResources().getDisplayMetrics().scaledDensity));
        mTextColor = a.getColor(1, Color.BLACK);
        mText = a.getText(2);
        a.recycle();
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Enabling or disabling changes the drawable state, and the redraw makes onDraw re-pick
        // the word's alpha.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mText == null) {
            return;
        }
        // setColor also resets the alpha, so a fade left over from a disabled draw never sticks
        // once the button is enabled again.
        mPaint.setColor(mTextColor);
        if (!isEnabled()) {
            // An opaque colour (alpha 255) is drawn at alpha 127.
            mPaint.setAlpha(Color.alpha(mTextColor) / 2);
        }
        // The baseline is chosen so the glyphs sit centred in the bottom padding. With height 200
        // and padding 40 the centre is at 180. With ascent -28 and descent 7 the baseline is 180 +
        // 10.5 = 190.5.
        float y = getHeight() - getPaddingBottom() / 2f - (mPaint.descent() + mPaint.ascent()) / 2f;
        canvas.drawText(mText, 0, mText.length(), getWidth() / 2f, y, mPaint);
    }
}
