/*
 * Shows the account's numbers and the extension's settings, and sends each change to the server.
 * onCreate wires every editable preference to one change listener and starts LoadTask, which reads
 * the settings and the caller-ID numbers in the background and then fills the screen. SaveTask
 * sends each change as an ExtensionPreferences holding only that key and then reads the settings
 * back. The listener refuses the change itself, so the screen only shows what
 * fillExtensionSettings puts there from the last settings read. Log out releases the services and
 * opens the login screen in a new task.
 */
package com.dortevik.office.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.text.TextUtils;

import com.dortevik.office.R;
import com.dortevik.office.analytics.AnalyticsManager;
import com.dortevik.office.analytics.Event;
import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.api.RequestResult;
import com.dortevik.office.api.RequestResult.RequestState;
import com.dortevik.office.contacts.ContactUtils;
import com.dortevik.office.models.extensions.Advanced;
import com.dortevik.office.models.extensions.Basic;
import com.dortevik.office.models.extensions.CallForward;
import com.dortevik.office.models.extensions.Extension;
import com.dortevik.office.models.extensions.ExtensionPreferences;
import com.dortevik.office.models.extensions.Voicemail;
import com.dortevik.office.network.exceptions.Network400Exception;
import com.dortevik.office.network.exceptions.Network503Exception;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.AppPreferenceManager;
import com.dortevik.office.services.ServiceManager;
import com.dortevik.office.utilities.CallUtils;
import com.dortevik.office.utilities.DialogUtils;

import java.util.ArrayList;

/**
 * The account screen: the account's numbers, and the extension's settings (e-mail, password, call
 * forwarding, outgoing caller ID, voicemail), loaded and saved off the UI thread, plus log out.
 */
public class AccountFragment extends PreferenceFragment {

    /**
     * The longest forwarding number the editor accepts, in characters.
     */
    private static final int FORWARDING_NUMBER_MAX_LENGTH = 20;
    /**
     * A password of 7 characters is refused; one of 8 is accepted.
     */
    private static final int PASSWORD_MIN_LENGTH = 8;

    /**
     * Kept so that a name loaded from the server can replace the summary set from AccountService.
     */
    private Preference mExtensionNamePreference;
    private PreferenceEmailDialog mEmailPreference;
    private MaterialEditTextPreference mPasswordPreference;
    private SwitchPreference mForwardStatusPreference;
    private MaterialEditTextPreference mForwardNumberPreference;
    private SwitchPreference mForwardKeyPreference;
    private ListPreference mOutgoingNumberPreference;
    private ListPreference mPickupTimePreference;
    private SwitchPreference mEmailForwardPreference;

