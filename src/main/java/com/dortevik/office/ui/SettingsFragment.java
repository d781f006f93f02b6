/*
 * Runs the settings screen for calling mode, SIP transport and pure voice. The framework never
 * stores a calling-mode pick. Instead, its listener checks the accepted terms off the main thread
 * and then either opens the terms screen and waits for onActivityResult, or runs SaveCallModeTask
 * to update the account's device; saveCallingMode then changes the list. The pending pick is kept
 * in mCurrentCallModeValue, which these paths share. Transport picks are stored by the framework
 * as a name and written to the SIP profile in the background; the pure voice switch writes a SIP
 * preference and broadcasts a restart request.
 */
package com.dortevik.office.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.SparseArray;

import com.dortevik.office.R;
import com.dortevik.office.TermsActivity;
import com.dortevik.office.analytics.AnalyticsManager;
import com.dortevik.office.analytics.Event;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.models.device.Device;
import com.dortevik.office.models.device.Mobile;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.AppPreferenceManager;
import com.dortevik.office.sip.api.SipProfile;
import com.dortevik.office.sip.utils.PreferencesProviderWrapper;
import com.dortevik.office.utilities.DialogUtils;

public class SettingsFragment extends PreferenceFragment {

    /**
     * The calling-mode value is used as the index here by both updateCallingMode and
     * saveCallingMode, so these entries must stay in the same order as the list values and the
     * CallMode ordinals.
     */
    private static final int[] mModesStrings = {
            R.string.calling_mode_outbound_only,
            R.string.calling_mode_inbound_only,
            R.string.calling_mode_inbound_and_outbound
    };

    /**
     * Links the terms screen started by the calling-mode listener to its result in
     * onActivityResult.
     */
    private static final int TERMS_REQUEST_CODE = 10;
    private ListPreference mCallingModePreference;
    private ListPreference mTransportPreference;
    private SwitchPreference mPureVoiceStatus;

    /**
     * The pending calling-mode value as a string, for example "2"; it is set when a different mode
     * is picked and read back after the terms screen or the save task.
     */
    private String mCurrentCallModeValue;
    /**
     * Maps the SIP profile's integer transport to the name used as the transport list value.
     */
    private SparseArray<String> mTransportStrings = new SparseArray<>();
    private PreferencesProviderWrapper mSipPrefs;

    /** Constructor */
    public SettingsFragment() {

        // SparseArray keeps its keys sorted, so insertion order does not matter: the entries sit
        // at positions 0 AUTO, 1 UDP, 2 TCP, 3 TLS. getIndexFromTransportString returns such a
        // position, and keyAt turns it back into the key.
        mTransportStrings.put(0, "AUTO");
        mTransportStrings.put(2, "TCP");
        mTransportStrings.put(3, "TLS");
        mTransportStrings.put(1, "UDP");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.application_settings);

        mSipPrefs = new PreferencesProviderWrapper(getActivity().getApplicationContext());

        getActivity().setTitle(R.string.settings_title);

        mCallingModePreference = (ListPreference) findPreference("settings_calling_mode");
        mTransportPreference = (ListPreference) findPreference("settings_transport");
        mCallingModePreference
                .setOnPreferenceChangeListener(mModelChangeListener);
        mTransportPreference
                .setOnPreferenceChangeListener(mTransportChangeListener);
        mPureVoiceStatus = (SwitchPreference) findPreference("pure_voice_state");
        // Pure voice counts as on when it has never been stored.
        Boolean pureVoiceEnabled = mSipPrefs.getPreferenceBooleanValue("enable_pure_voice", true);
        mPureVoiceStatus.setChecked(pureVoiceEnabled);
        mPureVoiceStatus.setOnPreferenceChangeListener(mPureVoiceChangeListener);

