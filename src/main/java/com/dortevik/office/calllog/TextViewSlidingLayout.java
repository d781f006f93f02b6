/*
 * Replaces the tab views of SlidingTabLayout with plain text tabs, for a view pager whose adapter
 * must be a CallHistoryTabAdapter. populateTabStrip builds one text tab per adapter page and takes
 * its label from getTabText. Every tab shares one TabClickListener, and each tab is added to the
 * inherited tab strip.
 */
package com.dortevik.office.calllog;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevik.office.ui.home.SlidingTabLayout;

/**
 * Layout based on sliding tabs, but uses textView instead of imageView
 */
public class TextViewSlidingLayout extends SlidingTabLayout {

    public TextViewSlidingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewSlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewSlidingLayout(Context context) {
        super(context);
    }

    @Override
    protected View createDefaultTabView(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 on every tab splits the strip's width evenly among them.
        params.weight = 1;
        params.gravity = Gravity.CENTER;

        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(params);
        textView.setTextColor(Color.WHITE);
        // The theme's selectableItemBackground, which gives tap feedback, is applied only from
        // HONEYCOMB on; older devices keep a plain background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                    outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
        }
        // Converts 16 dp to pixels, for example 32 px at a density of 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * Fills tab strip with inactive views.
     */
    @Override
    protected void populateTabStrip() {
        CallHistoryTabAdapter adapter;
        try {
            // Any other adapter type becomes an IllegalStateException naming the required class,
            // since getTabText is read from a CallHistoryTabAdapter.
            adapter = (CallHistoryTabAdapter) mViewPager.getAdapter();
        } catch (ClassCastException ex) {
            throw new IllegalStateException
                    ("You should pass CallHistoryTabAdapter to display tabs correctly.", ex);
        }

        View.OnClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = (TextView) createDefaultTabView(getContext());
            tabView.setText(adapter.getTabText(i));
            tabView.setOnClickListener(tabClickListener);
            // Tabs start in white at alpha 0x4d, about 30% opacity, as their inactive look; this
            // overrides the solid white set in createDefaultTabView.
            tabView.setTextColor(Color.argb(0x4d, 0xff, 0xff, 0xff));

            mTabStrip.addView(tabView);
        }
    }
}
