/*
 * Application object that forces a US locale at startup and keeps the SIP service running while
 * screens that use it are in front. It registers itself for activity lifecycle callbacks. Resuming
 * any activity not in the ignore list marks the app foreground, and after a background period, or
 * on HomeActivity, it starts and binds the SIP service. Pausing such an activity schedules a check
 * five minutes later. If no such activity has resumed by then, stopSipService asks the API whether
 * inbound calling is enabled and force-stops and unbinds the service when it isn't.
 */
package com.dortevik.office;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.incall.NewOomaCallActivity;
import com.dortevik.office.models.device.Mobile;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.ServiceManager;
import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.ui.LoginActivity;
import com.dortevik.office.ui.home.HomeActivity;
import com.dortevik.office.utilities.OomaLog;
import com.dortevik.office.utilities.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OomaMobileApp extends Application implements Application.ActivityLifecycleCallbacks {
    public static final String OOMA_PREFERENCES = "OomaOfficePrefs";
    public static final String DIAL_ACTION_NUMBER_PREFS_KEY = "dial_action";

    private static final String TAG = OomaMobileApp.class.getName();
    /**
     * Delay before a paused app counts as backgrounded: 5 × 60 × 1000 = 300,000 ms, five minutes.
     */
    private static final long CHECK_DELAY = 5 * 60 * 1000;

    /**
     * Activities whose pause and resume are ignored. contains uses exact class equality, so a
     * subclass of a listed activity still counts as a SIP screen.
     */
    private final List<Class<? extends Activity>> mNonSipActivities = new ArrayList<Class<? extends Activity>>();
    
    public OomaMobileApp() {
        mNonSipActivities.add(OomaSplash.class);
        mNonSipActivities.add(LoginActivity.class);
        mNonSipActivities.add(CallingModeActivity.class);
        mNonSipActivities.add(TermsActivity.class);
    }
    
    /**
     * Set and cleared by mConnection and null until the bind completes, so stopSipService checks
     * both this and mIsBound.
     */
    private ISipService mService = null;

    /**
     * Created with the application object on the main thread, so the delayed check runs on the
     * same thread as the lifecycle callbacks that read and write the flags.
     */
    private Handler mHandler = new Handler();
    private Runnable mCheckRunnable;

    private boolean mIsInForeground = false;
    private boolean mIsBound = false;
    /**
     * Starts true while mIsInForeground starts false, so the first resume of a SIP screen counts
     * as coming from the background and starts the service.
     */
    private boolean mIsPaused = true;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIsBound = true;
            mService = ISipService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIsBound = false;
            mService = null;
        }
    };
    
    public interface SipServiceHandler {
        public ISipService getSipService();
    }

    private void startSipService() {
        // setPackage turns the action intent into one that startService and bindService accept on
        // newer Android, which rejects implicit service intents. Starting as well as binding keeps
        // the service running after unbind.
        Intent serviceIntent = new Intent("com.dortevik.office.sip.service.SipService").setPackage(getPackageName());
        startService(serviceIntent);
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopSipService() {
        new AsyncTask<Void, Void, Void>() {
            
            // Defaults to false, so a failed lookup or a null Mobile leads to the service being
            // stopped.
            private boolean isInbound;
            
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Network call on the background thread. Any exception, including
                    // NumberFormatException from a non-numeric extension, is caught and leaves
                    // isInbound false.
                    int extension = Integer.parseInt(AccountService.getInstance().getExtensionNumber());
                    Mobile mobile = OomaOfficeAPI.getInstance().getMobile(extension);
                    if (mobile != null) {
                        isInbound = mobile.getDevice().isInboundEnabled();
                    } else {
                        OomaLog.e("Failed to get Mobile settings from Ooma API");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {        
                // Stop SipService only if inbound is disabled.                
                if(!isInbound) {
                    OomaLog.i("App went to background. Stopping SipService");
                    // Only a live binding is stopped. If the service never connected, nothing is
                    // stopped or unbound.
                    if (mIsBound && mService != null) {
                        try {
                            mService.forceStopService();
                        } catch (RemoteException e) {
                            OomaLog.w("Cannot successfuly stop SIP service!");
                        }
                        unbindService(mConnection);
                    }
                }
            }            
        }.execute();            
    }
    
    @Override
    public void onCreate() {
        ServiceManager.initServices(getApplicationContext());
        registerActivityLifecycleCallbacks(this);
                
        // Forces the US locale on the app's resources, the system resources and the JVM default,
        // so resource lookup and default-locale formatting ignore the device language.
        Configuration conf = getBaseContext().getResources().getConfiguration();
        conf.locale = Locale.US;
        getBaseContext().getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        
        Configuration systemConf = Resources.getSystem().getConfiguration();
        systemConf.locale = Locale.US;
        Resources.getSystem().updateConfiguration(systemConf, Resources.getSystem().getDisplayMetrics());
         
        Locale.setDefault(Locale.US);
        
        SystemUtils.initiateAppParams(getApplicationContext());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Class<? extends Activity> activityType = activity.getClass();
        
        // Ignore activities that don't use the SIP service
        if (mNonSipActivities.contains(activityType)) {
            return;
        }
                
        mIsPaused = true;
        // Keeps at most one check pending: an earlier one is dropped, and the delay restarts from
        // this pause.
        if (mCheckRunnable != null) {
            mHandler.removeCallbacks(mCheckRunnable);
        }

        // Don't stop SipService on NewOomaCallActivity.
        if (activity instanceof NewOomaCallActivity) {
            Log.i(TAG, "don't stop SipService on NewOomaCallActivity activity");
        } else {
            mHandler.postDelayed(mCheckRunnable = new Runnable() {
                public void run() {
                    // Both flags must still hold after the delay, because any SIP screen resumed
                    // in between clears mIsPaused and cancels this runnable. Example: Home is
                    // paused at t=0 and nothing resumes by t=300 s, so the app is marked
                    // background and stopSipService runs.
                    if (mIsInForeground && mIsPaused) {
                        mIsInForeground = false;                    
                        Log.i(TAG, "went background");
                        stopSipService();
                    }
                }
            }, CHECK_DELAY);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Class<? extends Activity> activityType = activity.getClass();
        
        // Ignore activities that don't use the SIP service
        if (mNonSipActivities.contains(activityType)) {
            return;
        }
        
        mIsPaused = false;
        // Captured before the flag is set, so a return from the background can be detected.
        boolean wasBackground = !mIsInForeground;
        mIsInForeground = true;

        if (mCheckRunnable != null) {
            mHandler.removeCallbacks(mCheckRunnable);
        }

        // HomeActivity restarts the service even while the app is already in the foreground. Other
        // screens restart it only after the background check has fired.
        if (wasBackground || (activity instanceof HomeActivity)) {
            startSipService();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