        // Both calls overwrite the list values and summaries with account data, so the screen
        // shows the account's state rather than whatever the preferences last held.
        updateCallingMode();
        updateTransportType();

    }

    /**
     * Calling mode change listener. Shows the terms screen if the needed terms are not accepted yet,
     * otherwise saves the new calling mode
     */
    private Preference.OnPreferenceChangeListener mModelChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // "1" is the fallback when this key has never been stored.
            String oldValue = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(preference.getKey(), "1");
            String stringNewValue = (String) newValue;

            // Picking the value that is already stored does nothing.
            if (!oldValue.equals(stringNewValue)) {
                mCurrentCallModeValue = stringNewValue;

                // The list values must be numeric strings; anything else throws
                // NumberFormatException here.
                final int callModeValue = Integer.parseInt(mCurrentCallModeValue);
                final AppPreferenceManager.CallMode callMode = AppPreferenceManager.CallMode.fromValue(callModeValue);

                // Terms state comes from the database, so the check runs on the thread pool and
                // its result is handled back on the main thread.
                new AsyncTask<Void, Void, Intent>() {
                    @Override
                    protected Intent doInBackground(Void... params) {
                        return getTermsIntent(callMode);
                    }

                    @Override
                    protected void onPostExecute(Intent termsIntent) {
                        if (termsIntent != null) {
                            // A fragment detached meanwhile (rotated or left) drops the pick.
                            if (getActivity() != null) {
                                // The result arrives in onActivityResult under TERMS_REQUEST_CODE.
                                startActivityForResult(termsIntent, TERMS_REQUEST_CODE);
                            }
                        } else {
                            // User has accepted all agreements
                            new SaveCallModeTask()
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callMode);
                        }
                        super.onPostExecute(termsIntent);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Returning false stops the framework from storing the pick; the list changes only
                // later, through saveCallingMode, once the terms are accepted or the save task
                // succeeds.
                return false;
            }
            return false;
        }
    };

    private Preference.OnPreferenceChangeListener mTransportChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning true lets the framework store the new transport name as the list value,
            // while the SIP profile is updated in the background.
            saveTransportType(newValue);
            return true;
        }
    };

    private Preference.OnPreferenceChangeListener mPureVoiceChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The switch delivers a Boolean; after it is written to the SIP preferences, the
            // broadcast asks for a SIP restart.
            boolean preferenceValue = (Boolean) newValue;
            mSipPrefs.setPreferenceBooleanValue("enable_pure_voice", preferenceValue);
            getActivity().sendBroadcast(new Intent("com.dortevik.office.sip.service.ACTION_SIP_REQUEST_RESTART"));
            return true;
        }
    };

    /**
     * Both helpers require a ListPreference: the summary shows readable text, while setValue
     * selects the entry whose value matches.
     */
    private void setSummary(Preference preference, Object value) {
        ListPreference listPreference = (ListPreference) preference;
        listPreference.setSummary((String) value);
    }

    private void setActiveValue(Preference preference, String value) {
        ListPreference listPreference = (ListPreference) preference;
        listPreference.setValue(value);
    }

    /**
     * Does nothing when the account has no mobile. Otherwise the device flags pick the mode:
     * outbound and inbound give INBOUND_AND_OUTBOUND, outbound alone gives OUTBOUND, inbound alone
     * gives INBOUND, and neither leaves ordinal 0.
     */
    private void updateCallingMode() {
        Mobile mobile = AccountService.getInstance().getMobile();
        if (mobile != null) {
            Device dev = mobile.getDevice();

            AppPreferenceManager.CallMode callingMode = null;

            if (dev.isOutboundEnabled()) {
                if (dev.isInboundEnabled()) {
                    callingMode = AppPreferenceManager.CallMode.INBOUND_AND_OUTBOUND;
                } else {
                    callingMode = AppPreferenceManager.CallMode.OUTBOUND;
                }
            } else if (dev.isInboundEnabled()) {
                callingMode = AppPreferenceManager.CallMode.INBOUND;
            }
            int ordinal = 0;
            if (callingMode != null) {
                ordinal = callingMode.ordinal();
            }
            // The ordinal serves as both the label index and the list value; for example, ordinal
            // 2 shows the third label and selects "2".
            String callingModeString = getString(mModesStrings[ordinal]);
            setSummary(mCallingModePreference, callingModeString);
            setActiveValue(mCallingModePreference, String.valueOf(ordinal));
        }
    }

    private void updateTransportType() {
        SipProfile currentProfile = AccountService.getInstance().getSipProfile();
        // For example, transport 3 gives "TLS"; a number that is not in the map gives null, which
        // then becomes both the summary and the value.
        String transportString = mTransportStrings.get(currentProfile.transport);
        setSummary(mTransportPreference, transportString);
        setActiveValue(mTransportPreference, transportString);
    }

    private void saveTransportType(Object typeObject) {

        // For example, "TCP" is found at position 2, and keyAt(2) yields transport 2.
        final String transportString = (String) typeObject;
        int valueIndex = getIndexFromTransportString(transportString);
        final int transportMode = mTransportStrings.keyAt(valueIndex);

        // The analytics event is sent before the save runs, whatever its outcome.
        AnalyticsManager.trackEvent(new Event.Builder()
                .withCategory("Preferences")
                .withAction("Settings Saved")
                .create());

            // The profile write runs off the main thread; the summary is updated afterwards on the
            // main thread.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... args) {
                    // The current profile is read again in the background, so the transport is
                    // applied to whichever profile is current at that moment.
                    SipProfile currentSipProfile = AccountService.getInstance().getSipProfile();
                    currentSipProfile.transport = transportMode;
                    DatabaseManager.getInstance().updateAccount(currentSipProfile);
                    return null;
                }

                @Override
                protected void onPostExecute(Void transport) {
                    setSummary(mTransportPreference, transportString);
                }
            }.execute();
    }

    /**
     * Updates only the list's label and selection. A null value means nothing is pending and is
     * skipped. The string is used as both the index into mModesStrings and the list value, so "0",
     * "1" or "2" are the accepted inputs.
     */
    private void saveCallingMode(Object newValue) {

        if (newValue != null) {
            AnalyticsManager.trackEvent(new Event.Builder()
                    .withCategory("Preferences")
                    .withAction("Settings Saved")
                    .create());

            final int callingMode = Integer.parseInt((String) newValue);
            String stringValue = getString(mModesStrings[callingMode]);
            setSummary(mCallingModePreference, stringValue);
            setActiveValue(mCallingModePreference, (String) newValue);
        }
    }

    /**
     * Gets stored Transport index from string value which we store
     * @param transport string which represents transport mode
     * @return transport mode index, or reflects error via "-1" value
     */
    private int getIndexFromTransportString(String transport) {

        // A linear scan that stops at the first match; -1 means no name matched.
        int index = -1;
        int i = 0;
        while (i < mTransportStrings.size() && index < 0) {
            String currentValue = mTransportStrings.valueAt(i);
            if (transport.equals(currentValue)) {
                index = i;
            }
            i++;
        }

        return index;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for other request codes are left alone.
        if (requestCode == TERMS_REQUEST_CODE) {
            // Only an accepted result applies the pick; a cancel or any other result drops it, and
            // the pending value is cleared either way.
            if (resultCode == Activity.RESULT_OK) {
                saveCallingMode(mCurrentCallModeValue);
            }

            mCurrentCallModeValue = null;
        }
    }


    /**
     * Saves a calling mode to the account's device off the main thread and shows progress
     * meanwhile; the hosting activity must be a BaseActivity for the progress-dialog calls.
     */
    private class SaveCallModeTask extends AsyncTask<AppPreferenceManager.CallMode, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            Activity activity = SettingsFragment.this.getActivity();
            if (activity != null) {
               ((BaseActivity)activity).showProgressDialog(R.string.settings_saving_calling_mode,
                                                            R.string.please_wait);
            }
        }

        @Override
        protected Boolean doInBackground(AppPreferenceManager.CallMode... params) {

            // Each mode sets its own flags. INBOUND_AND_OUTBOUND accepts all three terms and
            // enables both directions. INBOUND accepts the inbound terms, enables inbound and
            // disables outbound. OUTBOUND accepts the outbound and 911 terms, enables outbound and
            // disables inbound. Flags a mode does not touch keep their values.
            AppPreferenceManager.CallMode currentCallMode = params[0];
            Mobile mobile = AccountService.getInstance().getMobile();
            Device currentDevice = mobile.getDevice();
            if (currentCallMode == AppPreferenceManager.CallMode.INBOUND_AND_OUTBOUND) {
                currentDevice.setInboundTcAccepted(true);
                currentDevice.setOutboundEnabled(true);
                currentDevice.set911TcAccepted(true);
                currentDevice.setInboundEnabled(true);
                currentDevice.setOutboundTcAccepted(true);
            } else if (currentCallMode == AppPreferenceManager.CallMode.INBOUND) {
                currentDevice.setInboundTcAccepted(true);
                currentDevice.setInboundEnabled(true);
                currentDevice.setOutboundEnabled(false);
            } else if (currentCallMode == AppPreferenceManager.CallMode.OUTBOUND) {
                currentDevice.setOutboundEnabled(true);
                currentDevice.set911TcAccepted(true);
                currentDevice.setInboundEnabled(false);
                currentDevice.setOutboundTcAccepted(true);
            }

            // The success flag from setMobile decides what onPostExecute does.
            return AccountService.getInstance().setMobile(mobile);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the fragment has been detached, both the dialog and the local update are skipped.
            Activity activity = SettingsFragment.this.getActivity();
            if (activity != null) {
                ((BaseActivity)activity).dismissProgressDialog();
                // On failure the list stays unchanged and mCurrentCallModeValue keeps its value.
                if (!result) {
                    DialogUtils.createDialogWithMessage(
                            activity,
                            null,
                            SettingsFragment.this.getString(R.string.terms_failed_to_accpet),
                            null,
                            SettingsFragment.this.getString(R.string.cancel_button))
                            .show();

                } else {
                    // After the mobile is saved, update the preference locally
                    saveCallingMode(SettingsFragment.this.mCurrentCallModeValue);
                    // Cleared only after saveCallingMode has read it.
                    SettingsFragment.this.mCurrentCallModeValue = null;
                }
            }
        }
    }

    /**
     * Returns null when the terms callMode needs are already accepted: INBOUND needs inbound,
     * OUTBOUND needs outbound and 911, and INBOUND_AND_OUTBOUND needs all three. Otherwise it
     * returns an intent for the terms screen. It reads the database, so it is called from a
     * background thread.
     */
    private Intent getTermsIntent(AppPreferenceManager.CallMode callMode) {

        Intent termsIntent = null;
        DatabaseManager dbManager = DatabaseManager.getInstance();
        boolean isInboundAccepted = dbManager.isTCAccepted(DatabaseManager.TC_TYPE_INBOUND);
        boolean isOutboundAccepted = dbManager.isTCAccepted(DatabaseManager.TC_TYPE_OUTBOUND);
        boolean is911Accepted = dbManager.isTCAccepted(DatabaseManager.TC_TYPE_911);

        if (!((callMode == AppPreferenceManager.CallMode.INBOUND && isInboundAccepted)
                || (callMode == AppPreferenceManager.CallMode.OUTBOUND && isOutboundAccepted && is911Accepted)
                || (callMode == AppPreferenceManager.CallMode.INBOUND_AND_OUTBOUND && is911Accepted && isInboundAccepted && isOutboundAccepted))) {
            // For example, OUTBOUND with the outbound terms accepted but not the 911 terms builds
            // an intent with "terms" set to the ordinal, "out" true and "911" false.
            termsIntent = new Intent(getActivity(), TermsActivity.class);
            termsIntent.putExtra("terms", callMode.ordinal());
            termsIntent.putExtra("inb", isInboundAccepted);
            termsIntent.putExtra("out", isOutboundAccepted);
            termsIntent.putExtra("911", is911Accepted);
        }
        return termsIntent;
    }
}
