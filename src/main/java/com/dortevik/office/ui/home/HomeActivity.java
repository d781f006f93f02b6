/*
 * Runs the signed-in home screen, where a navigation drawer chooses between a tabbed ViewPager
 * (for the CALL item) and a single-fragment holder (for the other items), and isViewPagerShowing
 * records which of the two is visible. When there is no access token or the terms were never
 * accepted, onCreate starts the splash instead and builds no layout, so the view and service
 * fields stay null on that path. A number from an incoming DIAL, CALL or VIEW intent is stored in
 * shared preferences under "dial_action", and processDialAction later reads it and opens the
 * dialer tab. On each resume the SIP service is bound on a worker thread; mConnection stores its
 * binder in mService, and a progress dialog is shown until a registered broadcast or a ten-second
 * timeout closes it. Missed-call and voicemail counts come in through listeners that onCreate
 * registers and onDestroy removes, and they drive the notification menu icon and the drawer
 * badges.
 */
package com.dortevik.office.ui.home;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dortevik.office.OomaMobileApp;
import com.dortevik.office.R;
import com.dortevik.office.analytics.AnalyticsManager;
import com.dortevik.office.analytics.AnalyticsService;
import com.dortevik.office.analytics.Event;
import com.dortevik.office.api.Oomavm;
import com.dortevik.office.models.company.Extension;
import com.dortevik.office.models.device.Mobile;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.MissedCallsService;
import com.dortevik.office.services.ServiceManager;
import com.dortevik.office.services.VoicemailService;
import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.sip.utils.PreferencesProviderWrapper;
import com.dortevik.office.ui.AccountFragment;
import com.dortevik.office.ui.BaseActivity;
import com.dortevik.office.ui.CompanyFragment;
import com.dortevik.office.ui.HelpActivity;
import com.dortevik.office.ui.SettingsActivity;
import com.dortevik.office.ui.Updateable;
import com.dortevik.office.utilities.CallUtils;
import com.dortevik.office.utilities.DialogUtils;
import com.dortevik.office.utilities.OomaLog;
import com.dortevik.office.utilities.SystemUtils;

