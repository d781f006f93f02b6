/*
 * A ListView that asks its listener for more rows when the user scrolls to the bottom, and shows a
 * progress bar in a footer while rows load. setListViewTouchListener installs the scroll listener
 * that calls onListViewPulledUp. The caller wraps its load in loadStarted and loadFinished, which
 * toggle the footer bar and the mIsLoading flag that blocks repeated requests while a load runs.
 */
package com.dortevik.office.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dortevik.office.R;

public class ListViewWithFooter extends ListView {
	private ListViewTouchEventListener mTouchListener;
	private boolean mIsLoading;
	/**
	 * Holds the previous first-plus-visible count; -1 never equals a real count, so the first
	 * qualifying scroll always fires.
	 */
	private int mLastInScreen = -1;
	private ProgressBar mFooterBar;

	public ListViewWithFooter(Context context) {
		super(context);
		mIsLoading = false;
		init();
	}

	public ListViewWithFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIsLoading = false;
		init();
	}

	public ListViewWithFooter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mIsLoading = false;
		init();
	}

	private void init() {
		View footerProgressView = inflate(getContext(), R.layout.loading_item, null);
		mFooterBar = (ProgressBar) footerProgressView.findViewById(R.id.loading_item_progress);
		mFooterBar.setVisibility(GONE);
		// Added as not selectable, so tapping the footer row does nothing.
		addFooterView(footerProgressView, null, false);
	}

	public void setListViewTouchListener(ListViewTouchEventListener l) {
		mTouchListener = l;
		setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (visibleItemCount > 0) {
					// With 20 rows plus the footer, totalItemCount is 21; first 14 and visible 6
					// give 20, which is at least 20, so a request is made.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					// The last item or the footer after it is on screen. A layout that shows the same
					// rows again (the footer shown or hidden) does not ask again.
					if (lastInScreen >= totalItemCount - 1 && lastInScreen != mLastInScreen && !mIsLoading) {
						mTouchListener.onListViewPulledUp();
					}
					mLastInScreen = lastInScreen;
				}
			}
		});
	}

	public void loadStarted() {
		mFooterBar.setVisibility(VISIBLE);
		mIsLoading = true;
	}

	public void loadFinished() {
		mFooterBar.setVisibility(GONE);
		mIsLoading = false;
	}

	public interface ListViewTouchEventListener {
		public void onListViewPulledUp();
	}
}
