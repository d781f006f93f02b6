/*
 * Supplies the four call history pages to a view pager, each page a new CallLogListFragment told
 * which call log type to show. Positions 0 to 3 map to the type strings held in mCallLogTypes and
 * to tab title resources in getTabText. The page count is the size of that map, so the two
 * mappings must stay in step.
 */
package com.dortevik.office.calllog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.dortevik.office.R;

public class CallHistoryTabAdapter extends FragmentStatePagerAdapter
{
    
    private static final int ALL_POSITION = 0;
    private static final int INCOMING_POSITION = 1;
    private static final int OUTGOING_POSITION = 2;
    private static final int MISSED_POSITION = 3;
    
    /**
     * Keyed by page position; getCount reads its size, which is 4.
     */
    private final SparseArray<String> mCallLogTypes = new SparseArray<>();
    
    public CallHistoryTabAdapter(FragmentManager fm)
    {
        super(fm);
        mCallLogTypes.append(ALL_POSITION, "all");
        mCallLogTypes.append(INCOMING_POSITION, "incoming");
        mCallLogTypes.append(OUTGOING_POSITION, "outgoing");
        mCallLogTypes.append(MISSED_POSITION, "missed");
    }
    
    @Override
    public Fragment getItem(int position)
    {
        CallLogListFragment itemFragment = new CallLogListFragment();
        Bundle args = new Bundle();
        // For example, position 2 produces a fragment whose type argument is "outgoing".
        args.putString(CallLogListFragment.EXTRA_CALL_LOG_TYPE, mCallLogTypes.get(position));
        args.putBoolean(CallLogListFragment.EXTRA_HAS_OPTIONS_MENU, false);
        itemFragment.setArguments(args);
        return itemFragment;
    }
    
    @Override
    public int getCount()
    {
        return mCallLogTypes.size();
    }
    
    /**
     * Maps a page position to the string resource ID for its tab title; any position outside 0 to
     * 3 yields -1.
     */
    public int getTabText(int position)
    {
        int resourceId = -1;
        switch (position)
        {
            case ALL_POSITION:
                resourceId = R.string.call_history_tab_all;
                break;
            case INCOMING_POSITION:
                resourceId = R.string.call_history_tab_incoming;
                break;
            case OUTGOING_POSITION:
                resourceId = R.string.call_history_tab_outgoing;
                break;
            case MISSED_POSITION:
                resourceId = R.string.call_history_tab_missed;
                break;
        }
        return resourceId;
    }
}