import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends BaseActivity
	implements MenuFragment.OnMenuItemClickListener, MissedCallsService.OnMissedCallsListener, 
			   VoicemailService.OnVoicemailListener, ViewPager.OnPageChangeListener, OomaMobileApp.SipServiceHandler {
	
	/**
	 * Bundle keys written by onSaveInstanceState only on the authorized path and read back by
	 * restorePagerState.
	 */
	private static final String BUNDLE_CURRENT_POSITION = "current_position";
	private static final String BUNDLE_IS_PAGER_SHOWING = "is_pager_showing";
	/**
	 * Passed to Drawable.setAlpha, whose scale runs from 0 (clear) to 255 (opaque), so the
	 * inactive notification icon is drawn partly transparent.
	 */
	private static final int INACTIVE = 76;
	/**
	 * Delay in milliseconds given to postDelayed for mConnectionDialogTimeout, so an unanswered
	 * connection dialog closes after 10 seconds.
	 */
	private static final int SIP_CONNECTION_TIMEOUT = 10000;
	
	/**
	 * onMenuItemClicked looks up drawer items here for the fragment holder, and showFragment
	 * passes a class to newInstance. A lookup that finds no entry returns null, and showFragment
	 * rejects null with IllegalArgumentException.
	 */
	private static final Map<MenuFragment.NavigationItem, Class<? extends Fragment>> mNavigationFragments; 
	static {
	    mNavigationFragments = new HashMap<MenuFragment.NavigationItem, Class<? extends Fragment>>();
        mNavigationFragments.put(MenuFragment.NavigationItem.COMPANY, CompanyFragment.class);
        mNavigationFragments.put(MenuFragment.NavigationItem.CALL, CompanyFragment.class);
        mNavigationFragments.put(MenuFragment.NavigationItem.VOICEMAIL, Oomavm.class);
        mNavigationFragments.put(MenuFragment.NavigationItem.ACCOUNT, AccountFragment.class);
	}
	
	private Toolbar mToolBar;
	private DrawerLayout mDrawerLayout;
	private MenuFragment mNavigationDrawerFragment;
	private FrameLayout mFragmentHolder;
	private HomeTabAdapter mPageAdapter;
	private SlidingTabLayout mSlidingTabs;
	private ViewPager mViewPager;
	
	/**
	 * Index of the last selected pager tab. onPageSelected sets it, the saved-state bundle keeps
	 * it, and it is compared with the HomeTabAdapter position constants.
	 */
	private int mCurrentPagerPosition;
	/**
	 * Changed only by showPagerFragments and dismissPagerFragments, which use it to skip repeated
	 * work. It starts false, so the dismissPagerFragments call in a fresh onCreate changes
	 * nothing.
	 */
	private boolean isViewPagerShowing;
	/**
	 * Set only by onMenuItemClicked and read by isMenuShowing. processIntent and processDialAction
	 * show the pager without changing it.
	 */
	private boolean isViewPagerMenu;
	
	private PreferencesProviderWrapper mPreferenceProvider;
	/**
	 * Set true in onServiceConnected and reset only in onDestroy, while mService is also cleared
	 * on disconnect, so isBound can be true while mService is null; callers test both.
	 */
	private boolean isBound;
	private ISipService mService;
	private SipServiceStateReceiver mSipStateReceiver;
	
	/**
	 * Null until onCreateOptionsMenu runs, which is why updateCounters checks it.
	 */
	private MenuItem mNotification;
	/**
	 * Latest counts from the listener callbacks; a value of zero or below counts as none.
	 */
	private int mMissedCallsCounter;
	private int mVoicemailCounter;
	private SharedPreferences mShPrefs;
	
	private Handler mHandler; 
	private ProgressDialog mConnectionDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Private preferences file that holds the pending "dial_action" number read by
		// processDialAction.
		mShPrefs = getSharedPreferences("OomaOfficePrefs", Context.MODE_PRIVATE);
		
		// The number is saved before the authorization check, so it stays in preferences even when
		// this instance ends on the splash path.
		String numberToCall = getDialNumberFromAction(getIntent());
		if (!TextUtils.isEmpty(numberToCall))
		{
		    OomaLog.d("Dial action inside onCreate");
		    saveDialNumberToPrefs(numberToCall);
		}
		
		// Unauthorized: the splash starts and no layout or field setup follows.
		if (!hasAccessToken() || AccountService.getInstance().isTCNeverBeenAccepted() )
        {
            startOomaSplash(savedInstanceState);
            OomaLog.d("not authorized - start splash");
            
            // A dial launch that arrives before sign-in closes this instance after the splash
            // starts; the number saved above stays in preferences.
            if (!TextUtils.isEmpty(numberToCall))
            {
                OomaLog.d("Finish HomeActivity inside onCreate (Dial action already come but we are not authorized)");
                finish();
            }
        }
		else {
		    setContentView(R.layout.activity_main);
		    
		    mHandler = new Handler();
		    
		    mToolBar = (Toolbar) findViewById(R.id.ooma_home_toolbar);
		    setSupportActionBar(mToolBar);

		    // The drawer fragment is declared in the layout, so it can only be found after
		    // setContentView.
		    mNavigationDrawerFragment = (MenuFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

		    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		    mNavigationDrawerFragment.setUp(mDrawerLayout, mToolBar);
		    // Hides the soft keyboard when the drawer is dragged open over the contacts tab; the
		    // other callbacks do nothing.
		    mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
		        private boolean mIsOpened;

		        @Override
		        public void onDrawerStateChanged(int newState) { }
		        @Override
		        public void onDrawerOpened(View drawerView) { }
		        @Override
		        public void onDrawerClosed(View drawerView) { }

		        @Override
		        public void onDrawerSlide(View drawerView, float slideOffset) {
		            boolean isContacts = isViewPagerShowing && mCurrentPagerPosition == HomeTabAdapter.CONTACTS_POSITION;
		                        
		            if (isContacts) {
		                // mIsOpened makes sure the keyboard is hidden once per opening. For slide
		                // offsets 0.1, 0.25 and 0.6 it is hidden at 0.25 only, and the latch
		                // resets when the offset is back at 0.0.
		                if (slideOffset > 0.2f && !mIsOpened) {
		                    mIsOpened = true;
		                    View currFocus = getCurrentFocus();
		                    if (currFocus != null) {
		                        SystemUtils.hideKeyboard(currFocus.getWindowToken(), HomeActivity.this);
		                    }
		                }

		                if (slideOffset == 0.0f) {
		                    mIsOpened = false;
		                }
		            }
		        }
		    });

		    mFragmentHolder = (FrameLayout) findViewById(R.id.ooma_home_fragment_holder);

		    // The pager adapter uses the support fragment manager, while the holder and
		    // clearBackStack use the framework getFragmentManager, so the two sets of fragments
		    // live in separate managers.
		    mPageAdapter = new HomeTabAdapter(getSupportFragmentManager());
		    mViewPager = (ViewPager) findViewById(R.id.ooma_home_view_pager);
		    mViewPager.setAdapter(mPageAdapter);

		    mSlidingTabs = (SlidingTabLayout) findViewById(R.id.ooma_home_sliding_tabs);
		    mSlidingTabs.setViewPager(mViewPager);
		    mSlidingTabs.setCustomTabColorizer(mTabColorilzer);
		    // Page changes reach onPageSelected through the tab strip, not through a listener set
		    // on the pager itself.
		    mSlidingTabs.setOnPageChangeListener(this);
		    
		    mPreferenceProvider = new PreferencesProviderWrapper(this.getApplicationContext());

		    // The receiver and service listeners registered here are removed in onDestroy.
		    registerSipRecevier();
		    registerServiceListeners();

		    // Stopped again in onBackPressed.
		    final Intent intent = new Intent(this.getApplicationContext(), AnalyticsService.class);
		    startService(intent);

		    if (savedInstanceState != null) {
		        restorePagerState(savedInstanceState);
		    } else {
		        dismissPagerFragments();	
		    }
		    
		    // processDialAction runs first, so a DIALER, CALLLOG, COMPANY or MESSAGES action on
		    // the same intent has the last word on which screen is shown.
		    processDialAction();
		    processIntent(this.getIntent());
		}
    }
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Same authorization test as in onCreate. mPreferenceProvider exists only on the
	    // authorized path.
	    if (hasAccessToken() && !AccountService.getInstance().isTCNeverBeenAccepted())
	    {
	        // Clears the quit flag that stopSipServiceIfNeeded sets when back is pressed.
	        mPreferenceProvider.setPreferenceBooleanValue("has_been_quit", false);
	    }
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Binding runs again on every resume; showConnectionDialog avoids opening a second dialog
	    // while one is showing.
	    if (hasAccessToken() && !AccountService.getInstance().isTCNeverBeenAccepted()) {
	        startSipService();
	    }
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed while the window still exists.
		if (mConnectionDialog != null && mConnectionDialog.isShowing()) {
			mConnectionDialog.dismiss();
		}
		
		try {
			// Only unbinds after onServiceConnected has run, also when the service died since.
			// Failures are logged and do not stop the rest of the teardown.
			if (isBound && (mConnection != null)) {           
		        unbindService(mConnection);
		        isBound = false;
		        mService = null;
		    }
		}
		catch (Exception e) {
		    OomaLog.v("unbindService failed" + e.getLocalizedMessage());
	    }
		
		// Both helpers run even if unbinding failed above.
		unregisterSipReceiver();
		unregisterServiceListeners();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back finishes the activity after stopping analytics and, when the device has inbound
		// calling disabled, the SIP service.
		stopSipServiceIfNeeded();
		stopService(new Intent(this, AnalyticsService.class));
		finish();
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs after each invalidateOptionsMenu from onPageSelected and onMenuItemClicked, so it
		// also acts as the point where the missed-call service is paused or resumed.
		final MenuFragment.NavigationItem item = mNavigationDrawerFragment.getCurrentItem();
		final MenuItem callHistory = menu.findItem(R.id.call_log_menu_call_history);
		
		final MissedCallsService missedCallService = MissedCallsService.getInstance(this);
		// While the call-logs tab of CALL is selected, the missed-call service is paused and all
		// missed calls are marked read; any other screen resumes it.
		if (item == MenuFragment.NavigationItem.CALL && mCurrentPagerPosition == HomeTabAdapter.CALL_LOGS_POSITION) {
			callHistory.setVisible(true);
			missedCallService.pause();
			missedCallService.setIsReadForAllMissedCalls();
		} else {
			callHistory.setVisible(false);
			missedCallService.resume();
		}

		// Search shows only on the contacts tab. On other screens the keyboard is hidden so it
		// does not stay open with no search field.
		final MenuItem searchView = menu.findItem(R.id.search_view);
		if (isContactsFragmentActive()) {
            searchView.setVisible(true);
        } else {
            searchView.setVisible(false);
            
            View view = getCurrentFocus();
            if (view != null) {
                SystemUtils.hideKeyboard(view.getWindowToken(), this);
            }
        }
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Tests the drawer selection and the stored tab index only, not isViewPagerShowing. It is true
	 * just for CALL together with the contacts position.
	 */
	public boolean isContactsFragmentActive() {
	    final MenuFragment.NavigationItem item = mNavigationDrawerFragment.getCurrentItem();
        return (item == MenuFragment.NavigationItem.CALL && mCurrentPagerPosition == HomeTabAdapter.CONTACTS_POSITION);  
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		
		// Counts may have arrived before the menu existed, so they are applied to the new item
		// here.
		mNotification = menu.findItem(R.id.main_menu_notification);
		updateCounters();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		switch (id) {
		case R.id.main_menu_notification:
			// The notification icon opens the drawer, where the count badges are shown.
			mDrawerLayout.openDrawer(Gravity.LEFT);
			break;
		case R.id.main_menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.main_menu_help:
			// Each help entry opens HelpActivity on a page bundled in the app assets, passed as
			// the "local_url" extra.
			showHelpActivity("file:///android_asset/help.html");
			break;
		case R.id.main_menu_legal:
			showHelpActivity("file:///android_asset/legal.html");
			break;
		case R.id.main_menu_about:
			showHelpActivity("file:///android_asset/about.html");
			break;
		}

		// Handled items still go to super, so the return value is whatever super gives.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // An unauthorized instance has no pager, so nothing is saved. On a later restore, getInt
        // and getBoolean then give 0 and false.
        if (hasAccessToken() && !AccountService.getInstance().isTCNeverBeenAccepted()) {
            outState.putInt(BUNDLE_CURRENT_POSITION, mCurrentPagerPosition);
            outState.putBoolean(BUNDLE_IS_PAGER_SHOWING, isViewPagerShowing);
        }
	}

	/**
	 * Every tab gets the same orange indicator and a transparent divider, whatever its position.
	 */
	private SlidingTabLayout.TabColorizer mTabColorilzer = new SlidingTabLayout.TabColorizer() {

		@Override
		public int getIndicatorColor(int position) {
			return getResources().getColor(R.color.ooma_orange);
		}

		@Override
		public int getDividerColor(int position) {
			return getResources().getColor(android.R.color.transparent);
		}
	};

	@Override
	public void onMenuItemClicked(MenuFragment.NavigationItem item) {
		// Rebuilds the menu so call-history and search visibility match the new drawer item.
		invalidateOptionsMenu();

		if (item == MenuFragment.NavigationItem.CALL) { 
			isViewPagerMenu = true;
		    setTitle(R.string.navigation_item_call);
		    // When there are unread missed calls, CALL opens on the call-logs tab; otherwise the
		    // pager keeps its last tab.
		    if (mMissedCallsCounter > 0) {
		    	mViewPager.setCurrentItem(HomeTabAdapter.CALL_LOGS_POSITION);
		    }
		    showPagerFragments();
		} else {
			isViewPagerMenu = false;
			dismissPagerFragments();
			
			// Any item other than CALL replaces the holder content with a new instance of the
			// mapped class.
			Class<? extends Fragment> fragmentClass = mNavigationFragments.get(item);
			showFragment(fragmentClass, null);
		}
	}
	
	@Override
    public void onMissedCallsCountFetched(int fetchedCount) {
		mMissedCallsCounter = fetchedCount;
		updateCounters();
	}

	@Override
    public void onVoicemailCountFetched(int fetchedCount) {
		mVoicemailCounter = fetchedCount;
		updateCounters();
	}
	
	private void updateCounters() {
	    
	    if (mNotification != null) {
	        // The icon is dimmed and disabled only when both counts are zero or less. For example,
	        // 0 missed calls and 2 voicemails keeps it enabled with the active icon.
	        if (mMissedCallsCounter <= 0 && mVoicemailCounter <= 0) {
                final Drawable inactiveIcon = getResources().getDrawable(R.drawable.notification_inactive);
                if (inactiveIcon != null) {
                    inactiveIcon.setAlpha(INACTIVE);
                }

                mNotification.setIcon(inactiveIcon);
                mNotification.setEnabled(false);
            } 
            else {
                mNotification.setIcon(R.drawable.notification);
                mNotification.setEnabled(true);
            }
        }
		
		// The drawer badges are updated even when the menu item does not exist yet.
		mNavigationDrawerFragment.onUpdateCounters(mMissedCallsCounter, mVoicemailCounter);
	}
	
	/**
	 * Returns an empty string, not null, when the intent is null, when its action is not DIAL,
	 * CALL or VIEW (compared ignoring case), or when it has no data. Otherwise PhoneNumberUtils
	 * reads the number from the intent. Callers test the result with TextUtils.isEmpty, which also
	 * covers null.
	 */
	private String getDialNumberFromAction(Intent intent)
	{
	    String numberToCall = "";
	    if (intent != null)
        {
            String intentAction = intent.getAction();
            if (!TextUtils.isEmpty(intentAction) && 
                    (intentAction.equalsIgnoreCase(Intent.ACTION_DIAL) 
                            || 
                    intentAction.equalsIgnoreCase(Intent.ACTION_CALL)
                            ||
                    intentAction.equalsIgnoreCase(Intent.ACTION_VIEW))) {
                if (intent.getData() != null)
                {
                    numberToCall = PhoneNumberUtils.getNumberFromIntent(intent, this);
                }
            }
        }
	    
	    return numberToCall;
	}
	
	private void saveDialNumberToPrefs(String numberToCall)
	{
	    SharedPreferences.Editor ed = mShPrefs.edit();
        ed.putString("dial_action", numberToCall);
        // apply writes to disk in the background, but the in-memory value is visible at once to
        // the getString in processDialAction.
        ed.apply();
        OomaLog.d("Saved number from dial action to prefs " + numberToCall);
	}
	
	private void processDialAction()
	{
	    // A launch from the recents list carries the earlier intent again, so the stored number is
	    // discarded instead of opening the dialer a second time.
	    boolean isStartedFromRecents = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
	    // Does nothing when no number is pending.
	    if (!TextUtils.isEmpty(mShPrefs.getString("dial_action", "")))
	    {
	        if (isStartedFromRecents){
	            OomaLog.d("processDialAction from recents - set number to null");
	            SharedPreferences.Editor ed = mShPrefs.edit();
	            ed.putString("dial_action", "");
	            ed.apply();
	        }
	        else {
	            OomaLog.d("processDialAction - forward to dialer");
                // Selects CALL in the drawer, moves the pager to the dialer tab and shows the
                // pager.
                mNavigationDrawerFragment.selectItem(MenuFragment.NavigationItem.CALL, false);
                mViewPager.setCurrentItem(HomeTabAdapter.DIALER_POSITION);
                showPagerFragments();
            }       
        }
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Replaces the activity intent so that getIntent in processDialAction reads this intent's
	    // flags.
	    setIntent(intent);
	    
	    String numberToCall = getDialNumberFromAction(intent);
	    if (!TextUtils.isEmpty(numberToCall))
	    {
	        OomaLog.d("Dial action inside onNewIntent");
	        saveDialNumberToPrefs(numberToCall);
	    }
	    
	    // Ends this instance when the user is not authorized; any number found above stays saved
	    // in preferences.
	    if (!AccountService.getInstance().isTCNeverBeenAccepted() && hasAccessToken())
	    {
	        processDialAction();
	        processIntent(intent);
	    }
	    else
	    {
	        OomaLog.d("finish HomeActivity inside onNewIntent");
	        finish();
	    }
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
        //do nothing
	}

	@Override
	public void onPageSelected(int position) {
		// The stored index changes before the menu rebuild, so onPrepareOptionsMenu sees the new
		// tab.
		mCurrentPagerPosition = position;
		invalidateOptionsMenu();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	    //do nothing
	}
	
	/**
	 * @return true if menu with contacts/call history/keypad/log is opened, false
	 *         otherwise.
	 */
	
	public boolean isMenuShowing() {
		return isViewPagerMenu;
	}
	
	private void showFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
	    // Precondition: the class must not be null; a missing map entry ends up here.
	    if (fragmentClass == null) {
            throw new IllegalArgumentException("You should pass non-null reference to fragment Class object.");
        }

        FragmentManager fragmentManager = getFragmentManager();

        Fragment fragment;
        try {
            // newInstance needs an accessible no-argument constructor. If it fails, the error is
            // logged and the screen is left unchanged.
            fragment = fragmentClass.newInstance();

            if(args != null) {
                fragment.setArguments(args);
            }
        } catch (InstantiationException e) {
            OomaLog.e("Cannot instantiate fragment class: " + fragmentClass.getCanonicalName() + "; Error: " + e.getMessage());
            return;
        } catch (IllegalAccessException e) {
            OomaLog.e("Cannot access fragment class: " + fragmentClass.getCanonicalName() + "; Error: " + e.getMessage());
            return;
        }

        // Attaches the extension click listener before the fragment is shown.
        setFragmentSpecific(fragment);
        
        // An Updateable fragment that is already added gets onUpdate with the arguments. Any other
        // fragment replaces the holder content under its class name as the tag, without a
        // back-stack entry.
        if ((fragment instanceof Updateable) && fragment.isAdded()) {
            Updateable updateableFragment = (Updateable) fragment;
            updateableFragment.onUpdate(args);
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.ooma_home_fragment_holder, fragment, fragmentClass.getName());
            transaction.commit();
            // Makes sure the holder, not the pager, is the visible container.
            dismissPagerFragments();
        }
	}
	
	private void processIntent(Intent intent) {
		// Custom actions are compared ignoring case. A null intent, a null action or an unknown
		// action changes nothing.
		if (intent != null) {
			final String intentAction = intent.getAction();
			if (intentAction != null) {
				if (intentAction.equalsIgnoreCase("com.dortevik.office.sip.phone.action.DIALER")) {
					// DIALER and CALLLOG also set the tab and show the pager. COMPANY and MESSAGES
					// only select the drawer item.
					mNavigationDrawerFragment.selectItem(MenuFragment.NavigationItem.CALL, false);
		            mViewPager.setCurrentItem(HomeTabAdapter.DIALER_POSITION);
		            showPagerFragments();
				} else if (intentAction.equalsIgnoreCase("com.dortevik.office.sip.phone.action.CALLLOG")) {
					mNavigationDrawerFragment.selectItem(MenuFragment.NavigationItem.CALL, false);
		            mViewPager.setCurrentItem(HomeTabAdapter.CALL_LOGS_POSITION);
		            showPagerFragments();
				} else if (intentAction.equalsIgnoreCase("com.dortevik.office.sip.phone.action.COMPANY")) {
					mNavigationDrawerFragment.selectItem(MenuFragment.NavigationItem.COMPANY, false);
				} else if (intentAction.equalsIgnoreCase("com.dortevik.office.sip.phone.action.MESSAGES")) {
					mNavigationDrawerFragment.selectItem(MenuFragment.NavigationItem.VOICEMAIL, false);
				}
			}
		}
	}
	
	private void restorePagerState(Bundle savedInstanceState) {
        // The tab is set before the pager is shown, so it opens on the saved tab. When the pager
        // was hidden, the holder stays the visible container.
        mCurrentPagerPosition = savedInstanceState.getInt(BUNDLE_CURRENT_POSITION);
        boolean isShowing = savedInstanceState.getBoolean(BUNDLE_IS_PAGER_SHOWING);
        
        mViewPager.setCurrentItem(mCurrentPagerPosition);
        
	    if (isShowing) {
	    	showPagerFragments();
	    }
	}
	
	private void showPagerFragments() {
		// Guarded by isViewPagerShowing, so repeated calls change nothing.
		if (!isViewPagerShowing) {
			// Pops the framework back stack that holds the holder's entries before the pager
			// replaces the holder on screen.
			clearBackStack();
			
			isViewPagerShowing = true;
		
			mFragmentHolder.setVisibility(View.GONE);
			mViewPager.setVisibility(View.VISIBLE);
			
			// Reattaches the adapter and links the tab strip again when either is missing.
			if (mViewPager.getAdapter() == null) {
				mViewPager.setAdapter(mPageAdapter);
			}
			
			mSlidingTabs.setVisibility(View.VISIBLE);			
			if (mSlidingTabs.getViewPager() == null) {
			    mSlidingTabs.setViewPager(mViewPager);
			}
			
			mSlidingTabs.setCustomTabColorizer(mTabColorilzer);
		}
	}
	
	private void dismissPagerFragments() {
		// Only the visibility changes; the fragment already in the holder is kept.
		if (isViewPagerShowing) {
			isViewPagerShowing = false;

			mViewPager.setVisibility(View.GONE);
			mSlidingTabs.setVisibility(View.GONE);

			mFragmentHolder.setVisibility(View.VISIBLE);
		}
	}
	
	private void showHelpActivity(String localUrl) {
		final Intent intent = new Intent(this, HelpActivity.class);
		intent.putExtra("local_url", localUrl);
		startActivity(intent);
	}
	
	private void registerSipRecevier() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(SipServiceStateReceiver.UNAUTH_ACTION);
		filter.addAction(SipServiceStateReceiver.REGISTERED_ACTION);
		// Limits the receiver to the unauthorized and registered SIP broadcasts.
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		mSipStateReceiver = new SipServiceStateReceiver();
		registerReceiver(mSipStateReceiver, filter);
	}
	
	private void unregisterSipReceiver() {
		try {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// which is logged here.
			unregisterReceiver(mSipStateReceiver);
		}
		catch (IllegalArgumentException e) {
			OomaLog.e("SipStateReceiver is not registered: " + e.getMessage());
		}
	}
	
	private void registerServiceListeners() {
		final MissedCallsService missedCallService = MissedCallsService.getInstance(this.getApplicationContext());
		// Each service is refreshed, this activity is added as a listener, and then a count is
		// requested. Results arrive through onMissedCallsCountFetched and onVoicemailCountFetched.
		missedCallService.refreshMissedCallsCount();
        missedCallService.addMissedCallListener(this);
        missedCallService.getMissedCallsCount();

        final VoicemailService voicemailService = VoicemailService.getInstance(this.getApplicationContext());
        voicemailService.refreshVoicemailsCount(true);
        voicemailService.addVoicemailListener(this);
        voicemailService.getVoicemailsCount();
	}
	
	private void unregisterServiceListeners() {
		final MissedCallsService missedCallService = MissedCallsService.getInstance(this.getApplicationContext());
        missedCallService.removeMissedCallListener(this);

        final VoicemailService voicemailService = VoicemailService.getInstance(this.getApplicationContext());
        voicemailService.removeVoicemailListener(this);
	}
	
	private void startSipService() {
	    // Binding and the first-run preference setup run on a new thread on each call.
	    Thread thread = new Thread() {
            public void run() {
                Intent intent = new Intent("com.dortevik.office.sip.service.SipService").setPackage(getPackageName());
                // Names this activity to the service as "outgoing_activity".
                intent.putExtra("outgoing_activity", new ComponentName(HomeActivity.this, HomeActivity.class));
                bindService(intent, mConnection, BIND_AUTO_CREATE);

                // Read, then set. The first run sees false and resets all defaults, and later runs
                // see true and skip the reset.
                boolean doFirstParams = !mPreferenceProvider.getPreferenceBooleanValue("has_already_setup", false);
                mPreferenceProvider.setPreferenceBooleanValue("has_already_setup", true);

                if (doFirstParams) {
                    mPreferenceProvider.resetAllDefaultValues();
                }
            }
        };
        thread.start();
	}
	
	private void stopSipServiceIfNeeded() {
		final Mobile mobile = AccountService.getInstance().getMobile();
		// Acts only when a mobile device exists and has inbound calling disabled; otherwise the
		// service keeps running after back.
		if(null != mobile && !mobile.getDevice().isInboundEnabled()) {
			ServiceManager.releaseServices(this.getApplicationContext());

			mPreferenceProvider.setPreferenceBooleanValue("has_been_quit", true);

			// A forced stop over the binder needs a live connection; without one, only the service
			// release and the quit flag apply.
			if (isBound && (mService != null)) {
				try {
					mService.forceStopService();
				}
				catch (RemoteException e) {
					OomaLog.w("Cannot successfuly stop SIP service!");
				}
			}
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		// isBound becomes true only here, once the connection is actually made.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			isBound = true;
			mService = ISipService.Stub.asInterface(binder);
			try {
				// The dialog shows only while SIP is not registered yet. A RemoteException is
				// logged and no dialog is shown.
				if ((mService != null) && !mService.isSipRegistered()) {
					showConnectionDialog();
				}
			} catch (RemoteException e) {
				OomaLog.w("Cannot successfuly connect to SIP service!");
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// The binding stays registered until unbindService; only the service is gone.
			mService = null;
		}
	};
	
	/**
	 * Only a CompanyFragment gets extra wiring: extension taps place a call through the bound SIP
	 * service.
	 */
	private void setFragmentSpecific(Fragment fragment) {
        if (fragment instanceof CompanyFragment) {
            final CompanyFragment companyFragment = (CompanyFragment) fragment;
            companyFragment.setOnExtensionClickListener(new CompanyFragment.OnExtensionClickListener() {
                
                @Override
                public void onExtensionClick(Extension extension) {
                    final Mobile mobile = AccountService.getInstance().getMobile();
					// No mobile device, or outbound calling disabled on it, shows the calling-mode
					// dialog instead of dialling.
					if (mobile == null || !mobile.getDevice().isOutboundEnabled()) {
                        DialogUtils.showInvalidCallingModeDialog(companyFragment.getActivity());
                    }
					else {
                        // Without a connected service the tap does nothing.
                        if ((mService != null) && isBound) {
                            try {
                                // The attempt is tracked before the call is placed. A
                                // RemoteException prints its stack trace and shows a short toast.
                                AnalyticsManager.trackEvent(new Event.Builder().withCategory("Outgoing Call Attempt").withAction("Call Extension Attempt").create());
                                CallUtils.makeCall(HomeActivity.this, mService, extension.getNumber());
                                
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), R.string.unable_make_call, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        }
    }
	
    private void clearBackStack() {
        FragmentManager fragmentManager = getFragmentManager();
        // Each popBackStackImmediate runs at once and lowers the count, so the loop stops at zero.
        while (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStackImmediate();
        }
    }
    
    private void showConnectionDialog() {
    	// At most one dialog shows at a time, and a timeout is posted each time a new one is
    	// shown.
    	if (mConnectionDialog == null || !mConnectionDialog.isShowing()) {
    		final Resources res = getResources();
			mConnectionDialog = createProgressDialogWithOptions(
					res.getString(R.string.sip_connection_dialog_title), 
					res.getString(R.string.sip_connection_dialog_message),
					ProgressDialog.STYLE_SPINNER, null, false);
		mConnectionDialog.show();
    		// After 10 seconds the timeout runnable checks whether this dialog is still open.
    		mHandler.postDelayed(mConnectionDialogTimeout, SIP_CONNECTION_TIMEOUT);
    	}
    }
   
    private Runnable mConnectionDialogTimeout = new Runnable() {
    	@Override
    	public void run() {
    		// If the registered broadcast already closed the dialog, the timeout does nothing;
    		// otherwise it closes it and shows an error toast.
    		if (mConnectionDialog != null && mConnectionDialog.isShowing()) {
    			mConnectionDialog.dismiss();
    			Toast.makeText(getApplicationContext(), R.string.error_sip_connection, Toast.LENGTH_SHORT).show();
    		}
    	}
    };
    
    @Override
    public ISipService getSipService() {
        return mService;
    }
	
    
	/**
	 * Reacts to the SIP service broadcasts: unauthorized shows a long toast, and registered closes
	 * the connection dialog when it is showing.
	 */
	private class SipServiceStateReceiver extends BroadcastReceiver {
        static final String UNAUTH_ACTION = "com.dortevik.office.sip.service.sipservice.unauthorized";
        static final String REGISTERED_ACTION = "com.dortevik.office.sip.service.sipservice.registered";

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            OomaLog.i("Received SIP action: " + action);
            // The intent filter admits only these two actions, so any other action is not expected
            // here.
            if (action.equals(UNAUTH_ACTION)) {
                Toast.makeText(context, R.string.dlg_sip_unauth_error, Toast.LENGTH_LONG).show();
            }
            
            else if (action.equals(REGISTERED_ACTION) && mConnectionDialog != null && mConnectionDialog.isShowing()) {
		mConnectionDialog.dismiss();
		}
        }
    }
}
