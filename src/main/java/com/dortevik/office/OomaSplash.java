/*
 * Launch screen that starts AnalyticsService and then picks the first screen. A user who meets the
 * stored-session check below goes straight to HomeActivity. Otherwise a launch with the "retained"
 * extra logs in again in the background with stored credentials. Any other launch opens
 * LoginActivity after a three-second timer that is posted in onResume and removed in onPause.
 */
package com.dortevik.office;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dortevik.office.analytics.AnalyticsService;
import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.api.RequestResult;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.AppPreferenceManager;
import com.dortevik.office.services.ServiceManager;
import com.dortevik.office.ui.BaseActivity;
import com.dortevik.office.ui.LoginActivity;
import com.dortevik.office.ui.home.HomeActivity;

public class OomaSplash extends BaseActivity {

    // Splash screen timer
    private final static int SPLASH_TIME_OUT = 3000;

    /**
     * Set only on the timer path. onResume and onPause test it, so the retained and direct-to-Home
     * paths never post the timer.
     */
    private Handler mHandler;
    private Runnable mRunable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        Intent i = new Intent(getApplicationContext(), AnalyticsService.class);
        startService(i);

        // A stored SIP account id, an access token and terms accepted at least once send the user
        // straight to Home, with no login and no timer.
        if (!TextUtils.isEmpty(AccountService.getInstance().getSipProfile().acc_id) 
                && !TextUtils.isEmpty(OomaOfficeAPI.getInstance().getAccessToken())
                && !AccountService.getInstance().isTCNeverBeenAccepted()){
            startActivity(HomeActivity.class);
            return;
        }

        boolean retained = getIntent().getBooleanExtra("retained", false);
        if (retained) {
            ServiceManager.initServices(getApplicationContext());
            new LoginTask().execute();
        } else {
            mHandler = new Handler();
            mRunable = new Runnable() {
                @Override
                public void run() {
                    Intent activityIntent = new Intent(getBaseContext(), LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK removes the existing task's activities, so the
                    // splash leaves the back stack even though this path never calls finish.
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(activityIntent);
                }
            };
        }
    }

    /**
     * Finishes the splash after launching, so Back from the next screen doesn't return here.
     */
    private void startActivity(Class activityClass) {
        Intent i = new Intent(this, activityClass);
        startActivity(i);
        finish();
    }

    private class LoginTask extends AsyncTask<Void, Void, RequestResult> {
        private String currentAccount;
        private String currentPassword;

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.ooma_loading_dlg_title, R.string.ooma_login_dlg_msg);
            super.onPreExecute();
        }

        @Override
        protected RequestResult doInBackground(Void... params) {
            //get data stored from previous session
            currentAccount = AppPreferenceManager.getInstance().getString("username", "");
            String currentExtension = AppPreferenceManager.getInstance()
                    .getString("extension", "");
            currentPassword = AppPreferenceManager.getInstance().getString("currentpwd", "");
            // All three stored values must be non-empty. Otherwise FAILED is returned without
            // contacting the server, and onPostExecute sends the user to LoginActivity.
            if (!TextUtils.isEmpty(currentAccount) && !TextUtils.isEmpty(currentExtension)
                    && !TextUtils.isEmpty(currentPassword)) {
                return AccountService.getInstance().login(currentAccount, currentPassword, currentExtension);
            }
            return new RequestResult(RequestResult.RequestState.FAILED);
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            dismissProgressDialog();
            // Any state other than SUCCESS, including the locally built FAILED, falls through to
            // LoginActivity.
            if (result.getState() == RequestResult.RequestState.SUCCESS) {
                AppPreferenceManager.getInstance().putBoolean("logout_flag", true);                
                startActivity(HomeActivity.class);
            } else {
                startActivity(LoginActivity.class);
            }

            super.onPostExecute(result);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume posts a fresh three-second delay and onPause removes it, so leaving and
        // coming back restarts the full wait instead of continuing it.
        if (mHandler != null) {
            mHandler.postDelayed(mRunable, SPLASH_TIME_OUT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunable);
        }
    }
}
