// Stands in for the SIP library's PreferencesWrapper: writes SIP settings into the one
// SharedPreferences store that PreferencesProviderWrapper and SipConfigManager also use, one by
// one or as a batch between startEditing and endEditing.
package com.dortevik.office.sip.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesWrapper {

    /** The store's file name, shared by every SIP preference class. */
    static final String PREFS_NAME = "sip_prefs";

    private final SharedPreferences mPrefs;
    /** The open batch, or null when none is open. */
    private SharedPreferences.Editor mEditor;

    public PreferencesWrapper(Context ctx) {
        mPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void startEditing() {
        mEditor = mPrefs.edit();
    }

    /** Commits the batch; only the keys set through it are written. */
    public void endEditing() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        if (mEditor != null) {
            mEditor.putBoolean(key, value);
        } else {
            mPrefs.edit().putBoolean(key, value).apply();
        }
    }

    public void setPreferenceStringValue(String key, String value) {
        if (mEditor != null) {
            mEditor.putString(key, value);
        } else {
            mPrefs.edit().putString(key, value).apply();
        }
    }

    /** Stores a codec's priority for a band ("nb", "wb") or other type, under "codec_<type>_<codec>". */
    public void setCodecPriority(String codec, String type, String priority) {
        setPreferenceStringValue("codec_" + type + "_" + codec, priority);
    }
}
