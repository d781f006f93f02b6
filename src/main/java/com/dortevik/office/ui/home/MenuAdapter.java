/*
 * Backs the navigation drawer list, where each row shows an icon, a label and a badge counter
 * built from a MenuItem. One position is marked disabled; that row uses its active drawable and
 * every other row uses the inactive one. Callers push missed-call and voicemail counts through
 * updateCounters, which redraws the list so the badges on the call and voicemail rows change.
 */
package com.dortevik.office.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevik.office.R;

class MenuAdapter extends BaseAdapter {
    
    /**
     * Holds resource ids only: two drawables for the selected and unselected look, and the label
     * string, which also decides which counter the row shows, if any.
     */
    static class MenuItem {
        
        private int mDrawableIdActive;
        private int mDrawableIdInactive;
        private int mStringId;
        
        MenuItem(int drawableIdActive, int drawableIdInactive, int stringId) {
            this.mDrawableIdActive = drawableIdActive;
            this.mDrawableIdInactive = drawableIdInactive;
            this.mStringId = stringId;
        }
    }
    
    private MenuItem[] mMenuItems;
    private LayoutInflater mInfalter;
    /**
     * Starts at 0, so the first row counts as disabled until setDisabledPosition is called.
     */
    private int mDisabledPosition;
    private int mMissedCallsCounter;
    private int mVoicemailsCounter;
    
    public MenuAdapter(Context context, MenuItem[] menuItems) {
        mMenuItems = menuItems;
        mInfalter = LayoutInflater.from(context);
    }
    
    public void updateCounters(int missedCallsCounter, int voicemailsCounter) {
        mMissedCallsCounter = missedCallsCounter;
        mVoicemailsCounter = voicemailsCounter;
        // Makes the list rebind its visible rows so the new counts appear.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMenuItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mMenuItems[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the drawable id currently shown for the row, so it changes when the disabled
        // position moves.
        return isEnabled(position) ? mMenuItems[position].mDrawableIdInactive : mMenuItems[position].mDrawableIdActive;
    }
    
    @Override
    public boolean isEnabled(int position) {
        return position != mDisabledPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem currentMenuItem = (MenuItem) getItem(position);
        if (convertView == null) {
            // Inflated with no parent, so layout params from the list are not applied to the row's
            // root.
            convertView = mInfalter.inflate(R.layout.navigation_item, null);
        }
        ImageView itemIcon = (ImageView) convertView.findViewById(R.id.navigation_item_icon);
        TextView itemLabel = (TextView) convertView.findViewById(R.id.navigation_item_label);
        TextView counter = (TextView) convertView.findViewById(R.id.counter);
        itemIcon.setImageResource(isEnabled(position) ? currentMenuItem.mDrawableIdInactive : currentMenuItem.mDrawableIdActive);
        itemLabel.setText(currentMenuItem.mStringId);
        // The label string id picks the badge: the call row shows missed calls and the voicemail
        // row shows voicemails. A count of zero or below hides the badge, and INVISIBLE keeps its
        // space in the layout.
        switch (currentMenuItem.mStringId) {
        case R.string.navigation_item_call:
            if (mMissedCallsCounter > 0) {
                counter.setText(String.valueOf(mMissedCallsCounter));
                counter.setVisibility(View.VISIBLE);
            } else {
                counter.setVisibility(View.INVISIBLE);
            }
            break;
        case R.string.navigation_item_voicemail:
            if (mVoicemailsCounter > 0) {
                counter.setText(String.valueOf(mVoicemailsCounter));
                counter.setVisibility(View.VISIBLE);
            } else {
                counter.setVisibility(View.INVISIBLE);
            }
            break;
        default:
            // A recycled view may still carry a visible badge from another row, so it is hidden
            // explicitly here.
            counter.setVisibility(View.INVISIBLE);
            break;
        }
        return convertView;
    }
    
    /**
     * Does not call notifyDataSetChanged; the new state shows once the list next rebinds its rows.
     */
    public void setDisabledPosition(int position) {
        mDisabledPosition = position;
    }

}
