/*
 * Draws itself in onDraw: first a filled circle that fits the smaller side of the view, then the
 * icon centred at its intrinsic size. The Builder collects colour, icon, id, gravity and margins
 * into one fixed square FrameLayout.LayoutParams. create() then builds the view, copies those
 * values into its fields, and adds it to the parent in a single step.
 */
package com.dortevik.office.fab;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A round button in a solid colour with an icon in its centre. The Builder makes one and adds it to
 * the given parent at the gravity and margins asked for.
 */
public class FloatingActionButton extends View {

    /**
     * This is the diameter in dp, converted by the Builder with the screen density: for example,
     * 56 × 2.0 gives 112 px.
     */
    private static final int SIZE_DP = 56;

    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable mDrawable;

    public FloatingActionButton(Context context) {
        super(context);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Using the smaller side for the radius keeps the circle inside a view that is not square.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mButtonPaint);
        if (mDrawable != null) {
            // The icon is centred with integer maths: a 24 px icon in a 112 px view gets left =
            // (112 − 24) / 2 = 44.
            int left = (getWidth() - mDrawable.getIntrinsicWidth()) / 2;
            int top = (getHeight() - mDrawable.getIntrinsicHeight()) / 2;
            mDrawable.setBounds(left, top, left + mDrawable.getIntrinsicWidth(), top + mDrawable.getIntrinsicHeight());
            mDrawable.draw(canvas);
        }
    }

    public static class Builder {
        private final Activity mActivity;
        private final ViewGroup mParent;
        private final FrameLayout.LayoutParams mParams;
        private final float mDensity;
        private Drawable mDrawable;
        /**
         * The defaults are a white circle and no id; a button created without withDrawable draws
         * only the circle.
         */
        private int mButtonColor = Color.WHITE;
        private int mId = View.NO_ID;

        public Builder(Activity activity, ViewGroup parent) {
            mActivity = activity;
            mParent = parent;
            mDensity = activity.getResources().getDisplayMetrics().density;
            int size = (int) (SIZE_DP * mDensity);
            // The square size is fixed here and cannot be changed later. Gravity starts at
            // bottom-right and can be replaced by withGravity.
            mParams = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT);
        }

        public Builder withDrawable(Drawable drawable) {
            mDrawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            mButtonColor = color;
            return this;
        }

        public Builder withGravity(int gravity) {
            mParams.gravity = gravity;
            return this;
        }

        /**
         * Margins in dp.
         */
        public Builder withMargins(int left, int top, int right, int bottom) {
            // Each dp margin is scaled and then truncated: 16 dp at density 1.5 gives 24 px.
            mParams.setMargins((int) (left * mDensity), (int) (top * mDensity),
                    (int) (right * mDensity), (int) (bottom * mDensity));
            return this;
        }

        public Builder withId(int id) {
            mId = id;
            return this;
        }

        public FloatingActionButton create() {
            FloatingActionButton button = new FloatingActionButton(mActivity);
            button.mButtonPaint.setColor(mButtonColor);
            button.mDrawable = mDrawable;
            button.setId(mId);
            // The same LayoutParams object is passed on every create, so calling create twice adds
            // two buttons that share it.
            mParent.addView(button, mParams);
            return button;
        }
    }
}
