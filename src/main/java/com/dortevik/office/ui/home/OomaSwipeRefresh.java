/*
 * A SwipeRefreshLayout with nothing added, offering the two constructors that code and XML
 * inflation need.
 */
package com.dortevik.office.ui.home;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh layout of the voicemail and call log lists.
 */
public class OomaSwipeRefresh extends SwipeRefreshLayout {

    public OomaSwipeRefresh(Context context) {
        super(context);
    }

    public OomaSwipeRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
