/*
 * Supplies the four pages of the home tab pager. A SparseArray maps each position to a Fragment
 * class, and getItem builds a fresh instance of that class by reflection whenever the pager asks
 * for a page. getCount reports the map's size, so the pager shows exactly the positions registered
 * in the constructor. getTabIcon maps the same position constants to drawable ids, so the tab
 * icons line up with the pages.
 */
package com.dortevik.office.ui.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.dortevik.office.R;
import com.dortevik.office.calllog.CallLogListFragment;
import com.dortevik.office.contacts.ContactsFragment;
import com.dortevik.office.dialpad.NewDialerFragment;
import com.dortevik.office.favorites.FavListFragment;
import com.dortevik.office.utilities.OomaLog;

class HomeTabAdapter extends FragmentStatePagerAdapter {
    
    /**
     * Keys are pager positions and values are the classes to instantiate, so no fragment objects
     * are held here; the state pager adapter keeps the instances it creates.
     */
    private final SparseArray<Class<? extends Fragment>> mPagerFragments = new SparseArray<Class<? extends Fragment>>();
    
    public static final int CONTACTS_POSITION = 1;
    public static final int CALL_LOGS_POSITION = 2;
    public static final int DIALER_POSITION = 3;
    
    /**
     * Favorites takes position 0, ahead of the public constants 1 to 3, so positions run 0 to 3
     * with no gaps.
     */
    private static final int FAVORITES_POSITION = 0;
    
    public HomeTabAdapter(FragmentManager fm) {
        super(fm);
        mPagerFragments.put(FAVORITES_POSITION, FavListFragment.class);
        mPagerFragments.put(CONTACTS_POSITION, ContactsFragment.class);
        mPagerFragments.put(CALL_LOGS_POSITION, CallLogListFragment.class);
        mPagerFragments.put(DIALER_POSITION, NewDialerFragment.class);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment itemFragment = null;
        try {
            // newInstance needs a public no-argument constructor on each class. On either
            // reflective failure the error is logged and null is returned.
            itemFragment = mPagerFragments.get(position).newInstance();
        } catch (InstantiationException e) {
            OomaLog.e("Cannot instantiate pager fragment class: " + e.getMessage());
        } catch (IllegalAccessException e) {
            OomaLog.e("Cannot access pager fragment class: " + e.getMessage());
        }
        return itemFragment;
    }

    @Override
    public int getCount() {
        return mPagerFragments.size();
    }
    
    public int getTabIcon(int position) {
        // -1 is returned for any position outside 0 to 3, so getTabIcon(4) gives -1.
        int resourceId = -1;
        switch (position) {
        case FAVORITES_POSITION:
            resourceId = R.drawable.company_favorite;
            break;
        case CONTACTS_POSITION:
            resourceId = R.drawable.company_contacts;
            break;
        case CALL_LOGS_POSITION:
            resourceId = R.drawable.company_history;
            break;
        case DIALER_POSITION:
            resourceId = R.drawable.company_dialpad;
            break;
        default:
            break;
        }
        return resourceId;
    }

}