    /**
     * The extension's settings as last read from the server; a failed save fills the screen from
     * them again.
     */
    private ExtensionPreferences mExtensionPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.account_settings);

        getActivity().setTitle(R.string.navigation_item_account);

        // The direct number, extension number and name come from AccountService, so they show
        // before any request made here.
        AccountService account = AccountService.getInstance();
        findPreference(AppPreferenceManager.ACCOUNT_DIR_NUMBER)
                .setSummary(ContactUtils.formatNumberToShow(account.getDirectNumber()));
        findPreference(AppPreferenceManager.ACCOUNT_EXT_NUMBER).setSummary(account.getExtensionNumber());
        mExtensionNamePreference = findPreference(AppPreferenceManager.ACCOUNT_EXT_NAME);
        mExtensionNamePreference.setSummary(account.getExtensionName());

        mEmailPreference = (PreferenceEmailDialog) findPreference(AppPreferenceManager.ACCOUNT_EMAIL);
        mPasswordPreference = (MaterialEditTextPreference) findPreference(AppPreferenceManager.ACCOUNT_CHANGE_PASSWORD);
        mForwardStatusPreference = (SwitchPreference) findPreference(AppPreferenceManager.ACCOUNT_CALL_FORWARDING_STATUS);
        mForwardNumberPreference = (MaterialEditTextPreference) findPreference(AppPreferenceManager.ACCOUNT_CALL_FORWARDING_NUMBER);
        mForwardKeyPreference = (SwitchPreference) findPreference(AppPreferenceManager.ACCOUNT_CALL_FORWARDING_KEY);
        mOutgoingNumberPreference = (ListPreference) findPreference(AppPreferenceManager.ACCOUNT_OUTGOING_NUMBER);
        mPickupTimePreference = (ListPreference) findPreference(AppPreferenceManager.ACCOUNT_VM_PICKUP_TIME);
        mEmailForwardPreference = (SwitchPreference) findPreference(AppPreferenceManager.ACCOUNT_VM_EMAIL_FORWARD);

        // The numbers come with the extension settings; until then the list is empty.
        mOutgoingNumberPreference.setEntries(new CharSequence[0]);
        // Both arrays are emptied together, so entries and values keep the same length.
        mOutgoingNumberPreference.setEntryValues(new CharSequence[0]);

        mForwardNumberPreference.setAttributes(new MaterialEditTextPreference.EditTextAttributes(
                InputType.TYPE_CLASS_PHONE, FORWARDING_NUMBER_MAX_LENGTH));
        mForwardNumberPreference.setListener(new MaterialEditTextPreference.OnPreferenceListener() {
            @Override
            public boolean onTextChanged(String input) {
                // Shows the invalid-number error when CallUtils rejects the input, clears it
                // otherwise, and returns the same verdict.
                boolean isValid = CallUtils.isValidNumber(input);
                mForwardNumberPreference.setError(isValid ? null : getString(R.string.account_invalid_number));
                return isValid;
            }

            @Override
            public String onPostProcessing(String input) {
                // Removes every match of ContactUtils.REGEX_FOR_FORMAT_NUMBER, so the formatting
                // it matches is dropped from the number.
                return input.replaceAll(ContactUtils.REGEX_FOR_FORMAT_NUMBER, "");
            }
        });

        mPasswordPreference.setAttributes(new MaterialEditTextPreference.EditTextAttributes(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, -1));
        mPasswordPreference.setListener(new MaterialEditTextPreference.OnPreferenceListener() {
            @Override
            public boolean onTextChanged(String input) {
                boolean isValid = input.length() >= PASSWORD_MIN_LENGTH;
                mPasswordPreference.setError(isValid ? null : getString(R.string.password_short_error));
                return isValid;
            }

            @Override
            public String onPostProcessing(String input) {
                // The password is passed through unchanged.
                return input;
            }
        });

        // Every editable preference shares mChangeListener, which tells them apart by key.
        mEmailPreference.setOnPreferenceChangeListener(mChangeListener);
        mPasswordPreference.setOnPreferenceChangeListener(mChangeListener);
        mForwardStatusPreference.setOnPreferenceChangeListener(mChangeListener);
        mForwardNumberPreference.setOnPreferenceChangeListener(mChangeListener);
        mForwardKeyPreference.setOnPreferenceChangeListener(mChangeListener);
        mOutgoingNumberPreference.setOnPreferenceChangeListener(mChangeListener);
        mPickupTimePreference.setOnPreferenceChangeListener(mChangeListener);
        mEmailForwardPreference.setOnPreferenceChangeListener(mChangeListener);

        findPreference(AppPreferenceManager.ACCOUNT_LOGOUT).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Returning true marks the click as handled.
                        logout();
                        return true;
                    }
                });

        // Runs once before loading, with no settings yet, to empty the password editor and give
        // the forwarding number a non-null text.
        fillExtensionSettings();
        // The thread-pool executor lets this run beside other AsyncTasks instead of waiting in the
        // serial queue.
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends only the changed key. Returns false, so the preference shows the new value only once
     * the save is done and the settings are read back.
     */
    private Preference.OnPreferenceChangeListener mChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // Fresh objects are built on each change, and only the section for the changed key is
            // attached, so the other sections stay null in the request. Turning forwarding on, for
            // example, sends an extension whose call-forward section holds only enabled = true.
            Extension extension = new Extension();
            Basic basic = new Basic();
            CallForward callForward = new CallForward();
            Voicemail voicemail = new Voicemail();
            Advanced advanced = new Advanced();

            if (AppPreferenceManager.ACCOUNT_EMAIL.equals(key)) {
                basic.setEmail((String) newValue);
                extension.setBasic(basic);
            } else if (AppPreferenceManager.ACCOUNT_CHANGE_PASSWORD.equals(key)) {
                basic.setPassword((String) newValue);
                extension.setBasic(basic);
            } else if (AppPreferenceManager.ACCOUNT_CALL_FORWARDING_STATUS.equals(key)) {
                callForward.setEnabled((Boolean) newValue);
                extension.setCallForward(callForward);
            } else if (AppPreferenceManager.ACCOUNT_CALL_FORWARDING_NUMBER.equals(key)) {
                callForward.setForwardingNumber((String) newValue);
                extension.setCallForward(callForward);
            } else if (AppPreferenceManager.ACCOUNT_CALL_FORWARDING_KEY.equals(key)) {
                callForward.setRequireKeypress((Boolean) newValue);
                extension.setCallForward(callForward);
            } else if (AppPreferenceManager.ACCOUNT_OUTGOING_NUMBER.equals(key)) {
                advanced.setOutgoingCallerId((String) newValue);
                extension.setAdvanced(advanced);
            } else if (AppPreferenceManager.ACCOUNT_VM_PICKUP_TIME.equals(key)) {
                voicemail.setPickupTime((String) newValue);
                extension.setVoicemail(voicemail);
            } else if (AppPreferenceManager.ACCOUNT_VM_EMAIL_FORWARD.equals(key)) {
                voicemail.setEmailAttachment((Boolean) newValue);
                extension.setVoicemail(voicemail);
            }

            ExtensionPreferences change = new ExtensionPreferences();
            change.setExtension(extension);
            new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, change);
            // false keeps the preference from storing newValue, so a failed save leaves the old
            // value in place.
            return false;
        }
    };

    /**
     * Shows the loaded extension settings; a section or key the server left out leaves its
     * preference as it is.
     */
    private void fillExtensionSettings() {
        // The password is never shown; its editor always starts empty.
        mPasswordPreference.setText("");
        // Set only while empty, so a number already shown is kept when no settings are loaded.
        if (mForwardNumberPreference.getText() == null) {
            mForwardNumberPreference.setText("");
        }
        Extension extension = mExtensionPreferences != null ? mExtensionPreferences.getExtension() : null;
        if (extension == null) {
            // When nothing is loaded yet, or the load failed, the rest of the screen stays as it
            // is.
            return;
        }

        Basic basic = extension.getBasic();
        if (basic != null) {
            if (basic.getName() != null) {
                // The name is also written back to AccountService, so later reads from it return
                // the server's name.
                AccountService.getInstance().setExtensionName(basic.getName());
                mExtensionNamePreference.setSummary(basic.getName());
            }
            // Unlike the other keys, a missing email still reaches setSummary, as null.
            mEmailPreference.setSummary(basic.getEmail());
        }

        CallForward callForward = extension.getCallForward();
        if (callForward != null) {
            if (callForward.getEnabled() != null) {
                // The null checks matter: these getters return Boolean, and unboxing a null for
                // setChecked would throw.
                mForwardStatusPreference.setChecked(callForward.getEnabled());
            }
            if (callForward.getForwardingNumber() != null) {
                mForwardNumberPreference.setText(callForward.getForwardingNumber());
                // The editor keeps the raw number while the summary shows it formatted.
                mForwardNumberPreference.setSummary(ContactUtils.formatNumberToShow(callForward.getForwardingNumber()));
            }
            if (callForward.getRequireKeypress() != null) {
                mForwardKeyPreference.setChecked(callForward.getRequireKeypress());
            }
        }

        Advanced advanced = extension.getAdvanced();
        if (advanced != null && advanced.getOutgoingCallerId() != null) {
            mOutgoingNumberPreference.setValue(advanced.getOutgoingCallerId());
            mOutgoingNumberPreference.setSummary(ContactUtils.formatNumberToShow(advanced.getOutgoingCallerId()));
        }

        Voicemail voicemail = extension.getVoicemail();
        if (voicemail != null) {
            if (voicemail.getPickupTime() != null) {
                mPickupTimePreference.setValue(voicemail.getPickupTime());
                // getEntry gives the label at the index of the value just set, or null when that
                // value is not among the entry values.
                mPickupTimePreference.setSummary(mPickupTimePreference.getEntry());
            }
            if (voicemail.getEmailAttachment() != null) {
                mEmailForwardPreference.setChecked(voicemail.getEmailAttachment());
            }
        }
    }

    private void fillOutgoingNumbers(ArrayList<String> numbers) {
        // Labels are the formatted numbers and values are the raw ones, index for index, so
        // choosing a label saves the raw number.
        CharSequence[] entries = new CharSequence[numbers.size()];
        for (int i = 0; i < numbers.size(); i++) {
            entries[i] = ContactUtils.formatNumberToShow(numbers.get(i));
        }
        mOutgoingNumberPreference.setEntries(entries);
        mOutgoingNumberPreference.setEntryValues(numbers.toArray(new CharSequence[numbers.size()]));
    }

    /**
     * Auto-login is turned off first, so the login screen asks for the credentials and removes the
     * stored SIP account instead of logging in again.
     */
    private void logout() {
        Activity activity = getActivity();
        AppPreferenceManager.getInstance().putBoolean(AppPreferenceManager.LOGOUT, false);
        // The services are released before the login screen starts, so the next getInstance calls
        // build new singletons.
        ServiceManager.releaseServices(activity.getApplicationContext());

        Intent intent = new Intent(activity, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK finishes every screen of the current task, so back cannot
        // return to the account screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private static RequestResult failure(Exception e) {
        e.printStackTrace();
        // A 503 maps to MAINTENANCE and a 400 to BAD_REQUEST, both carrying the server message.
        // Anything else maps to FAILED without a message, including a NumberFormatException from a
        // non-numeric extension number.
        if (e instanceof Network503Exception) {
            return new RequestResult(RequestState.MAINTENANCE, e.getMessage());
        } else if (e instanceof Network400Exception) {
            return new RequestResult(RequestState.BAD_REQUEST, e.getMessage());
        }
        return new RequestResult(RequestState.FAILED);
    }

    /**
     * Reads the extension settings and the numbers it may call from.
     */
    private class LoadTask extends AsyncTask<Void, Void, RequestResult> {

        /**
         * Written on the worker thread and read in onPostExecute; AsyncTask makes the background
         * writes visible there.
         */
        private ExtensionPreferences mLoaded;
        private ArrayList<String> mNumbers;

        @Override
        protected RequestResult doInBackground(Void... params) {
            try {
                int extension = Integer.parseInt(AccountService.getInstance().getExtensionNumber());
                mLoaded = OomaOfficeAPI.getInstance().getExtensionPreferences(extension);
                // If this throws after the settings were read, mLoaded stays set and onPostExecute
                // still shows those settings despite the failed result.
                mNumbers = AccountService.getInstance().loadDirectNumbers();
            } catch (Exception e) {
                return failure(e);
            }
            return new RequestResult(RequestState.SUCCESS);
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            Activity activity = AccountFragment.this.getActivity();
            // A fragment detached while loading has no activity, so nothing is shown.
            if (activity == null) {
                return;
            }
            // Only maintenance is reported; other load failures just leave the screen unfilled.
            if (result.getState() == RequestState.MAINTENANCE) {
                DialogUtils.createMaintenanceDialog(activity, result.getErrorMessage()).show();
            }
            if (mNumbers != null) {
                // Filled before the settings, so the caller-ID list already holds the numbers when
                // its value is set.
                fillOutgoingNumbers(mNumbers);
            }
            if (mLoaded != null) {
                mExtensionPreferences = mLoaded;
                fillExtensionSettings();
            }
        }
    }

    /**
     * Saves a change of the extension settings and reads them back, with a progress dialog shown
     * meanwhile.
     */
    private class SaveTask extends AsyncTask<ExtensionPreferences, Void, RequestResult> {

        private ExtensionPreferences mSaved;

        @Override
        protected void onPreExecute() {
            // Tracked before the request, so failed saves are counted too.
            AnalyticsManager.trackEvent(new Event.Builder()
                    .withCategory("Preferences")
                    .withAction("Settings Saved")
                    .create());
            Activity activity = AccountFragment.this.getActivity();
            if (activity != null) {
                ((BaseActivity) activity).showProgressDialog(R.string.account_saving, R.string.please_wait);
            }
        }

        @Override
        protected RequestResult doInBackground(ExtensionPreferences... params) {
            try {
                int extension = Integer.parseInt(AccountService.getInstance().getExtensionNumber());
                OomaOfficeAPI.getInstance().setExtensionPreferences(params[0], extension);
                // params[0] is the change built by mChangeListener, so basic is set only for an
                // email or a password change.
                Basic basic = params[0].getExtension().getBasic();
                if (basic != null && basic.getPassword() != null) {
                    // The stored credentials log in again after a restart.
                    AppPreferenceManager.getInstance().putString("currentpwd", basic.getPassword());
                }
                // Read back after the save; if this read fails, the result is FAILED even though
                // the change was already sent.
                mSaved = OomaOfficeAPI.getInstance().getExtensionPreferences(extension);
            } catch (Exception e) {
                return failure(e);
            }
            return new RequestResult(RequestState.SUCCESS);
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            // The fragment may be detached by the time this runs; the UI is then left untouched.
            Activity activity = AccountFragment.this.getActivity();
            if (activity == null) {
                return;
            }
            ((BaseActivity) activity).dismissProgressDialog();
            if (result.getState() == RequestState.MAINTENANCE) {
                DialogUtils.createMaintenanceDialog(activity, result.getErrorMessage()).show();
            } else if (result.getState() == RequestState.BAD_REQUEST) {
                DialogUtils.createBadRequestDialog(activity, result.getErrorMessage()).show();
            } else if (result.getState() == RequestState.FAILED) {
                // Any other failure shows the save-failed message with only a cancel button.
                DialogUtils.createDialogWithMessage(
                        activity,
                        null,
                        getString(R.string.account_save_failed),
                        null,
                        getString(R.string.cancel_button))
                        .show();
            }
            // On failure mSaved is null, and the settings last read fill the screen again.
            if (mSaved != null) {
                mExtensionPreferences = mSaved;
            }
            // Always runs, which also empties the password editor after every save.
            fillExtensionSettings();
        }
    }
}
