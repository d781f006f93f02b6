/*
 * Runs the navigation drawer: builds the four-row menu list, tracks the selected NavigationItem,
 * and tells the host activity through OnMenuItemClickListener when the selection changes. onCreate
 * restores a saved selection and flags a restore. onCreateView builds the adapter, then onResume
 * re-selects the current item, or COMPANY if none is set, and forces a callback after a restore.
 * The host must call setUp with its DrawerLayout and Toolbar to wire the toggle and let selections
 * close the drawer. Counts for the call and voicemail rows arrive through onUpdateCounters.
 */
package com.dortevik.office.ui.home;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dortevik.office.R;
import com.dortevik.office.ui.RTPStatisticsActivity;
import com.dortevik.office.utilities.SystemUtils;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class MenuFragment extends Fragment {

    /**
     * Bundle key holding the ordinal of the selected NavigationItem.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private OnMenuItemClickListener mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    
    private MenuAdapter mMenuAdapter;
    
    private NavigationItem mCurrentSelectedItem = null;
    /**
     * True from a restore in onCreate until the next onResume, so that onResume reports the
     * restored item even though it already equals mCurrentSelectedItem.
     */
    private boolean isRestoring;
    
    private ImageView mMenuLogo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            int itemValue = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            // A saved 2 restores VOICEMAIL through fromValue.
            mCurrentSelectedItem = NavigationItem.fromValue(itemValue);
            isRestoring = true;
        }
    }
    
    public void onUpdateCounters(final int missedCallsCounter, final int voicemailsCounter) {
        // Needs onCreateView to have run first, since that is where mMenuAdapter is created.
        mMenuAdapter.updateCounters(missedCallsCounter, voicemailsCounter);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // mMenuLogo is assigned in onCreateView, which runs before onActivityCreated. A long press
        // on the logo opens RTPStatisticsActivity only when SystemUtils.isDeveloperNode() returns
        // true.
        if (SystemUtils.isDeveloperNode()) {
        	mMenuLogo.setOnLongClickListener(new View.OnLongClickListener() {
    			
    			@Override
    			public boolean onLongClick(View v) {
    				Intent rtpStatIntent = new Intent(getActivity(), RTPStatisticsActivity.class);
    				startActivity(rtpStatIntent);
    				return true;
    			}
    		});
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_navigation_menu, container, false);
        mDrawerListView = (ListView) rootView.findViewById(R.id.navigation_menu_list);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions equal NavigationItem ordinals, so row 1 selects CALL. Tapping the
                // row that is already selected does nothing, because selectItem skips an unchanged
                // item.
                selectItem(NavigationItem.fromValue(position), false);
            }
        });
        
        // Row order must match the NavigationItem declaration order, since positions and ordinals
        // are used interchangeably. The first drawable in each row is the pressed icon and the
        // second the normal one.
        MenuAdapter.MenuItem[] menuItems = new MenuAdapter.MenuItem[] {
                new MenuAdapter.MenuItem(R.drawable.drawer_icon_company_pressed, R.drawable.drawer_icon_company_normal, R.string.navigation_item_company),
                new MenuAdapter.MenuItem(R.drawable.drawer_icon_call_pressed, R.drawable.drawer_icon_call_normal, R.string.navigation_item_call),
                new MenuAdapter.MenuItem(R.drawable.drawer_icon_voicemail_pressed, R.drawable.drawer_icon_voicemail_normal, R.string.navigation_item_voicemail),
                new MenuAdapter.MenuItem(R.drawable.drawer_icon_account_pressed, R.drawable.drawer_icon_account_normal, R.string.navigation_item_account),
        };
        mMenuAdapter = new MenuAdapter(getActivity(), menuItems);
        mDrawerListView.setAdapter(mMenuAdapter);
        mMenuLogo = (ImageView) rootView.findViewById(R.id.navigation_header_logo);
        return rootView;
    }
    
    @Override
    public void onDestroy() {
    	// onResume clears the flag after its first report; cleared here too.
    	isRestoring = false;
    	super.onDestroy();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // On a first start nothing is selected, so COMPANY is chosen and reported. After a
        // restore, the saved item is reported again.
        selectItem(mCurrentSelectedItem == null ? NavigationItem.COMPANY : mCurrentSelectedItem, isRestoring);
        isRestoring = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnMenuItemClickListener; otherwise attaching fails
            // with a ClassCastException carrying this message.
            mCallbacks = (OnMenuItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnMenuItemClickListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // While this is null, selectItem skips the host callback.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the ordinal, which onCreate turns back into an item through fromValue.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedItem.ordinal());
    }
    
    public NavigationItem getCurrentItem() {
        return mCurrentSelectedItem;
    }

    public void setUp(DrawerLayout drawerLayout, Toolbar toolbar) {
        // The activity layout must contain R.id.navigation_drawer; this view is the one
        // closeDrawer closes in selectItem.
        mFragmentContainerView = getActivity().findViewById(R.id.navigation_drawer);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // Posting makes syncState run on a later pass of the UI thread rather than inside setUp.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public void selectItem(NavigationItem item, boolean fromRestore) {
        // Runs only for a new item or a forced restore. It disables the chosen row in the adapter,
        // checks it in the list, closes the drawer if setUp was called, and notifies the host.
        // Selecting CALL while CALL is current does nothing unless fromRestore is true.
        if (fromRestore || mCurrentSelectedItem != item) {
            mMenuAdapter.setDisabledPosition(item.ordinal());
            mCurrentSelectedItem = item;
            if (mDrawerListView != null) {
                mDrawerListView.setItemChecked(mCurrentSelectedItem.ordinal(), true);
            }
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
            if (mCallbacks != null) {
                mCallbacks.onMenuItemClicked(item);
            }
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClicked(NavigationItem item);
    }
    
    public enum NavigationItem {
        COMPANY,
        CALL,
        VOICEMAIL,
        ACCOUNT;
        
        /**
         * Maps 0 to 3 to the items in declaration order; any other value gives null.
         */
        static final NavigationItem fromValue(int value) {
            NavigationItem item = null;
            switch (value) {
            case 0:
                item = COMPANY;
                break;
            case 1:
                item = CALL;
                break;
            case 2:
                item = VOICEMAIL;
                break;
            case 3:
                item = ACCOUNT;
                break;
            default:
                break;
            }
            return item;
        }
    }
}
