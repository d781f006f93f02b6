/*
 * Login screen that checks the typed phone number, extension and password, runs the login on a
 * background LoginTask, and routes to the home or calling-mode screen based on the result. After a
 * successful login, saveAccount writes SIP and codec defaults and sets logout_flag. Each onResume
 * that finds the flag set refills the fields from stored preferences and presses the login button
 * itself; when the flag is clear, onResume removes the stored accounts instead. HockeyApp crash
 * and update registration happens in onCreate and is undone in onDestroy, and in some builds a
 * long press on the logo opens a server chooser.
 */
package com.dortevik.office.ui;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevik.office.CallingModeActivity;
import com.dortevik.office.R;
import com.dortevik.office.analytics.AnalyticsHelper;
import com.dortevik.office.analytics.AnalyticsManager;
import com.dortevik.office.analytics.AnalyticsService;
import com.dortevik.office.analytics.Event;
import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.api.RequestResult;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.exceptions.FakeTestException;
import com.dortevik.office.hockeyapp.CrashListener;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.AppPreferenceManager;
import com.dortevik.office.services.ServiceManager;
import com.dortevik.office.sip.api.SipConfigManager;
import com.dortevik.office.sip.api.SipProfile;
import com.dortevik.office.sip.utils.PreferencesWrapper;
import com.dortevik.office.ui.home.HomeActivity;
import com.dortevik.office.utilities.DialogUtils;
import com.dortevik.office.utilities.SystemUtils;
import com.dortevik.office.utilities.TextWatcherAdapter;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
        KeyboardStateLayout.OnKeyboardStateListener {
    private EditText mPhoneField;
    private EditText mPasswordField;
    private EditText mExtensionField;
    private Button mLoginButton;
    private TextView mVersionView;
    private TextView mOfficeCloudLink;
    private ImageView mLogo;
    private BackupManager mBackupManager;

    /**
     * True while the current login was started by onResume from stored credentials rather than by
     * the user; it suppresses the manual attempt event and is passed to login analytics.
     */
    private boolean mAutoLogin = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        KeyboardStateLayout rootLayout = (KeyboardStateLayout)findViewById(R.id.ooma_login_root);
        rootLayout.setOnKeyboardStateListener(this);

        mBackupManager = new BackupManager(this);
        mPhoneField = (EditText) findViewById(R.id.ooma_login_company_field);
        mExtensionField = (EditText) findViewById(R.id.ooma_login_extension_field);
        mPasswordField = (EditText) findViewById(R.id.ooma_login_password_field);
        mLogo = (ImageView) findViewById(R.id.ooma_login_logo);
        // Editing the phone number clears the password and extension, so credentials typed for one
        // number are not sent with another.
        mPhoneField.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                mPasswordField.setText("");
                mExtensionField.setText("");
            }
        });
        mLoginButton = (Button) findViewById(R.id.ooma_login_button);
        mLoginButton.setOnClickListener(this);
        mPasswordField.setTypeface(Typeface.DEFAULT);
        mPasswordField.setTransformationMethod(new PasswordTransformationMethod());
        mOfficeCloudLink = (TextView) findViewById(R.id.office_cloud_link);
        mOfficeCloudLink.setMovementMethod(LinkMovementMethod.getInstance());
        showAppVersion();

        // Registers crash and update handlers and may enable the logo long press, so it must
        // follow the findViewById for mLogo above.
        initializeHockeyAppData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.trackScreen("Login");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // saveAccount sets this flag after a successful login; when it is set, the stored
        // credentials are used to log in again without input.
        mAutoLogin = AppPreferenceManager.getInstance().getBoolean("logout_flag",
                false);
        if (mAutoLogin) {
            String phone = AppPreferenceManager.getInstance().getString("username", "");
            String extension = AppPreferenceManager.getInstance().getString("extension", "");
            String password = AppPreferenceManager.getInstance().getString("currentpwd",
                    "");
            // The phone field is filled first because its watcher clears the password and
            // extension; filling it last would wipe the other two before the click.
            mPhoneField.setText(phone);
            mPasswordField.setText(password);
            mExtensionField.setText(extension);
            // Cursors stay hidden during the automatic attempt, and the error handlers turn them
            // back on.
            setCursorVisibility(false);
            // performClick runs onClick and so onLoginButtonClicked synchronously, with mAutoLogin
            // already true.
            mLoginButton.performClick();
        } else {
            // There is no saved login to resume, so any stored SIP accounts are removed.
            DatabaseManager.getInstance().removeAccounts();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mLoginButton) {
            onLoginButtonClicked();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the login screen with back also stops the services started for login and the
        // analytics service.
        super.onBackPressed();
        ServiceManager.releaseServices(getApplicationContext());
        stopService(new Intent(this, AnalyticsService.class));
    }

    @Override
    protected void onDestroy() {
        // Undoes the UpdateManager.register call made in initializeHockeyAppData.
        UpdateManager.unregister();
        super.onDestroy();
    }

    @Override
    public void onKeyboardStateChanged(boolean isShown) {
        // The cloud link and version text are hidden while the soft keyboard is up and shown again
        // when it closes.
        mOfficeCloudLink.setVisibility(isShown ? View.GONE : View.VISIBLE);
        mVersionView.setVisibility(!isShown ? View.VISIBLE : View.GONE);
    }

    private void addListenerOnOomaLogo() {
        mLogo.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showServerChooser();
                return true;
            }
        });
    }

    private void showAppVersion() {
        mVersionView = (TextView) findViewById(R.id.ooma_login_version);
        String version = "";
        PackageInfo pinfo;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The text is the version name followed by the version code in parentheses; if the
            // package lookup fails it stays empty.
            version = String.format("%s (%s)", pinfo.versionName, pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(getClass().getName(), "Cannot find registered package for running application.");
        }
        mVersionView.setText(version);
    }

    private void showServerChooser() {
        // Choices for the API base URI; the list is also the table used to find which item starts
        // checked.
        final String[] servers = {
                "https://api-dev.example",
                "https://api-alpha.example",
                "https://api-partner.example",
                "https://api-qa.example",
                "https://api-sandbox.example",
                "https://apiv2.example"
        };

        String currentServer = OomaOfficeAPI.getInstance().getOomaUri();
        boolean hasServer = false;
        // i ends as the index of the matching entry; a URI not in the list leaves it at
        // servers.length, which is replaced by -1 so no item starts checked.
        int i = 0;
        for (String server : servers) {
            if (server.equals(currentServer)) {
                hasServer = true;
                break;
            }

            ++i;
        }

        if (!hasServer) {
            i = -1;
        }

        AlertDialog chooserDialog = new AlertDialog.Builder(this).setTitle("Choose a server").setSingleChoiceItems(
                servers, i, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen URI is set on the API singleton and the dialog closes at
                        // once; there is no confirm step.
                        OomaOfficeAPI.getInstance().setOomaUri(servers[which]);
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.emulate_crash, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Throwing FakeTestException out of the click handler leaves it uncaught on the UI
                // thread, so pressing this button crashes the app.
                throw new FakeTestException();
            }
        }).create();
        chooserDialog.show();
    }

    private void initializeHockeyAppData() {
        String applicationVersion = SystemUtils.getVersionNode();
        String hockeyapp_id = SystemUtils.getHockeyAppKey();
        // Crash reporting and update checks are registered only when a non-empty key is returned.
        if (!TextUtils.isEmpty(hockeyapp_id)) {
            CrashManager.register(this, hockeyapp_id, new CrashListener());
            UpdateManager.register(this, hockeyapp_id);
        }

        // The server chooser is reachable only when the version node is empty, "alpha" or "beta";
        // in any other build the logo has no long-press action.
        if (TextUtils.isEmpty(applicationVersion) || applicationVersion.equals("alpha")
                || applicationVersion.equals("beta")) {
            addListenerOnOomaLogo();
        }
    }

    private void onLoginButtonClicked() {
        String account = mPhoneField.getText().toString();
        String password = mPasswordField.getText().toString();
        String extension = mExtensionField.getText().toString();

        // Automatic attempts from onResume are not counted as login attempts.
        if (!mAutoLogin) {
            AnalyticsManager.trackEvent(new Event.Builder().withCategory("User Login").withAction("Login Attempt").create());
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        // Hiding the keyboard needs a window token, taken from the focused view; with no focused
        // view the keyboard is left as it is.
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        // Everything except digits, +, # and * is dropped, so "(555) 123-4567" becomes
        // "5551234567", ten characters, which passes the length check below.
        account = account.replaceAll("[^+#*0-9]", "");
        // Checks run in order and only the first failure is reported: a number under 10
        // characters, an extension that is not exactly 3 characters of any kind, a password under
        // 8 characters.
        if (account.length() < 10) {
            DialogUtils.createDialogWithMessage(this,
                    getString(R.string.dlg_title_login_failed),
                    getString(R.string.dlg_msg_login_short_number),
                    getString(android.R.string.ok),
                    null).show();
            trackInvalidCredentials();
        } else if (extension.length() != 3) {
            DialogUtils.createDialogWithMessage(this,
                    getString(R.string.dlg_title_login_failed),
                    getString(R.string.dlg_msg_login_wrong_ext),
                    getString(android.R.string.ok),
                    null).show();
            trackInvalidCredentials();
        } else if (password.length() < 8) {
            DialogUtils.createDialogWithMessage(this,
                    getString(R.string.dlg_title_login_failed),
                    getString(R.string.password_short_error),
                    getString(android.R.string.ok),
                    null).show();
            trackInvalidCredentials();
        } else {
            // Services are started before the background login task runs; the back key handler
            // releases them again.
            ServiceManager.initServices(getApplicationContext());
            new LoginTask().execute(account, password, extension);
        }
    }

    private void trackInvalidCredentials() {
        AnalyticsHelper.trackLoginErrorScreen();
        // The failure label is the same for all three local checks, so analytics does not record
        // which field failed.
        AnalyticsHelper.trackLoginAction(mAutoLogin, false, "Invalid Credentials");
    }

    private void saveAccount() {
        // SIP defaults are written first, then logout_flag is set so the next onResume logs in
        // automatically; dataChanged asks Android backup to schedule a backup of the app's data.
        setDefaultParams();

        AppPreferenceManager.getInstance().putBoolean("logout_flag", true);
        mBackupManager.dataChanged();
    }

    private void processLoginError() {
        setCursorVisibility(true);
        DialogUtils.createDialogWithMessage(this,
                getString(R.string.dlg_title_login_failed),
                getString(R.string.dlg_msg_login_check_account),
                getString(android.R.string.ok),
                null).show();
    }

    private void processLoginDisabled() {
        setCursorVisibility(true);
        DialogUtils.createDialogWithMessage(this,
                getString(R.string.dlg_title_login_failed),
                getString(R.string.dlg_msg_login_disable),
                getString(android.R.string.ok),
                null).show();
    }

    private void processDeviceNotAdded() {
        DialogUtils.createDialogWithMessage(this,
                getString(R.string.dlg_title_login_failed),
                getString(R.string.dlg_msg_login_device_not_added),
                getString(android.R.string.ok),
                null).show();
    }

    private void processLoginNoConnection() {
        setCursorVisibility(true);
        // The message is chosen in this order: airplane mode on, then no network at all, and only
        // otherwise a server that could not be reached.
        if (SystemUtils.isAirplaneModeEnabled(getContentResolver())) {
            DialogUtils.createNoNetworkDialog(this, R.string.dlg_msg_login_airplane_mode).show();
        } else if (!SystemUtils.isNetworkAvailable(this)) {
            DialogUtils.createNoNetworkDialog(this, R.string.dlg_msg_login_no_network).show();
        } else {
            DialogUtils.createNoNetworkDialog(this, R.string.dlg_msg_login_unable_to_connect_to_server).show();
        }
    }

    private void setCursorVisibility(boolean isVisible) {
        mPhoneField.setCursorVisible(isVisible);
        mPasswordField.setCursorVisible(isVisible);
        mExtensionField.setCursorVisible(isVisible);
    }

    private void setDefaultParams() {
        // All wrapper writes sit between startEditing and endEditing, so new writes through prefs
        // belong before endEditing.
        PreferencesWrapper prefs = new PreferencesWrapper(getApplicationContext());
        prefs.startEditing();

        prefs.setPreferenceBooleanValue("enable_tls", true);
        prefs.setPreferenceBooleanValue("enable_stun", true);
        prefs.setPreferenceStringValue("stun_server", "stun.example");
        prefs.setPreferenceBooleanValue("has_already_setup_service", true);
        prefs.setPreferenceBooleanValue("has_already_setup", true);
        prefs.setPreferenceBooleanValue("support_multiple_calls", false);

        prefs.setPreferenceStringValue("snd_clock_rate", "0");
        prefs.setPreferenceStringValue("override_nameserver", "203.0.113.20");
        prefs.setCodecPriority("iLBC/8000/1", "fpp", "1");
        SipProfile account = DatabaseManager.getInstance().getAccount();
        // use_hd decides where G722 is enabled: 1 turns it on for both bands, 2 only for wb, and
        // any other value or no account leaves it at 0 in both.
        boolean highQuality = false;
        boolean ultraHighQuality = false;
        if (account != null) {
            switch (account.use_hd) {
                case 1:
                    highQuality = true;
                    ultraHighQuality = true;
                    break;
                case 2:
                    ultraHighQuality = true;
                    break;
            }
        }

        // With use_hd 1, G722 gets 30 here, above PCMU at 20 and iLBC at 10; with any other value
        // it gets 0 like the remaining codecs.
        prefs.setCodecPriority("G722/16000/1", "nb", highQuality ? "30" : "0");
        prefs.setCodecPriority("PCMU/8000/1", "nb", "20");
        prefs.setCodecPriority("iLBC/8000/1", "nb", "10");
        prefs.setCodecPriority("PCMA/8000/1", "nb", "0");
        prefs.setCodecPriority("SILK/24000/1", "nb", "0");
        prefs.setCodecPriority("SILK/8000/1", "nb", "0");
        prefs.setCodecPriority("GSM/8000/1", "nb", "0");

        prefs.setCodecPriority("G722/16000/1", "wb", ultraHighQuality ? "30" : "0");
        prefs.setCodecPriority("PCMU/8000/1", "wb", "20");
        prefs.setCodecPriority("iLBC/8000/1", "wb", "10");
        prefs.setCodecPriority("SILK/24000/1", "wb", "0");
        prefs.setCodecPriority("PCMA/8000/1", "wb", "0");
        prefs.setCodecPriority("SILK/8000/1", "wb", "0");
        prefs.setCodecPriority("GSM/8000/1", "wb", "0");

        // Wi-Fi and unlisted connection types use the wb table; 3G, GPRS and EDGE use the nb
        // table.
        prefs.setPreferenceStringValue("band_for_wifi", "wb");
        prefs.setPreferenceStringValue("band_for_other", "wb");
        prefs.setPreferenceStringValue("band_for_3g", "nb");
        prefs.setPreferenceStringValue("band_for_gprs", "nb");
        prefs.setPreferenceStringValue("band_for_edge", "nb");

        // MOBILE DATA SETTINGS
        SipConfigManager.setPreferenceBooleanValue(this, "use_3g_in", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_3g_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_gprs_in", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_gprs_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_edge_in", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_edge_out", true);

        // The user agent is also written through SipConfigManager, before endEditing closes the
        // wrapper batch.
        String userAgent = SystemUtils.getUserAgent(this);
        SipConfigManager.setPreferenceStringValue(this, "user_agent", userAgent);

        prefs.endEditing();
    }

    /**
     * Takes account, password and extension as execute arguments in that order, and returns the
     * login RequestResult to the UI thread.
     */
    private class LoginTask extends AsyncTask<String, String, RequestResult> {
        private String currentAccount;
        private String currentPassword;
        private String currentExtension;

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.ooma_login_dlg_title, R.string.ooma_login_dlg_msg);
        }

        @Override
        protected RequestResult doInBackground(String... params) {
            currentAccount = params[0];
            currentPassword = params[1];
            currentExtension = params[2];
            // The credentials are stored under the keys onResume reads back for the automatic
            // login, and before the login result is known, so values from a failed login are
            // stored too.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("currentpwd", currentPassword);
            editor.putString("username", currentAccount);
            editor.putString("extension", currentExtension);
            // commit writes synchronously, which is allowed here because doInBackground runs off
            // the UI thread.
            editor.commit();
            return AccountService.getInstance().login(currentAccount, currentPassword, currentExtension);
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            dismissProgressDialog();
            RequestResult.RequestState state = result.getState();
            // RESET counts as a success for analytics and saves the account just like SUCCESS;
            // every other state is a failure.
            boolean isSuccessfulLogin = RequestResult.RequestState.SUCCESS.equals(state)
                    || RequestResult.RequestState.RESET.equals(state);
            if (!isSuccessfulLogin) {
                AnalyticsHelper.trackLoginErrorScreen();
            }

            String analyticLabel = null;
            // SUCCESS opens the home screen; RESET opens the calling-mode screen in a new task
            // with the old one cleared. Both finish this activity.
            if (state == RequestResult.RequestState.SUCCESS) {
                saveAccount();
                startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                finish();
            } else if (state == RequestResult.RequestState.RESET) {
                saveAccount();
                Intent callingModeIntent = new Intent(LoginActivity.this, CallingModeActivity.class);
                callingModeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(callingModeIntent);
                finish();
            } else if (state == RequestResult.RequestState.DISABLED) {
                analyticLabel = "Failed to Enable Account";
                processLoginDisabled();
            } else if (state == RequestResult.RequestState.DEVICE_NOT_ADDED) {
                analyticLabel = "Device Not Added";
                processDeviceNotAdded();
            } else if (state == RequestResult.RequestState.NO_CONNECTION) {
                analyticLabel = "Network Error";
                processLoginNoConnection();
            } else if (state == RequestResult.RequestState.MAINTENANCE) {
                analyticLabel = "Maintenance";
                DialogUtils.createMaintenanceDialog(LoginActivity.this, result.getErrorMessage()).show();
            } else {
                // Any other state gets the check-account dialog and keeps analyticLabel null, as
                // successes do.
                processLoginError();
            }

            // Sent for every result, after the dialog or navigation has started.
            AnalyticsHelper.trackLoginAction(mAutoLogin, isSuccessfulLogin, analyticLabel);
        }
    };
}
