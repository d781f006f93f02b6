/*
 * Hosts the call history screen when an access token exists: a toolbar with an up button, a view
 * pager of call log tabs, and a binding to the SIP service that hosted fragments reach through
 * getSipService. Without a token it starts the splash flow and finishes, so neither the layout nor
 * the binding is set up. The binding made in onCreate is released in onDestroy only if bindService
 * reported success. mService stays null until the connection callback runs and becomes null again
 * on disconnect, so callers of getSipService must handle null.
 */
package com.dortevik.office.calllog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.dortevik.office.OomaMobileApp;
import com.dortevik.office.R;
import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.sip.utils.Log;
import com.dortevik.office.ui.BaseActivity;
import com.dortevik.office.ui.home.SlidingTabLayout;

public class CallHistoryActivity extends BaseActivity implements OomaMobileApp.SipServiceHandler
{
    private ISipService mService;
    /**
     * Records whether bindService succeeded; onDestroy unbinds only when this is true, and it
     * stays false when onCreate took the no-token path.
     */
    private boolean mIsBound;
    
    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            mService = ISipService.Stub.asInterface(binder);
        }
        
        public void onServiceDisconnected(ComponentName className)
        {
            mService = null;
        }
    };
    
    /**
     * Gives every tab the same orange indicator and a transparent divider, whatever the position
     * argument.
     */
    private SlidingTabLayout.TabColorizer mTabColorilzer = new SlidingTabLayout.TabColorizer()
    {
        @Override
        public int getIndicatorColor(int position)
        {
            return getResources().getColor(R.color.ooma_orange);
        }
        
        @Override
        public int getDividerColor(int position)
        {
            return getResources().getColor(android.R.color.transparent);
        }
    };
    private void connectService()
    {
        // Binds through an intent that names the service action string and this package.
        Intent sipService = new Intent("com.dortevik.office.sip.service.SipService").setPackage(getPackageName());
        // BIND_AUTO_CREATE starts the service if it is not running; the returned flag is kept so
        // onDestroy knows whether there is a binding to release.
        mIsBound = this.bindService(sipService, mConnection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        //Redirect user to startOomaSplash activity for welcome screen if he is not logged in
        if (!hasAccessToken())
        {
            startOomaSplash(savedInstanceState);
            // The activity ends right after launching the splash, so the user does not come back
            // to a screen with no layout.
            finish();
        }
        else
        {
            
            setContentView(R.layout.activity_call_history);
            connectService();
            
            // use the Toolbar as the action bar
            Toolbar toolBar = (Toolbar)findViewById(R.id.call_history_toolbar);
            setSupportActionBar(toolBar);
            
            // enable back button on Toolbar
            ActionBar bar = getSupportActionBar();
            if (bar != null)
            {
                bar.setDisplayHomeAsUpEnabled(true);
            }
            CallHistoryTabAdapter pageAdapter = new CallHistoryTabAdapter(getSupportFragmentManager());
            ViewPager viewPager = (ViewPager)findViewById(R.id.call_history_view_pager);
            viewPager.setAdapter(pageAdapter);
            
            TextViewSlidingLayout slidingTabs = (TextViewSlidingLayout)findViewById(R.id.call_history_sliding_tabs);
            slidingTabs.setViewPager(viewPager);
            slidingTabs.setCustomTabColorizer(mTabColorilzer);
            
        }
    }
    
    @Override
    protected void onDestroy()
    {
        if (mIsBound)
        {
            // A failing unbind is only logged, so super.onDestroy still runs.
            try
            {
                this.unbindService(mConnection);
            }
            catch (Exception e)
            {
                Log.e(CallHistoryActivity.class.getSimpleName(), "unbindService failed", e);
            }
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // no call history option when we are in this activity
        return false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // The toolbar up button acts like the back key, and the item is then still passed to the
        // superclass.
        if (menuItem.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Exposes the bound service to hosted fragments through SipServiceHandler; it is null before
     * the connection completes or after a disconnect.
     */
    @Override
    public ISipService getSipService()
    {
        return mService;
    }
}
