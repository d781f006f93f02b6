/*
 * Scrollable strip of icon tabs kept in step with a ViewPager. setViewPager builds one tab per
 * adapter page and listens to the pager. PagerListener records the selected position and scroll
 * offset, fades the unselected tabs, and passes each event on to the outside listener. The inner
 * strip draws the indicator after its children, in the colorizer's colour, sliding it between tabs
 * as the pager scrolls. A tab click sets the pager's current page, which comes back through the
 * same listener.
 */
package com.dortevik.office.ui.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip above a ViewPager: one tab per page, the selected tab highlighted with an indicator
 * line under it that follows the pager's scrolling. A tab click shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * Both use 0x4d out of 255, about 30 percent, so text tabs and icon tabs fade alike.
     */
    private static final int INACTIVE_TEXT_COLOR = Color.argb(0x4d, 0xff, 0xff, 0xff);
    private static final float INACTIVE_ALPHA = 0x4d / 255f;

    protected ViewPager mViewPager;
    protected final LinearLayout mTabStrip;

    private TabColorizer mTabColorizer;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private final ViewPager.OnPageChangeListener mPagerListener = new PagerListener();
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    /**
     * During a scroll this is the left page of the two shown, with mSelectionOffset from 0 to
     * under 1 measuring how far the next one has come in.
     */
    private int mSelectedPosition;
    private float mSelectionOffset;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.horizontalScrollViewStyle);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Tabs share the whole width when they fit.
        setFillViewport(true);
        mIndicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);

        mTabStrip = new LinearLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                // Drawn after the children so the line lies over the tabs.
                drawIndicator(canvas);
            }
        };
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs and the old pager's listener go first, so only one pager ever drives the strip;
        // passing null leaves it empty.
        mTabStrip.removeAllViews();
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPagerListener);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPagerListener);
            populateTabStrip();
            // Starts on the pager's current page with no offset, so the right tab is marked before
            // any scroll.
            mSelectedPosition = viewPager.getCurrentItem();
            mSelectionOffset = 0f;
            updateTabs();
        }
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        // Redraws the strip so the indicator takes the new colour at once; without a colorizer no
        // indicator is drawn.
        mTabStrip.invalidate();
    }

    /**
     * The listener gets every page change of the pager set with setViewPager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /**
     * A tab with an icon; populateTabStrip sets the icon of each page.
     */
    protected View createDefaultTabView(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With weight 1 the tabs share the strip's width equally when they fit.
        params.weight = 1;
        params.gravity = Gravity.CENTER;

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        TypedValue outValue = new TypedValue();
        // The theme's selectable background gives each tab the platform's touch feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        imageView.setBackgroundResource(outValue.resourceId);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        imageView.setPadding(padding, padding, padding, padding);
        return imageView;
    }

    /**
     * Adds one icon tab per page of the home pager.
     */
    protected void populateTabStrip() {
        // The pager's adapter must be a HomeTabAdapter, or this cast throws, and it must be set
        // before setViewPager.
        HomeTabAdapter adapter = (HomeTabAdapter) mViewPager.getAdapter();
        View.OnClickListener tabClickListener = new TabClickListener();
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView tabView = (ImageView) createDefaultTabView(getContext());
            tabView.setImageResource(adapter.getTabIcon(i));
            tabView.setOnClickListener(tabClickListener);
            mTabStrip.addView(tabView);
        }
    }

    /**
     * Shows the clicked tab's page.
     */
    protected class TabClickListener implements View.OnClickListener {

        public TabClickListener() {
        }

        @Override
        public void onClick(View v) {
            // The tab's index is found by identity among the strip's children and used as the page
            // number.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    private class PagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // When scrolling back, the position is already the earlier page with an offset near 1,
            // so the line moves left smoothly.
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            mTabStrip.invalidate();
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            mSelectedPosition = position;
            // The offset is zeroed so the line snaps fully under the chosen tab.
            mSelectionOffset = 0f;
            updateTabs();
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Marks the selected tab: white text or a full icon; the others are faded.
     */
    private void updateTabs() {
        // Tabs are restyled only on selection, not on every scroll frame, so the fade changes once
        // the page settles.
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View tab = mTabStrip.getChildAt(i);
            boolean selected = i == mSelectedPosition;
            tab.setSelected(selected);
            if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(selected ? Color.WHITE : INACTIVE_TEXT_COLOR);
            } else {
                tab.setAlpha(selected ? 1f : INACTIVE_ALPHA);
            }
        }
        mTabStrip.invalidate();
    }

    private void drawIndicator(Canvas canvas) {
        // getChildAt returns null for a position past the tabs, and then nothing is drawn.
        View tab = mTabStrip.getChildAt(mSelectedPosition);
        if (tab == null || mTabColorizer == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        // While the pager scrolls the line slides towards the next tab.
        View next = mTabStrip.getChildAt(mSelectedPosition + 1);
        if (mSelectionOffset > 0f && next != null) {
            // With tab 0 at 0 to 360, tab 1 at 360 to 720 and offset 0.25, left becomes 90 and
            // right 450.
            left += mSelectionOffset * (next.getLeft() - left);
            right += mSelectionOffset * (next.getRight() - right);
        }
        mIndicatorPaint.setColor(mTabColorizer.getIndicatorColor(mSelectedPosition));
        // The line is mIndicatorHeight (3 dp) tall, sitting along the strip's bottom edge.
        int bottom = mTabStrip.getHeight();
        canvas.drawRect(left, bottom - mIndicatorHeight, right, bottom, mIndicatorPaint);
    }
}
