/*
 * Process-wide wrapper over the app's default SharedPreferences, with the preference key names
 * kept as constants. initWithContext must run before any get or put, because until then the
 * preferences and editor fields are null. Each put goes through one shared Editor and commits at
 * once.
 */
package com.dortevik.office.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferenceManager {

    public static final String SERVER_URI = "server_uri";
    public static final String CALL_RTP_STAT = "call_rtp_stat";
    public static final String SETTINGS_CALLING_MODE = "settings_calling_mode";
    public static final String ACCOUNT_EMAIL = "account_profile_email";
    public static final String ACCOUNT_DIR_NUMBER = "account_direct_number";
    public static final String ACCOUNT_EXT_NUMBER = "account_extension_number";
    public static final String ACCOUNT_EXT_NAME = "account_extension_name";
    public static final String ACCOUNT_CALL_FORWARDING_STATUS = "account_call_forward_status";
    public static final String ACCOUNT_CALL_FORWARDING_NUMBER = "account_call_forward_number";
    public static final String ACCOUNT_CALL_FORWARDING_KEY = "account_call_forward_key_required";
    public static final String ACCOUNT_CHANGE_PASSWORD = "account_change_password";
    public static final String ACCOUNT_OUTGOING_NUMBER = "account_outgoing_call_number";
    public static final String ACCOUNT_VM_PICKUP_TIME = "account_voicmeail_pick_up_time";
    public static final String ACCOUNT_VM_EMAIL_FORWARD = "account_voicemail_email_forward";
    public static final String PURE_VOICE_STATE = "pure_voice_state";
    public static final String ACCOUNT_LOGOUT = "account_logout";
    public static final String LOGOUT = "logout_flag";

    /**
     * Created lazily on the first getInstance call, with no locking.
     */
    private static AppPreferenceManager mInstance;

    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    private Context mApplicationContext;

    public static AppPreferenceManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppPreferenceManager();
        }
        return mInstance;
    }

    private AppPreferenceManager(){
        super();
    }

    public void initWithContext(Context applicationContext) {
        mApplicationContext = applicationContext;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        // The editor is created once here and reused by every put.
        mEditor = mPreferences.edit();
    }

    public void putString(String name, String value) {
        mEditor.putString(name, value);
        // commit writes synchronously before returning, and its success flag is ignored.
        mEditor.commit();
    }

    public String getString(String name, String defaultValue) {
        return mPreferences.getString(name, defaultValue);
    }

    public void putInt(String name, int value) {
        mEditor.putInt(name, value);
        mEditor.commit();
    }

    /**
     * The default is returned when the key is absent; a value stored under that key with another
     * type makes SharedPreferences throw ClassCastException.
     */
    public int getInt(String name, int defaultValue) {
        return mPreferences.getInt(name, defaultValue);
    }

    public void putBoolean(String name, boolean value) {
        mEditor.putBoolean(name, value);
        mEditor.commit();
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return mPreferences.getBoolean(name, defaultValue);
    }

    /**
     * Calling modes; the ints that fromValue accepts match each constant's ordinal.
     */
    public enum CallMode {
        OUTBOUND,
        INBOUND,
        INBOUND_AND_OUTBOUND;

        /**
         * Maps 0, 1 and 2 to OUTBOUND, INBOUND and INBOUND_AND_OUTBOUND. Any other value, such as
         * -1 or 3, returns null, so callers must check the result.
         */
        public static CallMode fromValue(int value) {
            CallMode callMode = null;

            switch (value) {
                case 0:
                    callMode = OUTBOUND;
                    break;
                case 1:
                    callMode = INBOUND;
                    break;
                case 2:
                    callMode = INBOUND_AND_OUTBOUND;
                    break;
            }

            return callMode;
        }

    }

}
